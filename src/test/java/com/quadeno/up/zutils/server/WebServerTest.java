/*
 * Checks WebServer as configured by local keys under "webserver.<name>.": host, port, thread.min,
 * thread.max, stats and stats.auth. The shared helpers HANDLER, freePort, get and start are also
 * used by ZooKeeperTest, and body is used only here. One test checks the /stats pages: they
 * require Basic credentials, list registered MBeans and render a single MBean with its histogram.
 * Another checks that a startup failure other than a port conflict is logged exactly once at ERROR
 * without throwing. A third checks that with stats off, /stats reaches the handler.
 */
package com.quadeno.up.zutils.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadeno.up.zutils.cache.LRUCache;
import com.quadeno.up.zutils.configuration.ConfigFactory;
import com.quadeno.up.zutils.configuration.ConfigFactoryTest;
import com.quadeno.up.zutils.mbean.ConnectionStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.Test;

public class WebServerTest {

    /**
     * Answers every request with "handled " and its path.
     */
    public static final AbstractHandler HANDLER = new AbstractHandler() {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request,
                HttpServletResponse response) throws IOException {
            response.getWriter().print("handled " + target);
            baseRequest.setHandled(true);
        }
    };

    /**
     * The socket is closed before the port is returned so that the server can bind it; another
     * process could still take the port in between.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Sends a GET to this machine, with Basic credentials when auth is not null.
     */
    public static HttpURLConnection get(int port, String path, String auth) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (auth != null) {
            c.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        // Reading the status sends the request immediately, so a refused connection throws here,
        // which ZooKeeperTest.answers relies on.
        c.getResponseCode();
        return c;
    }

    public static String body(HttpURLConnection c) throws IOException {
        // For statuses of 400 and above getInputStream throws, so the error stream is read; it can
        // be null, which yields an empty string.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    /**
     * Each extra line is prefixed as well, so "stats=yes" for name "stats" becomes
     * "webserver.stats.stats=yes".
     */
    static WebServer start(String name, int port, String... extra) throws Exception {
        String prefix = "webserver." + name + ".";
        String[] lines = new String[extra.length + 4];
        lines[0] = prefix + "host=127.0.0.1";
        lines[1] = prefix + "port=" + port;
        lines[2] = prefix + "thread.min=2";
        lines[3] = prefix + "thread.max=20";
        for (int i = 0; i < extra.length; i++) {
            lines[i + 4] = prefix + extra[i];
        }
        return new WebServer(ConfigFactory.getInstance(ConfigFactoryTest.writeConfig(lines)), name, HANDLER);
    }

    @Test
    public void statsPagesAreBehindBasicAuthAndOtherRequestsReachTheHandler() throws Exception {
        // The cache is created only so that its MBean is registered and appears in the stats
        // index.
        new LRUCache<String, String>("web-test", 4);
        ConnectionStats stats = new ConnectionStats(null);
        // 3,000,000 ns is 3 ms, which shows as the "3 ms" bar title checked below.
        stats.addProfileData(3000000);
        String statsName = "com.quadeno.test:type=Latency";
        ManagementFactory.getPlatformMBeanServer().registerMBean(stats, new ObjectName(statsName));
        int port = freePort();
        WebServer server = start("stats", port, "stats=yes", "stats.auth=user:secret");
        try {
            HttpURLConnection c = get(port, "/hello", null);
            assertEquals(200, c.getResponseCode());
            assertEquals("handled /hello", body(c));

            // Requests with no credentials and with a wrong password both get 401 and a Basic
            // challenge.
            for (String auth : new String[] {null, "user:wrong"}) {
                c = get(port, "/stats", auth);
                assertEquals(401, c.getResponseCode());
                assertTrue(c.getHeaderField("WWW-Authenticate").startsWith("Basic "));
            }

            c = get(port, "/stats", "user:secret");
            assertEquals(200, c.getResponseCode());
            String page = body(c);
            // The index links each MBean through a name query parameter holding its URL-encoded
            // ObjectName.
            assertTrue(page, page.contains("?name=" + URLEncoder.encode("com.quadeno.zutil.cache:type=web-test", "utf-8")));
            // The latency MBean is listed as its domain and type joined by a dot.
            assertTrue(page, page.contains("com.quadeno.test.Latency"));

            page = body(get(port, "/stats?name=" + URLEncoder.encode(statsName, "utf-8"), "user:secret"));
            assertTrue(page, page.contains("TotalRequests :</div><div class=\"property-value\">1<"));
            assertTrue(page, page.contains("class=\"histogram-bar\" style=\"left:30px;height:20px\" title=\"3 ms\""));
            // An ObjectName with no registered MBean gets the plain body "NOT FOUND".
            assertEquals("NOT FOUND", body(get(port, "/stats?name=com.quadeno.test:type=None", "user:secret")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void startFailureOtherThanBindIsLogged() throws Exception {
        List<LoggingEvent> errors = new ArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.ERROR) {
                    errors.add(event);
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getLogger(WebServer.class).addAppender(appender);
        try {
            // Port 70000 is outside the valid 0–65535 range, so startup fails for a reason other
            // than a bind conflict; the constructor still returns and stop can be called.
            start("badport", 70000).stop();
        } finally {
            // The appender is removed in finally so that it does not collect log events from later
            // tests.
            Logger.getLogger(WebServer.class).removeAppender(appender);
        }
        assertEquals(1, errors.size());
    }

    @Test
    public void statsPathGoesToHandlerWhenStatsAreOff() throws Exception {
        int port = freePort();
        WebServer server = start("plain", port, "stats=no");
        try {
            // With stats=no, the /stats path reaches HANDLER like any other path.
            assertEquals("handled /stats", body(get(port, "/stats", null)));
        } finally {
            server.stop();
        }
    }
}
