/*
 * Checked error naming the configuration key that was missing or invalid.
 */
package com.quadeno.up.zutils.configuration;

public class ConfigurationException extends Exception {
    public ConfigurationException(String configKey) {
        super("Invalid configuration: " + configKey + ".");
    }
}
