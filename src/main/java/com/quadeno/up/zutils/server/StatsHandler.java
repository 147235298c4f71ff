/*
 * Renders HTML statistics pages from the platform MBean server into a caller-supplied PrintWriter.
 * printSumaryStats writes JVM and OS facts, then one section per MBean domain starting with
 * "com.quadeno". Each MBean in those sections is a link whose "name" query parameter carries its
 * full ObjectName. printMBeanStats takes that name back and prints the MBean's non-array
 * attributes, plus a scaled bar chart when the MBean is a ConnectionStats. Both full pages share
 * printCSS for styling, printProperty for each row and escapeHtml for text taken from MBeans, and
 * carry a 60-second meta refresh.
 */
package com.quadeno.up.zutils.server;

import com.quadeno.up.zutils.mbean.ConnectionStats;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.helpers.DateTimeDateFormat;

/**
 * Every member is static and keeps no state between calls. Each call writes a page into the given
 * writer and neither flushes nor closes it, so the caller owns the writer.
 */
public class StatsHandler {
    
    /**
     * Prints the overview page: runtime facts, then one section per platform MBean domain starting
     * with "com.quadeno", each listing links to its MBeans.
     */
    public static void printSumaryStats(PrintWriter out) {
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        Map<String, String> systemProperties = runtimeBean.getSystemProperties();
        
        // With an "appname" property of "Shop", the page title becomes "Shop Summary Stats" and
        // the heading "Shop Summary". Without it they are "Summary Stats" and "Summary".
        String name = System.getProperty("appname");
        if (name != null) {
            name += " Summary";
        } else {
            name = "Summary";
        }
        out.print("<html>\n<head>\n<title>" + name + " Stats</title>\n<meta http-equiv=\"refresh\" content=\"60\">\n");
        printCSS(out);
        out.print("</head>\n<body>\n");
        out.print("<div class=\"wrapper\">");
        out.print("<h1>" + name + "</h1>\n");
        out.print("<div class=\"content\">");
        out.print("<div class=\"sect\">\n<div class=\"sect-head\">Overview</div>\n");
        // The odd flag alternates row by row so that every other row gets the shaded p1 class.
        printProperty(out, "OS", systemProperties.get("os.name"), false);
        printProperty(out, "OS Version", systemProperties.get("os.version"), true);
        printProperty(out, "OS Arch", systemProperties.get("os.arch"), false);
        Runtime rt = Runtime.getRuntime();
        printProperty(out, "CPU(s)", String.valueOf(rt.availableProcessors()), true);
        // Dividing by a float gives fractional megabytes, so 3,670,016 free bytes prints as "3.50
        // MB".
        printProperty(out, "Available memory (free)", String.format("%.2f MB", rt.freeMemory()/(1024*1024F)), false);
        printProperty(out, "Total memory", String.format("%.2f MB", rt.totalMemory()/(1024*1024F)), true);
        
        printProperty(out, "VM Vendor", systemProperties.get("java.vm.vendor"), false);
        printProperty(out, "JRE Version", systemProperties.get("java.runtime.version"), true);
        
        printProperty(out, "Start time", DateTimeDateFormat.getInstance().format(new Date(runtimeBean.getStartTime())), false);
        // The uptime is converted to whole seconds. For example, 7,380,000 ms becomes 7380 s,
        // which prints as "2 h 3 min"; leftover seconds are dropped.
        long uptime = runtimeBean.getUptime()/1000;
        printProperty(out, "Up time", String.format("%d h %d min", uptime/3600, (uptime%3600)/60), true);
        out.print("</div>\n");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        String[] domains = mbs.getDomains();
        for (int i = 0; i < domains.length; i++) {
            if (domains[i].startsWith("com.quadeno")) {
                try {
                    // Without a trailing ",*", this pattern matches only names whose keys are
                    // exactly application, type and name. The ":type=*" query below therefore
                    // finds a separate set of names that have only a type key.
                    ObjectName on = new ObjectName(domains[i] + ":application=*,type=*,name=*");
                    Set<ObjectInstance> soi = mbs.queryMBeans(on, null);
                    out.print("<div class=\"sect\">\n<div class=\"sect-head\">" + escapeHtml(domains[i]) + "</div>\n");
                    boolean odd = true;
                    
                    // The names are copied into an array so that they can be sorted by their
                    // string form before printing.
                    String[] sNames = new String[soi.size()];
                    int j = 0;
                    for (ObjectInstance oi : soi) {
                        sNames[j++] = oi.getObjectName().toString();
                    }
                    Arrays.sort(sNames);
                    for (j = 0; j < sNames.length; j++) {
                        String s = sNames[j];
                        // The href carries the full URL-encoded name for printMBeanStats. The
                        // label is shortened: "com.quadeno.x:application=app,type=Conn,name=db"
                        // displays as "com.quadeno.x.app.Conn:db".
                        printProperty(out,
                                "",
                                String.format("<a href=\"?name=%s\">%s</a>", URLEncoder.encode(s, "utf-8"), escapeHtml(s.replace(':', '.').replace(",", ".").replace("type=", "").replace("application=", "").replace(".name=", ":"))),
                                odd);
                        // The odd flag is not reset between the two queries, so the striping
                        // continues unbroken across both groups in one section.
                        odd = !odd;
                    }
                    on = new ObjectName(domains[i] + ":type=*");
                    soi = mbs.queryMBeans(on, null);
                    sNames = new String[soi.size()];
                    j = 0;
                    for (ObjectInstance oi : soi) {
                        sNames[j++] = oi.getObjectName().toString();
                    }
                    Arrays.sort(sNames);
                    for (j = 0; j < sNames.length; j++) {
                        String s = sNames[j];
                        printProperty(out,
                                "",
                                String.format("<a href=\"?name=%s\">%s</a>", URLEncoder.encode(s, "utf-8"), escapeHtml(s.replace(':', '.').replace("type=", ""))),
                                odd);
                        odd = !odd; 
                    }
                    out.print("</div>\n");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }            
            }
        }
        out.print("</div>\n</div>\n</body>\n</html>\n");
    }
    
