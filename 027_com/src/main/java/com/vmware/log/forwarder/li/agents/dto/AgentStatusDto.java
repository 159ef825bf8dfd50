/*
 * Carries one agent's reported status and exposes chosen fields to the expression evaluator as
 * indexed variables through ExecContext. getIndexedVarVal maps each ATTR_ index to a typed
 * wrapper: StringVal for fqdn, os and id, IpAddrVal for ip, and VersionVal for version. An index
 * with no case, ATTR_CONFIG_SERVER among them, throws VarDoesNotExist, and so does every named
 * lookup.
 */
package com.vmware.log.forwarder.li.agents.dto;

import com.google.common.net.InetAddresses;
import com.vmware.log.forwarder.li.agents.expr.ExecContext;
import com.vmware.log.forwarder.li.agents.expr.IpAddrVal;
import com.vmware.log.forwarder.li.agents.expr.StringVal;
import com.vmware.log.forwarder.li.agents.expr.VarDoesNotExist;
import com.vmware.log.forwarder.li.agents.expr.VarValue;
import com.vmware.log.forwarder.li.agents.expr.VersionVal;

public class AgentStatusDto implements ExecContext {
    public long stats_as_of;
    public long sent_events;
    public long dropped_events;
    public Double event_rate;
    public String os;
    public String version;
    public String ip;
    public String fqdn;
    public String config_hash;
    public String packageType;
    public String id;
    public long lastSeen;

    /**
     * These constants are the variable indexes that getIndexedVarVal switches on. An index is only
     * usable if it has a case there.
     */
    public static final int ATTR_FQDN = 0;
    public static final int ATTR_IP = 1;
    public static final int ATTR_OS = 2;
    public static final int ATTR_VERSION = 3;
    public static final int ATTR_UID = 4;
    public static final int ATTR_CONFIG_SERVER = 5;

    @Override
    public VarValue getIndexedVarVal(int varIndex) throws VarDoesNotExist {
        switch(varIndex) {
            case AgentStatusDto.ATTR_FQDN:
                return new StringVal(fqdn);
            case AgentStatusDto.ATTR_IP:
                // ip must be an IP literal; Guava's InetAddresses does no lookup. A missing, empty or
                // hostname value counts as no address, so comparisons on it are false.
                if (ip == null || !InetAddresses.isInetAddress(ip)) {
                    throw new VarDoesNotExist("No IP address literal: " + ip);
                }
                // The check above means forString always gets a valid literal, so its
                // IllegalArgumentException for bad input cannot happen here.
                return new IpAddrVal(InetAddresses.forString(ip));
            case AgentStatusDto.ATTR_OS:
                return new StringVal(os);
            case AgentStatusDto.ATTR_VERSION:
                // The raw version string goes to VersionVal unchecked, whatever its form.
                return new VersionVal(version);
            case AgentStatusDto.ATTR_UID:
                return new StringVal(id);
        }
        throw new VarDoesNotExist("Unknown attribute index " + Integer.toString(varIndex));
    }

    @Override
    public VarValue getNamedVarVal(String identifier) throws VarDoesNotExist {
        // Named variables are not supported: any identifier fails, and the message uses the same
        // "attribute index" wording as the indexed path.
        throw new VarDoesNotExist("Unknown attribute index " + identifier);
    }
}
