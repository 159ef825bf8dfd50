/*
 * Timer task that logs used memory in bytes and as a percentage of the JVM's maximum, skipping
 * output when the logger is null.
 */
package com.vmware.loginsight.commons;

import java.util.TimerTask;

import org.apache.logging.log4j.Logger;

class CheckMemoryTask extends TimerTask {

    private Logger logger;

    public CheckMemoryTask(Logger logger) {
        super();
        this.logger = logger;
    }

    @Override
    public void run() {
        long max = Runtime.getRuntime().maxMemory();
        long used = MemoryUtils.getUsedMemoryInBytes();
        // The cast truncates, so 999 of 2000 bytes logs 49%.
        int percentage = (int) ((double) used / max * 100);
        if (logger != null) {
            logger.info("Memory usage is " + used + " bytes (" + percentage + "%)");
        }
    }
}
