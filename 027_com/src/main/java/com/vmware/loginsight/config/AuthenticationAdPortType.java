/*
 * Fixed Active Directory port choices, each pairing an LDAP port and an LDAPS port with a
 * message-key suffix for its localized label.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.i18n.I18nUtil;

public enum AuthenticationAdPortType {
    STANDARD(389, 636, "standard"),
    GLOBAL_CAT(3268, 3269, "globalCat"),
    /**
     * Carries -1 for both ports instead of fixed numbers.
     */
    CUSTOM(-1, -1, "custom");

    private String displayNameId;
    private int ldapPort;
    private int ldapsPort;

    AuthenticationAdPortType(int ldapPort, int ldapsPort, String displayNameId) {
        this.ldapPort = ldapPort;
        this.ldapsPort = ldapsPort;
        this.displayNameId = displayNameId;
    }

    public String getDisplayName() {
        // Appends displayNameId to a fixed key prefix, so GLOBAL_CAT looks up the key ending in
        // "portType.globalCat".
        return I18nUtil.getMessage("com.vmware.loginsight.config.AuthenticationAdPortType.portType." + this.displayNameId);
    }

    public int getLdapPort() {
        return ldapPort;
    }

    public int getLdapsPort() {
        return ldapsPort;
    }
}
