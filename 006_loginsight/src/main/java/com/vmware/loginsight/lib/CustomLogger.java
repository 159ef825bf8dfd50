/*
 * Thin static wrappers over log4j 2's LogManager. The Class overload keys the logger by the
 * class's fully qualified name.
 */
package com.vmware.loginsight.lib;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out the program's log4j 2 loggers.
 */
public class CustomLogger {

    public static Logger getLogger(String name) {
        return LogManager.getLogger(name);
    }

    public static Logger getLogger(Class clazz) {
        return LogManager.getLogger(clazz.getName());
    }

    public static Logger getRootLogger() {
        return LogManager.getRootLogger();
    }
}
