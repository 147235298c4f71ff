package com.quadeno.up.zutils.configuration;

import com.quadeno.up.zutils.configuration.types.TServiceConfiguration;
import com.quadeno.up.zutils.configuration.types.TServiceInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Wrapper the ZooKeeper APIs with logic to handle different type of configuration.
 * 
 */
public class ConfigurationWatcher {
    private final Configuration config;
    private final ConfigReceiver receiver;
    private final Logger logger;
    private final String confApp;
    private ZooKeeper zk;
    
    public ConfigurationWatcher(Configuration config, ConfigReceiver receiver) {
        this.config = config;
        this.logger = Logger.getLogger(ConfigurationWatcher.class);
        this.receiver = receiver;
        // Read through config.get, from the central value that the constructor stored from the
        // file; null when the file names no application.
        this.confApp = config.get("configuration.application");
        
        // Runs inside the ConfigurationImpl constructor and so blocks that thread for up to
        // ZK_CONNECT_TIMEOUT milliseconds plus the time of every fetch.
        initializeZooKeeper();
    }

    /**
     * Get service configuration and pass it to the receiver. This method can
     * be use as watcher to watch the configuration.
     * 
     * @param serviceConf the local service configuration, we can pass null, then 
     *      the ConfigurationWatcher will get it from the configuration manager
     * @param key configuration key
     * @param deserializer the deserializer to convert byte[] to a service 
     *      configuration instance. A TDeserializer can not be reuse across different
     *      thread, and since the method that call downward this function is called
     *      asynchronous by ZooKeeper client, we need to provide another TDeserializer.
     * @return a service configuration
     * 
     * @throws KeeperException in case of kind of error happens with ZooKeeper read
     * @throws InterruptedException if the calling thread is interrupted at ZooKeeper read
     * @throws TException error if cannot deserialize config from byte[]
     */
    public TServiceConfiguration fetchServiceConfig(TServiceConfiguration serviceConf, String key, 
            TDeserializer deserializer) 
            throws KeeperException, InterruptedException, TException {

        if (serviceConf == null) {
            Object obj = config.getLocal(key);
            if (obj == null || !(obj instanceof TServiceConfiguration)) {
                logger.warn("Fetch service configuration of an invalid configuration key: " + 
                    key + ".");
                return null;
            }
            serviceConf = (TServiceConfiguration)obj;
        }

        // Service nodes sit under /services/<path>; each child of that node describes one host
        // instance.
        String path = ConfigFactory.ZK_ROOT_SERVICES + "/" + serviceConf.path;
        byte[] raw = zk.getData(path, false, null);
        TServiceConfiguration newConf = new TServiceConfiguration();
        deserializer.deserialize(newConf, raw);
        
        // get hosts
        List<String> children = zk.getChildren(path, false);
        List<String> hosts = new ArrayList<>();
        for (String host: children) {
            raw = zk.getData(path + "/" + host, false, null);
            TServiceInstance serviceIns = new TServiceInstance();
            deserializer.deserialize(serviceIns, raw);
            
            hosts.add(serviceIns.connectionString);
        }
        
        // Replaces any defaultHosts from the local file with the host list from ZooKeeper; no
        // children means an empty list.
        newConf.setDefaultHosts(hosts);
        
        // The receiver is handed newConf only once its host list is filled in, so a reader on
        // another thread never sees it without hosts.
        receiver.putConfig(key, newConf);
        
        return newConf;
    }
    
