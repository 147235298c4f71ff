/*
 * Runs a Jetty HTTP server configured from keys under "webserver.<serverName>." and rebuilds it
 * whenever one of those keys changes. The constructor builds and starts the first server through
 * initializeConfig, installs a SIGINT handler that stops it, and registers a watcher on each key
 * that calls initializeConfig again. Each new server wraps the caller's Handler in RootHandler.
 * RootHandler serves the optional /stats pages through StatsHandler, behind Basic authentication
 * when stats.auth is set, and passes every other request on. The server field is replaced on each
 * rebuild and read by join, stop and the signal handler.
 */
package com.quadeno.up.zutils.server;

import com.quadeno.up.zutils.configuration.Configuration;
import com.quadeno.up.zutils.configuration.ConfigurationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.nio.NetworkTrafficSelectChannelConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Wrap around Jetty Server, implement a basic Web server
 * @see Handler
 * @see Configuration
 * @see Configuration.ConfigurationHandler
 * @see ConfigurationException
 */

public class WebServer {
    
    /**
     * Watched configuration keys
     * Prefix of config key is webserver.(servername)
     * @see Configuration
     */
    
    private static final String[] WEBSERVER_CONFIG_SECTIONS = new String[] {
       "host","port",
       "thread.min", "thread.max",
       "connector.maxidle", "connector.headersize", "connector.buffersize",
       "connector.connectors", "stats", "stats.auth"
    };
    /**
     * The server is null until the first successful build. It keeps its previous value when a
     * configuration error makes initializeConfig return early.
     */
    private Server server = null;
    private Logger logger = Logger.getLogger(WebServer.class);
    private Configuration config;
    private Handler handler;
    private String serverName;
    
    /**
     * Construct a new WebServer
     * The server will response to HTTP request by hand it to given handler
     * @param config Configuration of server
     * @param handler Handler of requests
     * @param serverName Internal server name, all config keys have prefix webserver.(serverName)
     * @throws Exception if there is any error when constructing the server
     */
    public WebServer(Configuration config, String serverName, Handler handler) throws Exception {
        this.config = config;
        this.handler = handler;
        this.serverName = serverName;
        // The server is built and started before the signal handler and watchers are registered. A
        // start failure inside initializeConfig is logged, not thrown.
        initializeConfig();
        // On Ctrl-C or another INT signal, the current server is stopped, which also releases any
        // thread blocked in join.
        Signal.handle(new Signal("INT"), new SignalHandler() {
            @Override
            public void handle(Signal signal) {
                logger.info("Received signal INT, shutdown server...");
                try {
                    if (server != null) server.stop();
                } catch (Exception ex) {
                    logger.error("Error while stopping webserver.", ex);
                }
                logger.info("Server stopped.");
            }
        });
        Configuration.ConfigurationHandler configurationHandler = new Configuration.ConfigurationHandler() {
            @Override
            public void onChanged(String key, Object configuration) {
                initializeConfig();
            }
        };
        // With a serverName of "api", the watched keys become "webserver.api.host",
        // "webserver.api.port" and so on.
        String cfgPrefix = "webserver." + serverName + ".";
        for (String cfgKey : WEBSERVER_CONFIG_SECTIONS) {
            // Only these keys trigger a restart; each is also the key read in initializeConfig.
            config.watch(cfgPrefix + cfgKey, configurationHandler);
        }
    }

    /**
     * Load latest configuration on server config change. If server is running, stop it
     * and then start again.
     */
    
    public void initializeConfig() {
        // The old server is stopped and joined before a replacement is built, so that its port is
        // free when the new connector binds.
        if (server != null) {
            logger.info("Server is going to restart due to configuration has been changed.");
            try {
                server.stop();
                server.join();
            } catch (Exception ex) {
                logger.error("Error while stopping server.", ex);
            }
        }
        String host;
        int port;
        int maxThread, minThread, maxIdle, 
                headerSize, bufferSize, 
                acceptors;
        String cfgPrefix = "webserver." + serverName + ".";
        try {
            // A missing host leaves the connector without a host, so Jetty listens on all
            // interfaces. The other keys default to port 80, 50 to 2000 threads, 30000 ms idle and
            // 10 KB header and output buffers.
            host = config.get(cfgPrefix + "host", null);
            port = config.getInt(cfgPrefix + "port", 80);
            maxThread = config.getInt(cfgPrefix + "thread.max", 2000);
            minThread = config.getInt(cfgPrefix + "thread.min", 50);
            
            maxIdle = config.getInt(cfgPrefix + "connector.maxidle", 30000);
            headerSize = config.getInt(cfgPrefix + "connector.headersize", 10*1024);
            bufferSize = config.getInt(cfgPrefix + "connector.buffersize", 10*1024);
            acceptors = config.getInt(cfgPrefix + "connector.connectors", 8);
        } catch (ConfigurationException ex) {
            logger.error("Server cannot start due to configuration error.", ex);
            return;
        }
        // The thread pool and the connector share the same idle timeout in milliseconds.
        QueuedThreadPool tPool = new QueuedThreadPool(maxThread);
        tPool.setMinThreads(minThread);
        tPool.setIdleTimeout(maxIdle);

        server = new Server(tPool);
        HttpConfiguration httpConf = new HttpConfiguration();
        httpConf.setRequestHeaderSize(headerSize);
        httpConf.setOutputBufferSize(bufferSize);
        NetworkTrafficSelectChannelConnector connector = new NetworkTrafficSelectChannelConnector(server, new HttpConnectionFactory(httpConf));
        if (host != null) {
            connector.setHost(host);
        }
        connector.setPort(port);
        connector.setIdleTimeout(maxIdle);
        // The value read from "connector.connectors" sets the accept queue size, that is, the
        // listen backlog.
        connector.setAcceptQueueSize(acceptors);
        
        server.setConnectors(new Connector[] {connector});
        // Only "yes", in any letter case, enables the stats pages; a missing key reads as "" and
        // leaves them disabled.
        boolean hasStatsPage = config.get(cfgPrefix + "stats", "").toLowerCase().equals("yes");
        // When stats.auth is set, it must equal the decoded Basic credentials, such as "admin:pw".
        // When it is null, the stats pages need no login.
        String statsAuth = config.get(cfgPrefix + "stats.auth", null);
        if (hasStatsPage) {
            logger.info("Web server has a statistic page.");
        } else {
            logger.info("Web server does NOT HAVE statistic page.");
        }
        server.setHandler(new RootHandler(handler, hasStatsPage, statsAuth));
        try {
            // A BindException, for example when the port is already in use, is logged as a short
            // message. Other failures log the full stack trace, and neither is rethrown.
            server.start();
            logger.info("Web server has been started at port " + port);
        } catch (Exception ex) {
            if (ex instanceof BindException) {
                logger.error("Web server cannot listen at port " + port);
            } else {
                logger.error("Web server cannot start.", ex);
            }
        }
    }

