/*
 * Loads a properties file into a configuration object, cached per file name, and lays values
 * fetched from ZooKeeper over it. getInstance builds or reuses a ConfigurationImpl. Its
 * constructor reads the file in sorted key order: values of the form @service[...] become service
 * objects, later dotted keys fill those objects in, and everything else is kept as a string. When
 * the file names a host, a watcher is built last and stores fetched values into centralizedConf
 * through a receiver. Every lookup checks centralizedConf before localConf.
 */
package com.quadeno.up.zutils.configuration;

import com.quadeno.up.zutils.configuration.types.TServiceConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Factory to create Configuration instance. If fond to instances which
 * point to the same configuration file, these instances point to the same
 * object.
 *
 */
public class ConfigFactory {
    /**
     * Used in milliseconds, both as the ZooKeeper session timeout and as the longest wait for the
     * first connection.
     */
    public static final int ZK_CONNECT_TIMEOUT = 3000;
    /**
     * Service nodes are read at this root, then '/', then the service path; for example, path
     * db/main gives /services/db/main.
     */
    public static final String ZK_ROOT_SERVICES = "/services";
    /**
     * Plain settings are read at this root, then the application name, then the key, as in
     * /settings/app1/db.url.
     */
    public static final String ZK_ROOT_SETTINGS = "/settings";

    
    /**
     * Cache keyed by the exact file name string, so conf.properties and ./conf.properties give two
     * separate instances.
     */
    private static final Map<String, Configuration> configurations;
    private static final Logger logger;
    
    static {
        configurations = new HashMap<>();
        logger = Logger.getLogger(ConfigFactory.class);
    }
    
    /**
     * Get configuration created from a file.
     * 
     * @param filename path to the file
     * @return a configuration instance
     */
    public static Configuration getInstance(String filename) {
        // The lookup and the build both run under this lock, so one name yields one instance. A
        // constructor waiting for ZooKeeper, for up to 3000 ms, holds other callers back
        // meanwhile.
        synchronized (configurations) {
            Configuration conf = configurations.get(filename);
            if (conf == null) {
                // Built and cached even when the file is missing or unreadable, so later calls
                // with that name get the same empty configuration.
                conf = new ConfigurationImpl(filename);
                configurations.put(filename, conf);
            }
            return conf;
        }
    }
    
    
    /**
     * Implementation of Configuration interface.
     */
    private static class ConfigurationImpl implements Configuration {
        private Map<String, Object> localConf;
        /**
         * Values that win over localConf in get and getService. They are the host and application
         * from the file plus whatever the watcher stores through the receiver, possibly from
         * ZooKeeper threads.
         */
        private Map<String, Object> centralizedConf;
        private String confApp;
        private ConfigurationWatcher watcher;
        

        public ConfigurationImpl(String filename) {
            localConf = new HashMap<>();
            centralizedConf = new HashMap<>();
            confApp = null;
            watcher = null;
            
            logger.info("Load configuration from file: " + filename);
            File f = new File(filename);
            // A missing file leaves both maps empty and no watcher, so every lookup returns null.
            if (!f.exists()) {
                logger.warn("Configuration file [" + filename + "] is not found.");
                return;
            }
            
            Properties p = new Properties();
            try (FileInputStream fis = new FileInputStream(f)) {
                p.load(fis);
            } 
            catch (IOException ex) {
                logger.error("Error load configuration from file [" + filename + "].");
                return;
            }
            
            String confHost = null;
            Object[] keys = p.keySet().toArray();
            // Sorting puts a service key before its settings because a prefix sorts first: db
            // comes before db.timeout, so the service exists when db.timeout is read. It also puts
            // db.connectTimeout before db.timeout.
            Arrays.sort(keys);
            
            for (Object oKey : keys) {
                String key = (String) oKey;
                String value = p.getProperty(key).trim();

                // configuration.host and configuration.application are kept out of localConf, so
                // they are not fetched as settings; they are stored centrally, where get() and the
                // watcher read them.
                if (key.equals("configuration.host"))
                    centralizedConf.put(key, confHost = value);
                else if (key.equals("configuration.application"))
                    centralizedConf.put(key, confApp = value);
                else {
                    // The part before the last dot picks the owner: db.pool.maxConn looks up
                    // db.pool. Only if that maps to a service is the key applied as one of its
                    // settings; otherwise the key is stored whole as its own entry.
                    int j = key.lastIndexOf('.');
                    boolean isServiceProp = false;
                    TServiceConfiguration service = null;
                    if (j >= 0) {
                        Object obj = localConf.get(key.substring(0, j));
                        if (obj != null && obj instanceof TServiceConfiguration) {
                            isServiceProp = true;
                            service = (TServiceConfiguration)obj;
                        }   
                    }
                    
                    if (isServiceProp) {
                        // A value that fails to parse is logged and leaves this at 0, and the
                        // setter below still runs with 0.
                        int intVal = 0;
                        if (key.endsWith(".framed")) {
                            value = value.toLowerCase();
                            // Case is ignored. Anything other than false turns framing on, and
                            // values other than true are also logged as errors.
                            if (value.equals("false"))
                                service.setFramed(false);
                            else {
                                if (!value.equals("true"))
                                    logger.error("Invalid configuration: [" + key + "].");
                                service.setFramed(true);
                            }
                                
                        }
                        else if (key.endsWith(".timeout")) {
                            try {
                                intVal = Integer.parseInt(value);
                            }
                            catch(NumberFormatException ex) {
                                logger.error("Invalid configuration: [" + key + "].");
                            }
                            
                            // Sets the read timeout, and the connect timeout only if none is set
                            // yet. By sort order db.connectTimeout=100 is read first, so
                            // db.timeout=500 gives read 500 and connect 100.
                            service.setReadTimeout(intVal);
                            if (!service.isSetConnectTimeout())
                                service.setConnectTimeout(intVal);
                        }
                        else if (key.endsWith(".connectTimeout")) {
                            try {
                                intVal = Integer.parseInt(value);
                            }
                            catch(NumberFormatException ex) {
                                logger.error("Invalid configuration: [" + key + "].");
                            }                            
                            
                            service.setConnectTimeout(intVal);
                        }
                        else if (key.endsWith(".maxWait")) {
                            try {
                                intVal = Integer.parseInt(value);
                            }
                            catch(NumberFormatException ex) {
                                logger.error("Invalid configuration: [" + key + "].");
                            }                                                        
                            service.setMaxWait(intVal);
                        }
                        else if (key.endsWith(".maxConn")) {
                            try {
                                intVal = Integer.parseInt(value);
                            }
                            catch(NumberFormatException ex) {
                                logger.error("Invalid configuration: [" + key + "].");
                            }                                                        
                            service.setMaxConnections(intVal);
                        }
                        else if (key.endsWith(".initConn")) {
                            try {
                                intVal = Integer.parseInt(value);
                            }
                            catch(NumberFormatException ex) {
                                logger.error("Invalid configuration: [" + key + "].");
                            }                                                        
                            service.setInitialConnections(intVal);
                        }
                        else if (key.endsWith(".defaultHosts"))
                            service.setDefaultHosts(Arrays.asList(value.split(",")));
                        else {
                            logger.warn("Unknown service configuration: " + key + ".");
                        }
                    }
                    else if (value.startsWith("@service[") && value.endsWith("]")) {
                        TServiceConfiguration conf = new TServiceConfiguration();
                        conf.setPath(value.substring("@service[".length(), value.length()-1));
                        localConf.put(key, conf);
                    }
                    else
                        localConf.put(key, value);
                }
            }

            // initialize watcher
            if (confHost != null) {
                // Built only after the loop, because the watcher at once reads getAllLocal and the
                // application name and fetches each entry. hasWatcher is true from here on, even
                // when ZooKeeper cannot be reached.
                watcher = new ConfigurationWatcher(this, new ConfigReceiver() {
                    @Override
                    public void putConfig(String key, Object conf) {
                        // Called by the watcher, now from this constructor and later from
                        // ZooKeeper event threads; values stored here shadow the file's values.
                        centralizedConf.put(key, conf);
                    }
                });
            }
        }
        