    /**
     * Initial ZooKeeper and try to fetch all configuration. Failures are
     * logged and the affected configuration is skipped.
     */
    private void initializeZooKeeper() {
        // Count of one, released by the first SyncConnected event, so the constructor waits for
        // the session to become usable.
        CountDownLatch cdl = new CountDownLatch(1);

        try {
            zk = new ZooKeeper(config.get("configuration.host"),
                    ConfigFactory.ZK_CONNECT_TIMEOUT,
                    new Watcher() {

                        @Override
                        public void process(WatchedEvent we) {
                            if (we.getState() == Event.KeeperState.SyncConnected) {
                                cdl.countDown();
                            }
                        }
                    });
        }
        catch (IOException ex) {
            logger.error("Error connect to ZooKeeper.", ex);
            return;
        }
        
        try {
            if (!cdl.await(ConfigFactory.ZK_CONNECT_TIMEOUT,
                    TimeUnit.MILLISECONDS)) {
                // On timeout, zk stays set but nothing is fetched, so only local values are used
                // until a watch succeeds.
                logger.error("Connection to ZooKeeper timed out.");
                return;
            }
        }
        catch(InterruptedException ex) {
            // As on timeout, nothing is fetched; the interrupt is kept for the caller to see.
            logger.error("Error while waiting for ZookKeeper.", ex);
            Thread.currentThread().interrupt();
            return;
        }
        
        // fetch configuration
        TDeserializer deserializer = new TDeserializer();
        Map<String, Object> localConf = config.getAllLocal();
        // Each key is fetched on its own, so one failing node is logged and the rest are still
        // loaded.
        for (String key: localConf.keySet()) {
            Object conf = localConf.get(key);
            if (conf instanceof TServiceConfiguration) {
                TServiceConfiguration serviceConf = (TServiceConfiguration) conf;
                try {
                    fetchServiceConfig(serviceConf, key, deserializer);
                }
                catch(KeeperException | InterruptedException | TException ex) {
                    logger.error("Error while reading configuration [" + key + "].", ex);
                }
            }
            else {
                try {
                    // Plain settings live at /settings/<application>/<key>; with no application
                    // name the path holds the text "null".
                    byte[] raw = zk.getData(ConfigFactory.ZK_ROOT_SETTINGS + "/"
                            + confApp + "/" + key, false, null);
                    // Setting bytes are decoded as UTF-16LE; a node written in another encoding
                    // would come back garbled.
                    receiver.putConfig(key, new String(raw, "UTF-16LE"));
                }
                catch(KeeperException | InterruptedException | UnsupportedEncodingException ex) {
                    logger.error("Error while reading configuration [" + key + "].", ex);
                }
            }
        }
    }
    
    /**
     * Watch a configuration.
     * 
     * @param key configuration key
     * @param handler handler will be called if the configuration is changed
     */
    public void watch(String key, Configuration.ConfigurationHandler handler) {
        // An unknown key is only logged; the watch is still attempted.
        if (!config.hasLocal(key)) {
            logger.warn("Watch non-exsited configuration: " + key + ".",
                    new Exception("Invalid configuration key."));
        }
        
        // With no client, as when it could not be created, nothing can be watched.
        if (zk == null) {
            logger.warn("No ZooKeeper server, but have request to watch configuration.");
            return;
        }

        Object obj = config.getLocal(key);
        if (obj instanceof TServiceConfiguration) {
            TServiceConfiguration serviceConf = (TServiceConfiguration)obj;
            
            try {
                // exists() sets a one-time ZooKeeper watch, so the watcher sets it again on each
                // event before it reads, and every later change is seen too.
                zk.exists(ConfigFactory.ZK_ROOT_SERVICES + 
                                "/" + serviceConf.path, new Watcher() {
                    @Override
                    public void process(WatchedEvent we) {
                        try {
                            zk.exists(ConfigFactory.ZK_ROOT_SERVICES + "/" + serviceConf.path, this);
                            // Runs on the ZooKeeper event thread, so it gets its own TDeserializer
                            // instead of sharing one.
                            TServiceConfiguration conf = fetchServiceConfig(null, key, 
                                        new TDeserializer());
                            if (conf != null)
                                handler.onChanged(key, conf);
                        }
                        catch (KeeperException | InterruptedException | TException ex) {
                            // maybe we can retry
                            logger.error("Error fetch configuration of: " +
                                    key + ".", ex);
                        }
                    }
                    
                });
            }
            catch(KeeperException | InterruptedException ex) {
                logger.error("Error while watching configuration: " + key + 
                        ".", ex);
            }
        }
        else {
            // This check only logs; without an application name, the watch is still set.
            if (confApp == null)
                logger.warn("Cannot watch configuration without application name.");

            try {
                zk.exists(ConfigFactory.ZK_ROOT_SETTINGS + "/" + 
                            confApp + "/" + key, new Watcher() {
                    @Override
                    public void process(WatchedEvent we) {
                        try {
                            // Set again first, as the watch above is used up by this event.
                            zk.exists(ConfigFactory.ZK_ROOT_SETTINGS + "/" + confApp + "/" + key, this);
                            byte[] raw = zk.getData(ConfigFactory.ZK_ROOT_SETTINGS + 
                                "/" + confApp + "/" + key, false, null);
                            String setting = new String(raw, "UTF-16LE");
                            // Unlike the service branch, the new setting is stored centrally
                            // before the handler sees it, so get returns the new value inside
                            // onChanged.
                            receiver.putConfig(key, setting);
                            handler.onChanged(key, setting);
                        }
                        catch (KeeperException | InterruptedException | UnsupportedEncodingException ex) {
                            // maybe we can retry
                            logger.error("Error fetch setting: " + 
                                    key + ".", ex);
                        }
                    }
                });
            }
            catch (KeeperException | InterruptedException ex) {
                logger.error("Error while watching configuration: " + key + ".", ex);
            }
        }
    }
}
