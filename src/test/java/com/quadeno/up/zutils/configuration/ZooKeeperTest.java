/*
 * Starts a real ZooKeeper server in this process on a loopback port and prepares the /settings/app
 * and /services/cat nodes. load appends configuration.host and configuration.application=app to a
 * local file, so the resulting Configuration also reads central settings stored under
 * /settings/app. The tests cover several cases. Hosts registered through ServiceDiscovery and
 * central service fields override local service entries. Central settings shadow local ones, and
 * watch reports each change. A Configuration whose client cannot be created keeps its local
 * values. A WebServer moves to each new port written centrally. The static server, connection
 * string and client are shared by all tests.
 */
package com.quadeno.up.zutils.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quadeno.up.zutils.configuration.types.TServiceConfiguration;
import com.quadeno.up.zutils.configuration.types.TServiceInstance;
import com.quadeno.up.zutils.server.WebServer;
import com.quadeno.up.zutils.server.WebServerTest;
import com.quadeno.up.zutils.servicediscovery.ServiceDiscovery;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TSerializer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against a real ZooKeeper server started in this process on a loopback port.
 */
public class ZooKeeperTest {

    /**
     * The server, the connection string and the client are set once in startZooKeeper and shared
     * by every test.
     */
    private static ServerCnxnFactory factory;
    private static String host;
    private static ZooKeeper zk;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        File dir = Files.createTempDirectory("zookeeper").toFile();
        // The data and log directories are the same temporary directory, with a tick time of 2000
        // ms.
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        // Port 0 lets the system choose a free port, which getLocalPort then reports; up to 100
        // client connections are allowed.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(server);
        host = "127.0.0.1:" + factory.getLocalPort();
        // This client only prepares and inspects nodes, so its watcher ignores all events.
        zk = new ZooKeeper(host, 3000, event -> { });
        // ZooKeeper creates a node only under an existing parent, so parents are listed before
        // children.
        for (String path : new String[] {"/settings", "/settings/app", "/services", "/services/cat"}) {
            zk.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
        factory.shutdown();
    }

    private static void setting(String key, String value) throws Exception {
        String path = "/settings/app/" + key;
        // Settings are stored as UTF-16LE bytes; the tests compare the values read back as plain
        // strings, so Configuration decodes that same encoding.
        byte[] data = value.getBytes(StandardCharsets.UTF_16LE);
        if (zk.exists(path, false) == null) {
            zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } else {
            // Version -1 overwrites whatever version the node currently has.
            zk.setData(path, data, -1);
        }
    }

    private static Configuration load(String... lines) throws Exception {
        // copyOf pads with two null slots, which the next two lines fill.
        String[] all = Arrays.copyOf(lines, lines.length + 2);
        all[lines.length] = "configuration.host=" + host;
        all[lines.length + 1] = "configuration.application=app";
        return ConfigFactory.getInstance(ConfigFactoryTest.writeConfig(all));
    }

    @Test
    public void serviceConfigurationTakesHostsOfRegisteredInstances() throws Exception {
        TServiceInstance instance = new TServiceInstance("cat", "type", "svc1:9090");
        // registerService must throw until ServiceDiscovery.initialize has been called.
        try {
            ServiceDiscovery.registerService(instance);
            fail("registration before initialize");
        } catch (Exception expected) {
        }
        TServiceConfiguration central = new TServiceConfiguration();
        central.setPath("cat/type");
        central.setReadTimeout(900);
        // The central service settings are written as a Thrift-serialized TServiceConfiguration at
        // the service's own path.
        zk.create("/services/cat/type", new TSerializer().serialize(central),
                ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        ServiceDiscovery.initialize(host, "user:password");
        ServiceDiscovery.registerService(instance);
        // Registration adds exactly one child node for the instance under the service path.
        assertEquals(1, zk.getChildren("/services/cat/type", false).size());

        Configuration config = load("svc=@service[cat/type]", "svc.timeout=100", "svc.defaultHosts=local:1");
        TServiceConfiguration svc = config.getService("svc");
        // The central 900 overrides the local timeout of 100, and the registered host "svc1:9090"
        // replaces the local defaultHosts.
        assertEquals(900, svc.getReadTimeout());
        assertEquals(Arrays.asList("svc1:9090"), svc.getDefaultHosts());
    }

    @Test
    public void centralSettingShadowsLocalAndWatchSeesEachChange() throws Exception {
        // The central value exists before load, so it shadows the local "greeting" from the start;
        // "other" exists only locally and is kept.
        setting("greeting", "central");
        Configuration config = load("greeting=local", "other=kept");
        assertEquals("central", config.get("greeting"));
        assertEquals("kept", config.get("other"));

        BlockingQueue<Object> changes = new LinkedBlockingQueue<>();
        config.watch("greeting", (key, value) -> changes.add(key + "=" + value));
        for (String value : new String[] {"first", "second"}) {
            setting("greeting", value);
            // Each update reaches the callback in order; poll waits up to 5 s, so a lost
            // notification fails the test rather than hanging.
            assertEquals("greeting=" + value, changes.poll(5, TimeUnit.SECONDS));
        }
        assertEquals("second", config.get("greeting"));
    }

    @Test
    public void watchWithoutAClientKeepsLocalValues() throws Exception {
        // An unknown client socket class makes the ZooKeeper client fail to start; the property is
        // cleared right after load so other tests still connect.
        System.setProperty("zookeeper.clientCnxnSocket", "NoSuchSocket");
        Configuration config;
        try {
            config = load("plain=local", "svc=@service[cat/none]");
        } finally {
            System.clearProperty("zookeeper.clientCnxnSocket");
        }
        // With no client, watch must never call back; fail() inside either callback would surface
        // as an error.
        config.watch("plain", (key, value) -> fail());
        config.watch("svc", (key, value) -> fail());
        assertEquals("local", config.get("plain"));
    }

    @Test
    public void webServerMovesToEachNewCentralPort() throws Exception {
        int port = WebServerTest.freePort();
        // The central port is set before load, so the local port 1 is shadowed and never used.
        setting("webserver.zk.port", String.valueOf(port));
        Configuration config = load("webserver.zk.host=127.0.0.1", "webserver.zk.port=1",
                "webserver.zk.thread.min=2", "webserver.zk.thread.max=20");
        WebServer server = new WebServer(config, "zk", WebServerTest.HANDLER);
        try {
            assertEquals(200, WebServerTest.get(port, "/", null).getResponseCode());
            for (int i = 0; i < 2; i++) {
                int old = port;
                port = WebServerTest.freePort();
                setting("webserver.zk.port", String.valueOf(port));
                long deadline = System.currentTimeMillis() + 5000;
                // Polls every 50 ms for up to 5 s while the server restarts on the new port.
                while (!answers(port) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50);
                }
                assertTrue(answers(port));
                // After the move, the previous port must no longer answer.
                assertTrue(!answers(old));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Treats a refused connection as "not answering", so polling during a restart does not throw.
     */
    private static boolean answers(int port) {
        try {
            return WebServerTest.get(port, "/", null).getResponseCode() == 200;
        } catch (IOException refused) {
            return false;
        }
    }
}