        @Override
        public void watch(String key, ConfigurationHandler handler) {
            // When the file gives no host, this does nothing.
            if (watcher != null)
                watcher.watch(key, handler);
        }
        
        @Override
        public TServiceConfiguration getService(String key) {
            // A central value that is not a service gives null without looking at localConf.
            Object obj = centralizedConf.get(key);
            if (obj instanceof TServiceConfiguration)
                return (TServiceConfiguration)obj;
            else if (obj != null && !(obj instanceof TServiceConfiguration))
                return null;
            
            obj = localConf.get(key);
            if (obj != null && obj instanceof TServiceConfiguration)
                return (TServiceConfiguration)obj;
            else
                return null;
        }

        @Override
        public String get(String key) {
            // A central value that is not a String, such as a fetched service, gives null rather
            // than the local value.
            Object obj = centralizedConf.get(key);
            if (obj instanceof String)
                return (String)obj;
            else if (obj != null && !(obj instanceof String))
                return null;
            
            obj = localConf.get(key);
            if (obj != null && obj instanceof String)
                return (String)obj;
            else
                return null;
        }
        
        @Override
        public Object getLocal(String key) {
            return localConf.get(key);
        }

        @Override
        public int getInt(String key) throws ConfigurationException {
            // Missing and unparsable values both throw: "12x" throws, while "12" gives 12.
            String value = get(key);
            if (value == null)
                throw new ConfigurationException(key);
            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {
                throw new ConfigurationException(key);
            }
        }

        @Override
        public long getLong(String key) throws ConfigurationException {
            String value = get(key);
            if (value == null)
                throw new ConfigurationException(key);
            try {
                return Long.parseLong(value);
            }
            catch (NumberFormatException ex) {
                throw new ConfigurationException(key);
            }
        }
        
        @Override
        public String get(String key, String defaultValue) {
            String value = get(key);
            if (value == null)
                return defaultValue;
            else
                return value;
        }

        @Override
        public int getInt(String key, int defaultValue) throws ConfigurationException {
            // The default covers only a missing key; a value that is present but unparsable still
            // throws.
            String value = get(key);
            if (value == null)
                return defaultValue;

            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {
                throw new ConfigurationException(key);
            }
        }

        @Override
        public long getLong(String key, int defaultValue) throws ConfigurationException {
            String value = get(key);
            // The int default widens to long.
            if (value == null)
                return defaultValue;

            try {
                return Long.parseLong(value);
            }
            catch (NumberFormatException ex) {
                throw new ConfigurationException(key);
            }            
        }

        @Override
        public boolean hasWatcher() {
            return watcher != null;
        }

        @Override
        public Map<String, Object> getAllLocal() {
            // A new map on each call, so callers can change it without touching localConf, but the
            // service objects in it are the same ones this configuration holds.
            Map<String, Object> rs = new HashMap<>();
            rs.putAll(localConf);
            
            return rs;
        }

        @Override
        public boolean hasLocal(String key) {
            // Only keys stored from the file count. Service settings such as db.timeout,
            // configuration.host and values fetched into centralizedConf give false.
            return localConf.containsKey(key);
        }
    }
}
