package com.quadeno.up.zutils.configuration;

import com.quadeno.up.zutils.configuration.types.TServiceConfiguration;

import java.util.Map;

/**
 * Values are looked up first in the central store and then in the local file; see each getter for
 * how type mismatches are handled.
 */
public interface Configuration {
    /**
     * onChanged gets a service configuration for service keys and a String for plain settings.
     */
    public interface ConfigurationHandler {
        public void onChanged(String key, Object conf);
    }
    
    /**
     * Get local (service) configuration. This configuration can be change asynchonously.
     * 
     * @param key name of the configuration
     * @return the current configuration value. The configuration can be null or a 
     *      invalid configuration value.
     */
    public TServiceConfiguration getService(String key);
    
    /**
     * Get central configuration.This configuration will be changed asynchonously.
     * 
     * @param key name of the configuration
     * @return the current configuration value. The configuration can be null or a 
     *      invalid configuration value.
     */    
    public String get(String key);

    /**
     * Get the raw local configuration.
     * @param key name of the configuration
     * @return the configuration value
     */
    public Object getLocal(String key);
    
    /**
     * Get all local configuration values.
     * @return a copy of all local configuration values
     */
    public Map<String, Object> getAllLocal();
    
    /**
     * Get integer configuration.
     * 
     * @param key name of the configuration
     * @return the current configuration value
     * @throws ConfigurationException if the configuration is null or 
     *      invalid value.
     */
    public int getInt(String key) throws ConfigurationException;
    
    /**
     * Get long configuration.
     * 
     * @param key name of the configuration
     * @return the current configuration value
     * @throws ConfigurationException if the configuration is null or 
     *      invalid value.
     */    
    public long getLong(String key) throws ConfigurationException;
    
    /**
     * Get central configuration.This configuration will be changed asynchonously.
     * 
     * @param key name of the configuration
     * @param defaultValue default value if the configuration is not set for a key
     * @return the current configuration value. The configuration can be null or a 
     *      invalid configuration value.
     */      
    public String get(String key, String defaultValue);
    
    /**
     * Get integer configuration.
     * 
     * @param key name of the configuration
     * @param defaultValue default value if the configuration is not set for a key
     * @return the current configuration value
     * @throws ConfigurationException if the configuration has an 
     *      invalid value.
     */
    public int getInt(String key, int defaultValue) throws ConfigurationException;
    
    /**
     * Get long configuration.
     * 
     * @param key name of the configuration
     * @param defaultValue default value if the configuration is not set for a key
     * @return the current configuration value
     * @throws ConfigurationException if the configuration has an 
     *      invalid value.
     */      
    public long getLong(String key, int defaultValue) throws ConfigurationException;
    
    /**
     * Watch a configuration. This method can fail silently if watching is not
     * sunported.
     * 
     * @param key name of the configuration
     * @param handler handler will be called when the configuration change
     */
    public void watch(String key, ConfigurationHandler handler);
    
    /**
     * Check if this configuration supports watching configuration.
     * 
     * @return true if watcher enable
     */
    public boolean hasWatcher();
    /**
     * True for any key read from the local file except configuration.host and
     * configuration.application.
     */
    public boolean hasLocal(String key);
}