    /**
     * Waits until the current running server stops
     * @throws InterruptedException if waiting is interrupted
     */
    
    public void join() throws InterruptedException {
        // A reload stops the instance being waited on, so this call returns at that point even
        // though a replacement server has been started.
        server.join();
    }
    
    /**
     * Stops current running server
     */
    
    public void stop() {
        logger.info("Stopping server...");
        try {
            // Joining after stopping makes the call return only once the server has fully stopped.
            server.stop();
            server.join();
        } catch (Exception ex) {
            logger.error("Error while stopping webserver.", ex);
        }
    }
    
    /**
     * Handle HTTP request
     */
    
    private class RootHandler extends ErrorHandler {
        /**
         * This handler receives every request that is not routed to the stats pages.
         */
        private Handler mainHandler;
        private boolean hasStats;
        private String statsAuth;
        private Logger logger = Logger.getLogger(RootHandler.class);
        
        public RootHandler(Handler mainHandler, boolean hasStats, String statsAuth) {
            this.mainHandler = mainHandler;
            this.hasStats = hasStats;
            this.statsAuth = statsAuth;
        }
        
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Only "/stats" itself or paths under "/stats/" match, and only when stats are
            // enabled; a path such as "/statsx" goes to the main handler.
            if (hasStats && (target.equals("/stats") || target.startsWith("/stats/"))) {
                handleStats(baseRequest, request, response);
                return;
            }
            try {
                // A ServletException is logged rather than propagated, while an IOException passes
                // up to Jetty.
                mainHandler.handle(target, baseRequest, request, response);
            } catch (ServletException ex) {
                logger.error("Servlet exception.", ex);
                // If nothing has been committed yet, flushing sends whatever status and headers
                // the main handler had set.
                if (!response.isCommitted()) {
                    try {
                        response.getOutputStream().flush();
                    } catch (Exception ex1) {
                        
                    }
                }
            }
        }
        
        private void handleStats(Request baseReq, HttpServletRequest req, HttpServletResponse resp) {
            boolean authenticated = true;
            // When stats.auth is null, authenticated stays true and no header is checked.
            if (statsAuth != null) {
                String s = baseReq.getHeader("Authorization");
                if (s != null && s.startsWith("Basic ")) {
                    // Only the case-sensitive "Basic " scheme is accepted, and its 6 characters
                    // are removed before decoding.
                    s = s.substring(6);
                    byte[] decodedBytes = null;
                    try {
                        // A decode failure is logged at debug level and leaves decodedBytes null,
                        // which counts as unauthenticated.
                        decodedBytes = DatatypeConverter.parseBase64Binary(s);
                    } catch (Exception ex) {
                        logger.debug("Cannot decode AUTH.", ex);
                    }
                    if (decodedBytes == null) {
                        authenticated = false;
                    } else {
                        // The decoded bytes are turned into text with the platform default charset
                        // before being compared with stats.auth.
                        s = new String(decodedBytes);
                        authenticated = s.equals(statsAuth);
                    }
                } else {
                    authenticated = false;
                }
            }
            if (!authenticated) {
                // A 401 status with a Basic challenge makes browsers prompt for credentials.
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                resp.addHeader("WWW-Authenticate", "Basic realm=\"Please login to view stats of this site\"");
                try {
                    resp.getOutputStream().flush();
                } catch (Exception ex) {
                    logger.error("Error flush content to client.", ex);
                }
                return;
            }
            PrintWriter out = null;
            try {
                // The content type is set before getWriter so that the writer encodes in UTF-8.
                resp.setContentType("text/html;charset=utf-8");
                resp.setCharacterEncoding("utf-8");
                out = resp.getWriter();
                // The summary page's links supply the "name" parameter; without it the summary is
                // shown, and with it the detail page for that MBean.
                String name = req.getParameter("name");
                if (name == null) {
                    StatsHandler.printSumaryStats(out);
                } else {
                    StatsHandler.printMBeanStats(out, name);
                }
            } catch (IOException ex) {
                logger.error("Error render stats page.", ex);
                return;
            } finally {
                // If getWriter threw, out is still null here and there is nothing to close.
                if (out != null) {
                    out.close();
                }
            }
        }
    }
}
