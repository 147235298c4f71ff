import com.quadeno.up.zutils.cache.LRUCache;
import com.quadeno.up.zutils.configuration.ConfigFactory;
import com.quadeno.up.zutils.mbean.ConnectionStats;
import com.quadeno.up.zutils.mbean.TopHitCounter;
import com.quadeno.up.zutils.server.WebServer;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Example program: a web server, configured from the file named on the command line, that answers
 * each request with the hits on its path so far, with the library's stats pages on /stats.
 * README.md gives the command that runs it.
 */
public class Example {

    private static final Logger logger = Logger.getLogger(Example.class);

    /**
     * Starts the web server named "example"; it runs, across restarts, until Ctrl+C.
     * @param args the configuration file
     * @throws Exception if the server or its MBeans cannot be set up
     */
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        // At most 1000 paths keep a count; a path pushed out of the cache starts again at 1 on its
        // next hit.
        LRUCache<String, Integer> hits = new LRUCache<>("example-hits", 1000);
        ConnectionStats latency = new ConnectionStats(null);
        // The second argument is how many top entries are ranked, here the 10 busiest client
        // addresses and referers.
        TopHitCounter clients = new TopHitCounter(1, 10);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // Each ObjectName may be registered only once in the platform MBeanServer, and the stats
        // pages list what is registered here.
        mbs.registerMBean(latency, new ObjectName("com.quadeno.example:type=Latency"));
        mbs.registerMBean(clients, new ObjectName("com.quadeno.example:type=TopClients"));

        // The configuration file path is required; with no argument, args[0] throws before any
        // server starts.
        WebServer server = new WebServer(ConfigFactory.getInstance(args[0]), "example", new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                long start = System.nanoTime();
                Integer count = hits.get(target);
                // Null means a first hit or an evicted path, so counting restarts at 1.
                count = count == null ? 1 : count + 1;
                hits.put(target, count);
                response.setContentType("text/plain;charset=utf-8");
                response.getWriter().println(target + ": " + count + " hit(s). Stats: /stats");
                // Marks the request as answered, so Jetty passes it to no other handler.
                baseRequest.setHandled(true);
                clients.addHit(request.getRemoteAddr());
                if (request.getHeader("Referer") != null) {
                    clients.addReferer(request.getHeader("Referer"));
                }
                // The time is in nanoseconds and covers only this handler's work.
                latency.addProfileData(System.nanoTime() - start);
            }
        });
        // A central change restarts the server, which would end server.join(), so the program ends
        // on Ctrl+C instead: WebServer's SIGINT handler stops the server, then, as TopHitCounter's
        // counting thread never ends, the program exits.
        Signal interrupt = new Signal("INT");
        // Signal.handle returns the handler it replaces, here WebServer's; SIG_DFL is in place
        // only until the next line.
        SignalHandler stopServer = Signal.handle(interrupt, SignalHandler.SIG_DFL);
        Signal.handle(interrupt, signal -> {
            stopServer.handle(signal);
            System.exit(0);
        });
        logger.info("Example is running; Ctrl+C stops it.");
    }
}
