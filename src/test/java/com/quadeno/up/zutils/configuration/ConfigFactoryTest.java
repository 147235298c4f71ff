/*
 * Checks ConfigFactory and Configuration against local files only, with no central server.
 * getInstance returns one instance per path. Plain values are trimmed. An "@service[path]" entry
 * becomes a TServiceConfiguration built from its dotted subkeys. The numeric getters fall back to
 * defaults only for missing keys and reject malformed values. A missing file yields an empty
 * configuration.
 */
package com.quadeno.up.zutils.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.quadeno.up.zutils.configuration.types.TServiceConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ConfigFactoryTest {

    /**
     * Writes the given lines to a new temporary configuration file and returns its path.
     */
    public static String writeConfig(String... lines) throws Exception {
        // ZooKeeperTest and WebServerTest also build their configuration files through this
        // helper.
        File f = File.createTempFile("zutils", ".conf");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(lines));
        return f.getPath();
    }

    @Test
    public void readsPlainValuesAndServiceEntriesFromFile() throws Exception {
        // The trailing space in "hello " checks trimming, and "cache" omits the pool keys that
        // "db" sets.
        String file = writeConfig(
                "greeting = hello ",
                "db=@service[db/main]",
                "db.timeout=500",
                "db.framed=false",
                "db.maxConn=10",
                "db.initConn=2",
                "db.maxWait=300",
                "db.defaultHosts=h1:1,h2:2",
                "cache=@service[cache]",
                "cache.timeout=700",
                "cache.connectTimeout=100",
                "cache.framed=true");
        Configuration config = ConfigFactory.getInstance(file);
        assertSame(config, ConfigFactory.getInstance(file));
        // The file has no configuration.host line, so no watcher is set up.
        assertFalse(config.hasWatcher());

        assertEquals("hello", config.get("greeting"));
        // A service entry's own key has no plain value; its settings come back only through
        // getService.
        assertNull(config.get("db"));
        TServiceConfiguration db = config.getService("db");
        assertEquals("db/main", db.getPath());
        assertEquals(500, db.getReadTimeout());
        // "db" sets only timeout, so the connect timeout takes the same 500; "cache" sets
        // connectTimeout separately and gets 100.
        assertEquals(500, db.getConnectTimeout());
        assertFalse(db.isFramed());
        assertEquals(10, db.getMaxConnections());
        assertEquals(2, db.getInitialConnections());
        assertEquals(300, db.getMaxWait());
        assertEquals(Arrays.asList("h1:1", "h2:2"), db.getDefaultHosts());

        TServiceConfiguration cache = config.getService("cache");
        assertEquals(700, cache.getReadTimeout());
        assertEquals(100, cache.getConnectTimeout());
        // "greeting" holds a plain value, so getService returns null rather than throwing.
        assertNull(config.getService("greeting"));
    }

    @Test
    public void numbersHaveDefaultsAndBadValuesThrow() throws Exception {
        // 5000000000 exceeds the int range, so it is read with getLong.
        Configuration config = ConfigFactory.getInstance(writeConfig("num=12", "big=5000000000", "bad=x12"));
        assertEquals(12, config.getInt("num"));
        assertEquals(5000000000L, config.getLong("big"));
        assertEquals(7, config.getInt("missing", 7));
        assertEquals(7L, config.getLong("missing", 7));
        assertEquals("dflt", config.get("missing", "dflt"));
        // getInt without a default throws the same message for a malformed value and for a missing
        // key.
        for (String key : new String[] {"bad", "missing"}) {
            try {
                config.getInt(key);
                fail(key + " is no int");
            } catch (ConfigurationException expected) {
                assertEquals("Invalid configuration: " + key + ".", expected.getMessage());
            }
        }
        // A default applies only when the key is absent; "x12" still throws.
        try {
            config.getLong("bad", 1);
            fail("a default covers only a missing key");
        } catch (ConfigurationException expected) {
        }
    }

    @Test
    public void missingFileGivesEmptyConfiguration() {
        // A nonexistent path yields an empty configuration instead of an exception.
        Configuration config = ConfigFactory.getInstance("no/such/file.conf");
        assertNull(config.get("greeting"));
        assertEquals(0, config.getAllLocal().size());
    }
}