    /**
     * The name argument is the raw "name" request parameter, which is normally an ObjectName
     * string produced by the summary page links.
     */
    public static void printMBeanStats(PrintWriter out, String name) {
        ObjectName on = null;
        MBeanInfo mi = null;
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // An unparsable name or an unknown MBean produces only the plain text "NOT FOUND",
            // with no HTML around it.
            on = ObjectName.getInstance(name);
            mi = mbs.getMBeanInfo(on);
        } catch (Exception ex) {
            out.print("NOT FOUND");
            return;
        }       
        MBeanAttributeInfo[] attributes = mi.getAttributes();
        // The title uses the same shortening as the summary links but keeps the domain colon. For
        // example, "com.quadeno.x:application=app,type=Conn,name=db" becomes
        // "com.quadeno.x:app.Conn:db Stats".
        String title = escapeHtml(name.replace(",", ".").replace("application=", "").replace("type=", "").replace(".name=", ":") + " Stats");
        out.print("<html>\n<head>\n<title>" + title + "</title>\n<meta http-equiv=\"refresh\" content=\"60\">\n");
        printCSS(out);
        out.print("</head>\n<body>\n<div class=\"wrapper\">\n<h1>" + title + "</h1>\n<a href=\"?\">Back to top</a><div class=\"content\">\n" + "<div class=\"sect\">\n");
        // Row shading follows the attribute index rather than the printed row count, so a skipped
        // attribute can leave two neighbouring rows with the same shade.
        for (int i = 0; i < attributes.length; i++) {
            String s = attributes[i].getName();
            // An attribute whose read throws is skipped silently. A null value is also skipped,
            // because obj.getClass() throws and the exception is caught.
            try {
                Object obj = mbs.getAttribute(on, s);
                // array attributes are skipped
                if (!obj.getClass().isArray()) {
                    printProperty(out, escapeHtml(s), escapeHtml(obj.toString()), i % 2 == 0);
                }
            } catch (Exception ex) {}
        }
        out.print("</div>\n");
        try {
            // The chart section is added only for MBeans whose class is a ConnectionStats.
            if (mbs.isInstanceOf(on, ConnectionStats.class.getName())) {
                int[] histogram = (int[]) mbs.getAttribute(on, "Histogram");
                int total = 0;
                int max = 0;
                int last = 0;
                // After this loop, last is the highest index with a non-zero count and max is the
                // largest single count. Each bar's tooltip shows its index in milliseconds.
                for (int i = 0; i < histogram.length; i++) {
                    total += histogram[i];
                    if (histogram[i] > 0) {
                        last = i;
                    }
                    if (max < histogram[i]) {
                        max = histogram[i];
                    }
                }
                out.print("<div class=\"sect\">\n<div class=\"sect-head\">Connection histogram</div>\n<div class=\"histogram\">\n");
                if (max > 0) {
                    // The highest filled index is rounded up to a fixed axis scale. For example, a
                    // last index of 130 gives a 200 ms axis, and 30 gives 50.
                    if (last > 500) {
                        last = 1000;
                    } else if (last > 200) {
                        last = 500;
                    } else if (last > 100) {
                        last = 200;
                    } else if (last > 50) {
                        last = 100;
                    } else {
                        last = 50;
                    }
                    // The chart draws 500 one-pixel bars across the 500 px box, so step is the
                    // number of milliseconds each bar covers. A 200 ms axis gives a step of 0.4.
                    double step = last/500D;
                    // A bar spanning step buckets that all hold the peak count would sum to
                    // max*step. That product becomes the full-height reference; for example, a max
                    // of 30 with a step of 0.4 gives 12.
                    max = (int)Math.ceil(max * step);
                    for (int i = 0; i < 500; i++) {
                        double left = i*step;
                        double right = left + step;
                        int l = (int)Math.floor(left);
                        double v;
                        // When the bar lies inside one bucket, it takes a step-sized share of that
                        // bucket. With a step of 0.4 and i=1, the span is 0.4 to 0.8, so v =
                        // h[0]*0.4.
                        if (l == (int)Math.floor(right)) {
                            v = histogram[l]*step;
                        } else {
                            int r = (int)Math.floor(right);
                            // When the bar crosses a bucket edge, it adds the tail of the left
                            // bucket, the head of the right bucket, and any whole buckets in
                            // between. With a step of 0.4 and i=2, v = h[0]*0.2 + h[1]*0.2.
                            v = histogram[l]*(1 + l - left);
                            // The right edge can fall past the end of the array, and that partial
                            // share is then left out.
                            if (r < histogram.length) {
                                v += histogram[r]*(right - r);
                            }
                            for (int j = l+1; j < r; j++) {
                                v += histogram[j];
                            }
                        }
                        // Heights are scaled to the 200 px height of the histogram box.
                        int height = (int)Math.round(v*200/max);
                        out.print(String.format("<div class=\"histogram-bar\" style=\"left:%dpx;height:%dpx\" title=\"%d ms\"></div>",
                                i,
                                height,
                                l));
                    }
                }
                // The axis labels show 0 at the left, the scale at the right, and half the scale
                // in the centre; a 200 ms axis shows 100 in the middle. When every count is zero,
                // no bars are drawn and all three labels read 0.
                out.print("</div>\n<div style=\"text-align:center;margin:0 150px\"><div style=\"float:left;\">0</div><div style=\"float:right;\">");
                out.print(last);
                out.print("</div>");
                out.print(String.valueOf(last/2));
                out.print("</div>\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        out.print("</div>\n</div>\n</body>\n</html>\n");
    }
    
    /**
     * Replaces the five characters that HTML treats as markup with entities, so "a<b" becomes
     * "a&lt;b". A null input is returned as null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Writes a fixed stylesheet. The .histogram box is 500 by 200 px, which matches the 500 bars
     * and the 200 px height scale used in printMBeanStats.
     */
    private static void printCSS(PrintWriter out) {
        out.print("<style type=\"text/css\">\nbody{font-family:times;font-size:14px;}\n" +
                ".wrapper{width:800px;margin:0 auto}\n" +
                "h1{text-align:center;color:#00a0cf;}\n" +
                ".content{border: 1px solid #00a0cf}\n" +
                ".sect{background-color:#cfefff;}\n" +
                ".sect-head{font-weight:bold;font-size:20px;background-color:#a0b0e0;padding:4px}\n" +
                ".property{border:1px solid #fff;padding:2px}\n" +
                ".p1{background-color:#dde}\n" +
                ".property-key{float:left;font-weight:bold}\n" +
                ".property-value{margin-left:192px;}\n" +
                ".histogram{background-color:#fff;border:1px solid #002040;height:200px;width:500px;margin:4px 0 0 150px;position:relative;}\n" +
                ".histogram-bar{position:absolute;bottom:0;width:1px;background-color:#0000c0;}\n" +
                "</style>\n");
    }
    
    /**
     * Key and value are written exactly as given, so callers pass either escaped text or prepared
     * markup such as the summary links. An empty or null key omits the " :" separator, and odd
     * adds the shaded p1 class.
     */
    private static void printProperty(PrintWriter out, String key, String value, boolean odd) {
        out.print("<div class=\"property");
        if (odd) {
            out.print(" p1");
        }
        out.print("\"><div class=\"property-key\">");
        out.print(key);
        if (key != null && !key.isEmpty()) {
            out.print(" :");
        }
        out.print("</div><div class=\"property-value\">" + value + "</div></div>\n");
    }
}
