package com.vmware.loginsight.lib;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Logger whose instances are created through its own logger factory.
 */
public class CustomLogger extends Logger {

    private static class CustomLoggerFactory implements LoggerFactory {
        @Override
        public Logger makeNewLoggerInstance(String name) { return new CustomLogger(name); }
    }

    private static CustomLoggerFactory factory = new CustomLoggerFactory();

    public CustomLogger(String name) {
        super(name);
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name, factory);
    }

    public static Logger getLogger(Class clazz) {
        return Logger.getLogger(clazz.getName(), factory);
    }
}
