/*
 * Lists service roles, each pairing a role identifier with a display name. getValidServiceRoles
 * collects the identifiers in declaration order. isAdmin compares a string against the two admin
 * identifiers.
 */
package com.vmware.saasops.services.csp;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum CSPServiceRole {
    SAASOPS_SUPER_ADMIN("log-intelligence:admin", "Log Intelligence Admin"),
    SAASOPS_USER("log-intelligence:user", "Log Intelligence User"),
    LOG_IQ_ADMIN("log-insight:admin", "Logging Admin"),
    LOG_IQ_USER("log-insight:user", "Logging User"),
    DISCOVERY_USER("discovery:user", "Discovery User");

    /**
     * This field is separate from Enum.name(): SAASOPS_USER.name() returns "SAASOPS_USER", while
     * SAASOPS_USER.name is "log-intelligence:user".
     */
    public final String name;
    public final String displayName;

    CSPServiceRole(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public static List<String> getValidServiceRoles() {
        return Arrays.stream(CSPServiceRole.values())
                .map(cspServiceRole -> cspServiceRole.name).collect(Collectors.toList());
    }

    public static boolean isAdmin(String role) {
        // The comparison is exact and case-sensitive, and a null role throws NullPointerException.
        return role.equals(SAASOPS_SUPER_ADMIN.name) || role.equals(LOG_IQ_ADMIN.name);
    }
}
