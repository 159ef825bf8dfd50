package com.vmware.loginsight.commons;

import java.lang.management.ManagementFactory;

public class SystemUtils {

	public SystemUtils() {
	}

	/**
	 * Computed once at class load by substring match on os.name.
	 */
	public static final boolean IS_WINDOWS = System.getProperty("os.name").indexOf("Windows") >= 0;
	/**
     *  Cached isMac value from property for 'os.name'
     */
    public static final boolean IS_MAC = System.getProperty("os.name").indexOf("Mac OS X") >= 0;

    /**
     * Get the current running process ID.
     * 
     * @return the running process ID or {@code Integer.MAX_VALUE}
     * if the implementation-specific process name does not contain
     * the process ID.
     */
    public static int getProcessId() {
        // The RuntimeMXBean name is commonly "pid@hostname". When it is not, Integer.MAX_VALUE is
        // returned.
        final String name = ManagementFactory.getRuntimeMXBean().getName();
        final int idx = name.indexOf("@");
        // idx > 0 rejects a leading "@" with an empty pid prefix.
        if (idx > 0) {
            try {
                return Integer.parseInt(name.substring(0, idx));
            } catch (final NumberFormatException ignored) {
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Get the name of the running process.
     * 
     * @return the implementation-specific name of the running process.
     */
    public static String getProcessName() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

}
