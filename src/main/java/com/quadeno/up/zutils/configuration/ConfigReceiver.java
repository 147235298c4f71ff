package com.quadeno.up.zutils.configuration;

/**
 * Interface express a class that can store a (key, config) pair 
 * to build a local config container.
 */
public interface ConfigReceiver {
    /**
     * Called once per key fetched from ZooKeeper, and again when a watched setting changes.
     */
    public void putConfig(String key, Object conf);
}
