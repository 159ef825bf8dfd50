/*
 * Mutable pair of a maximum thread count and a timeout in milliseconds, with a copy constructor
 * and a readable toString.
 */
package com.vmware.loginsight.config;

public class ThreadPoolConfig {
    public int maxThreads;
    
    public long timeoutInMillis;
    
    public ThreadPoolConfig(int maxThreads, long timeoutInMillis) {
        this.maxThreads = maxThreads;
        this.timeoutInMillis = timeoutInMillis;
    }
    
    /**
     * Copies both fields, so later changes to either object leave the other untouched.
     */
    public ThreadPoolConfig(ThreadPoolConfig config) {
        this(config.maxThreads, config.timeoutInMillis);
    }
    
    public String toString() {
        return String.format("maxThreads = %d, timeoutInMillis = %d", maxThreads, timeoutInMillis);
        
    }
}
