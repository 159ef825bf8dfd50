/*
 * Holds a socket address together with an optional service name and an optional connection limit,
 * with every field final. equals and hashCode cover all three fields, nulls included.
 */
package com.vmware.loginsight.config.distributed;

import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.services.ServiceName;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ServiceSocketAddress {
    private final InetSocketAddress socket;
    private final ServiceName nullableServiceName;
    /**
     * Null when no connection limit was supplied.
     */
    private final Integer nullableMaxConnections;

    public ServiceSocketAddress(InetSocketAddress address, ServiceName nullableServiceName, Integer nullableMaxConnections) {
        this.socket = address;
        this.nullableServiceName = nullableServiceName;
        this.nullableMaxConnections = nullableMaxConnections;
    }

    public InetSocketAddress getSocket() {
        return socket;
    }

    public Integer getNullableMaxConnections() {
        return nullableMaxConnections;
    }

    public ServiceName getNullableServiceName() {
        return nullableServiceName;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ServiceSocketAddress)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        ServiceSocketAddress another = (ServiceSocketAddress)obj;
        // A null service name or limit equals only a null in the other instance.
        return new EqualsBuilder().append(this.socket, another.socket)
                .append(this.nullableServiceName, another.nullableServiceName)
                .append(this.nullableMaxConnections, another.nullableMaxConnections)
                .isEquals();
    }

    public int hashCode() {
        return new HashCodeBuilder(13, 31).append(this.socket).append(this.nullableServiceName).append(this.nullableMaxConnections).toHashCode();
    }

    public String toString() {
        // The localized format string receives service name, socket and max connections as its
        // three arguments, in that order, nulls included.
        return String.format(I18nUtil.getMessage("com.vmware.loginsight.config.distributed.ServiceSocketAddress.formatToString"),
            nullableServiceName, socket, nullableMaxConnections);
    }
}
