/*
 * Pairs a service name with its creation time in milliseconds; equality and hashing use only the
 * name, so entries with the same name but different times are equal.
 */
package com.vmware.saasops.kubernetes;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class ServiceInfo {

    private final long created;

    private final String serviceName;

    public ServiceInfo(long created, String serviceName) {
        this.created = created;
        this.serviceName = serviceName;
    }

    /**
     * Boxed so the resolver's comparator can call compareTo on the result.
     */
    public Long getCreatedMillis() {
        return created;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * The creation time is ignored; EqualsBuilder also treats two null names as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ServiceInfo) {
            ServiceInfo serviceInfo = (ServiceInfo) o;
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(serviceName, serviceInfo.serviceName);
            return builder.isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, matching equals; a null name hashes to 0.
        return serviceName == null ? 0 : serviceName.hashCode();
    }

    @Override
    public String toString() {
        return "ServiceInfo [created=" + created + ", serviceName=" + serviceName + "]";
    }

}
