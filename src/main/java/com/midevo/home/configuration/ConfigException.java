package com.midevo.home.configuration;

/**
 * Used to signal an exception occurred when parsing a configuration definition.
 */
public class ConfigException extends Exception {

    /**
     * Creates a new ConfigException.
     */
    public ConfigException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), or null when the cause is null.
     */
    public ConfigException(Throwable cause) {
        super(cause);
    }
}
