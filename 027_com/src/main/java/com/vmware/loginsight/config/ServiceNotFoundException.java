/*
 * Config error raised when a named service cannot be found; it keeps the requested name, so
 * callers can read it without parsing the message.
 */
package com.vmware.loginsight.config;

public final class ServiceNotFoundException extends InvalidConfigException {
    private static final long serialVersionUID = 1L;
    private final String thriftServiceName;

    public ServiceNotFoundException(String thriftServiceName) {
        super("Could not find service \"" + thriftServiceName + "\"");
        this.thriftServiceName = thriftServiceName;
    }

    public String getThriftServiceName() {
        return thriftServiceName;
    }
}
