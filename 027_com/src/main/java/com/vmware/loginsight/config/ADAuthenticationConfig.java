/*
 * Holds the Active Directory login settings and moves them between a jdom XML element and typed
 * fields. load reads each setting from the element, falling back to the class constants when it is
 * absent. generateVisibleRoot writes the fields back out under the same section names. clone
 * copies every field into a new instance. The protocol string is the state the other methods
 * share: getLdapProtocol takes the first parsed protocol, and getAuthAdPort, getAdPortType,
 * setAdPortType and the port logic in load all choose between the LDAP and LDAPS port numbers from
 * it.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class ADAuthenticationConfig extends BaseAuthenticationConfig {
    /**
     * Used only in authAdUnencryptedPassword, and it logs a fixed message without the exception,
     * so the password text never reaches the log.
     */
    protected static final Logger logger = CustomLogger.getLogger(ADAuthenticationConfig.class);

    public static final String AD_USERNAME_SECTION = "ad-username";
    public static final String AD_PASSWORD_SECTION = "ad-password";
    public static final String AD_DOMAIN_SERVERS_SECTION = "ad-domain-servers";
    public static final String AD_DOMAIN_SERVER_CACHE_SECTION = "ad-domain-server-cache";
    public static final String AD_DOMAIN_SERVER_CACHE_THRESHOLD = "ad-domain-server-cache-threshold";

    public static final String AD_DOMAIN_SECTION = "ad-domain";
    public static final String AD_PROTOCOLS_SECTION = "ad-protocols";

    public static final String AD_LDAP_PORT_SECTION = "ad-ldap-port";
    public static final String AD_LDAPS_PORT_SECTION = "ad-ldaps-port";
    public static final String AD_PORT_SECTION = "ad-port";

    public static final String AD_LDAPS_SEARCH_BASE_SECTION = "ad-search-base";
    public static final String AD_LDAPS_USER_SEARCH_BASE_SECTION = "ad-user-search-base";
    public static final String AD_LDAPS_GROUP_SEARCH_BASE_SECTION = "ad-group-search-base";
    public static final String AD_LDAPS_NESTED_GROUPS_SECTION = "ad-nested-groups";
    public static final String AD_LDAPS_NESTED_GROUPS_TIMEOUT_SECTION = "ad-nested-groups-query-timeout";

    public static final String AD_LDAPS_NESTED_GROUPS_MATCHING_CHAIN_RULE_SECTION =
            "ad-nested-groups-matching-chain-rule";
    public static final String AD_LDAPS_NESTED_GROUPS_MATCHING_CHAIN_RULE_USE_DN_SECTION =
            "ad-nested-groups-matching-chain-rule-use-dn";

    public static final String AD_LDAP_CONNECTION_TIMEOUT_MILLIS = "ad-ldap-connection-timeout-millis";
    public static final String AD_LDAP_READ_TIMEOUT_MILLIS = "ad-ldap-read-timeout-millis";

    public static final String DEFAULT_USER_GROUP_ID_SECTION = "default-group-id";
    /**
     * An empty array; load turns it into a string with getServersToString to get the default for
     * ad-domain-servers, and generateVisibleRoot compares against that same string.
     */
    public static final String[] DEFAULT_AD_DOMAIN_SERVERS = new String[] {};
    public static final boolean DEFAULT_AD_DOMAIN_SERVER_CACHE = true;
    public static final int DEFAULT_AD_DOMAIN_SERVER_CACHE_THRESHOLD = 5000;
    public static final String DEFAULT_AD_USERNAME = "";
    public static final String DEFAULT_AD_PASSWORD = "";
    /**
     * Computed once when the class loads; generateVisibleRoot compares the stored encrypted
     * password against it.
     */
    public static final String DEFAULT_AD_ENCRYPTED_PASSWORD = AuthenticationConfig.encrypt(DEFAULT_AD_PASSWORD);

    public static final String AD_PROTOCOL_SSL_ONLY = "LDAPS";
    public static final String AD_PROTOCOL_NO_SSL = "LDAP";
    /**
     * load never keeps this value: it replaces it with AD_PROTOCOL_NO_SSL before storing the
     * protocol string.
     */
    public static final String AD_PROTOCOL_NONSSL_THEN_SSL = "LDAP,LDAPS";
    public static final String VERIFY_SSL_CERTIFICATE = "verify-ssl-certificate";

    public static final String DEFAULT_AD_DOMAIN = "";
    public static final String DEFAULT_AD_PROTOCOLS = AD_PROTOCOL_NO_SSL;
    public static final String DEFAULT_AD_SEARCH_BASE = "";
    public static final boolean DEFAULT_AD_NESTED_GROUPS = false;
    public static final long DEFAULT_AD_NESTED_GROUPS_TIMEOUT = 0;
    public static final boolean DEFAULT_AD_NESTED_GROUPS_MATCHING_CHAIN_RULE = true;
    public static final boolean DEFAULT_AD_NESTED_GROUPS_MATCHING_CHAIN_RULE_USE_DN = false;

    public static final long DEFAULT_AD_LDAP_CONNECTION_TIMEOUT_MILLIS = 180000;  // default is 3mins
    public static final long DEFAULT_AD_LDAP_READ_TIMEOUT_MILLIS = 30000;  // default read time out is 30 seconds

    /**
     * The fixed UUIDs 00000000-0000-0000-0000-000000000001 and …0002 come from new UUID(0, 1) and
     * new UUID(0, 2), the most and least significant 64-bit halves.
     */
    public static final UUID DEFAULT_SUPER_ADMIN_GROUP_ID = new UUID(0, 1);
    public static final UUID DEFAULT_DEFAULT_USER_GROUP_ID = new UUID(0, 2);

    public static final int STANDARD_LDAP_PORT = 389;
    public static final int STANDARD_LDAPS_PORT = 636;

    /**
     * getAdPortType and setAdPortType use these to tell a global-catalog port apart from the
     * standard ports 389 and 636.
     */
    public static final int GLOBAL_CAT_LDAP_PORT = 3268;
    public static final int GLOBAL_CAT_LDAPS_PORT = 3269;

    /**
     * Not final, so a new instance starts with whatever this holds at construction time;
     * generateVisibleRoot also compares against its current value.
     */
    protected static boolean DEFAULT_VERIFY_SSL_CERTIFICATE = true;

    private String authAdUsername = DEFAULT_AD_USERNAME;
    private String authAdDomain = DEFAULT_AD_DOMAIN;
    /**
     * Starts empty rather than at DEFAULT_AD_ENCRYPTED_PASSWORD, so getAuthAdPasswordIsSet reports
     * false on a fresh instance.
     */
    private String authAdEncryptedPassword = "";
    private String authAdProtocols = DEFAULT_AD_PROTOCOLS;
    /**
     * May hold 0, which getAuthAdPort turns into the standard port of the current protocol; load,
     * clone and generateVisibleRoot work on the raw value.
     */
    private int authAdPort = STANDARD_LDAP_PORT;
    private String authAdSearchBase = DEFAULT_AD_SEARCH_BASE;
    private String authAdUserSearchBase = DEFAULT_AD_SEARCH_BASE;
    private String authAdGroupSearchBase = DEFAULT_AD_SEARCH_BASE;
    private boolean authAdNestedGroups = DEFAULT_AD_NESTED_GROUPS;
    private long authAdNestedGroupsTimeout = DEFAULT_AD_NESTED_GROUPS_TIMEOUT;
    private boolean authADNestedGroupsMatchingChainRule = DEFAULT_AD_NESTED_GROUPS_MATCHING_CHAIN_RULE;
    private boolean authADNestedGroupsMatchingChainRuleUseDn = DEFAULT_AD_NESTED_GROUPS_MATCHING_CHAIN_RULE_USE_DN;

    /**
     * No setter exists and load does not read it, so only clone copies it; it otherwise keeps
     * DEFAULT_SUPER_ADMIN_GROUP_ID.
     */
    private UUID superAdminGroupId = DEFAULT_SUPER_ADMIN_GROUP_ID;
    private UUID defaultUserGroupId = DEFAULT_DEFAULT_USER_GROUP_ID;
    private String[] adDomainServers = DEFAULT_AD_DOMAIN_SERVERS;
    private boolean adDomainServerCache = DEFAULT_AD_DOMAIN_SERVER_CACHE;
    private long adDomainServerCacheThreshold = DEFAULT_AD_DOMAIN_SERVER_CACHE_THRESHOLD;
    private boolean verifySslCertificate = DEFAULT_VERIFY_SSL_CERTIFICATE;
    private long authAdLdapConnectionTimeoutMillis = DEFAULT_AD_LDAP_CONNECTION_TIMEOUT_MILLIS;
    private long authAdLdapReadTimeoutMillis = DEFAULT_AD_LDAP_READ_TIMEOUT_MILLIS;

    public String getAuthAdUsername() {
        return authAdUsername;
    }

    public void setAuthAdUsername(String authAdUsername) {
        this.authAdUsername = authAdUsername;
    }

    /**
     * True only when the whole protocol string is exactly "LDAPS"; a list such as "LDAP,LDAPS"
     * gives false.
     */
    public boolean getAuthAdRequireSsl() {
        return authAdProtocols.equals(AD_PROTOCOL_SSL_ONLY);
    }

    /**
     * Replaces the whole protocol string, so any list set earlier through setAuthAdProtocols is
     * lost.
     */
    public void setAuthAdRequireSsl(boolean authAdRequireSsl) {
        authAdProtocols = authAdRequireSsl ? AD_PROTOCOL_SSL_ONLY : AD_PROTOCOL_NO_SSL;
    }

    public String getAuthAdProtocols() {
        return authAdProtocols;
    }

    public void setAuthAdProtocols(String authAdProtocols) {
        this.authAdProtocols = authAdProtocols;
    }

    /**
     * Stored without checks; passing 0 makes getAuthAdPort fall back to the standard port of the
     * protocol.
     */
    public void setAuthAdPort(int adPort) {
        authAdPort = adPort;
    }

    /**
     * Returns the Active Directory port. If the port is 0, the standard port of the configured
     * protocol (LDAP or LDAPS) is returned.
     *
     * @return Active Directory port
     */
    public int getAuthAdPort() {
        // For example, with protocols "LDAPS" and a stored port of 0 this returns 636, while the
        // field itself stays 0.
        if (authAdPort == 0) {
            return (getLdapProtocol() == AuthenticationConfig.LdapProtocol.LDAP) ? STANDARD_LDAP_PORT
                    : STANDARD_LDAPS_PORT;
        }

        return authAdPort;
    }

    /**
     * Returns null when decryption throws, after logging an error, so callers must handle null as
     * well as a decrypted value.
     */
    public String authAdUnencryptedPassword() {
        try {
            return StringUtils.safeString(SecurityUtil.decryptAES(authAdEncryptedPassword));
        } catch (Exception e) {
            logger.error("Failed to decrypt AD password");
            return null;
        }
    }

    /**
     * Stores the value as given, with no encryption; load uses this because the ad-password
     * attribute holds the form generateVisibleRoot wrote, which is the encrypted one.
     */
    public void setAuthAdEncryptedPassword(final String encryptedAdPassword) {
        authAdEncryptedPassword = encryptedAdPassword;
    }

    /**
     * Checks the stored encrypted form and never tries to decrypt it.
     */
    public boolean getAuthAdPasswordIsSet() {
        return StringUtils.notEmpty(authAdEncryptedPassword);
    }

    /**
     * Encrypts plain text through AuthenticationConfig.encrypt before storing; use
     * setAuthAdEncryptedPassword for a value that is already encrypted.
     */
    public void setAuthAdPassword(String plainTextAdPassword) {
        authAdEncryptedPassword = AuthenticationConfig.encrypt(plainTextAdPassword);
    }

    public String getAuthAdDomain() {
        return authAdDomain;
    }

    public void setAuthAdDomain(String authAdDomain) {
        this.authAdDomain = authAdDomain;
    }

    public String getAuthAdSearchBase() {
        return authAdSearchBase;
    }

    public void setAuthAdSearchBase(String authAdSearchBase) {
        this.authAdSearchBase = authAdSearchBase;
    }

    public String getAuthAdUserSearchBase() {
        return authAdUserSearchBase;
    }

    public void setAuthAdUserSearchBase(String authAdUserSearchBase) {
        this.authAdUserSearchBase = authAdUserSearchBase;
    }

    public String getAuthAdGroupSearchBase() {
        return authAdGroupSearchBase;
    }

    public void setAuthAdGroupSearchBase(String authAdGroupSearchBase) {
        this.authAdGroupSearchBase = authAdGroupSearchBase;
    }

    public boolean isAuthAdNestedGroups() {
        return authAdNestedGroups;
    }

    public void setAuthAdNestedGroups(boolean authAdNestedGroups) {
        this.authAdNestedGroups = authAdNestedGroups;
    }

    public long getAuthAdNestedGroupsTimeout() {
        return authAdNestedGroupsTimeout;
    }

    public void setAuthAdNestedGroupsTimeout(long authAdNestedGroupsTimeout) {
        this.authAdNestedGroupsTimeout = authAdNestedGroupsTimeout;
    }

    public UUID getSuperAdminGroupId() {
        return superAdminGroupId;
    }

    public UUID getDefaultUserGroupId() {
        return defaultUserGroupId;
    }

    public void setDefaultUserGroupId(UUID defaultUserGroupId) {
        this.defaultUserGroupId = defaultUserGroupId;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that changes its elements
     * changes this config.
     */
    public String[] getAdDomainServers() {
        return adDomainServers;
    }

    public void setAdDomainServers(String[] adDomainServers) {
        this.adDomainServers = adDomainServers;
    }

    public boolean isAdDomainServerCache() {
        return adDomainServerCache;
    }

    public void setAdDomainServerCache(boolean adDomainServerCache) {
        this.adDomainServerCache = adDomainServerCache;
    }

    public long getAdDomainServerCacheThreshold() {
        return adDomainServerCacheThreshold;
    }

    public void setAdDomainServerCacheThreshold(long adDomainServerCacheThreshold) {
        this.adDomainServerCacheThreshold = adDomainServerCacheThreshold;
    }

    public boolean shouldVerifySslCertificate() {
        return verifySslCertificate;
    }

    public void setVerifySslCertificate(boolean verifySslCertificate) {
        this.verifySslCertificate = verifySslCertificate;
    }

    public long getAuthAdLdapConnectionTimeoutMillis() {
        return authAdLdapConnectionTimeoutMillis;
    }

    public void setAuthAdLdapConnectionTimeoutMillis(long authAdLdapConnectionTimeoutMillis) {
        this.authAdLdapConnectionTimeoutMillis = authAdLdapConnectionTimeoutMillis;
    }

    public long getAuthAdLdapReadTimeoutMillis() {
        return authAdLdapReadTimeoutMillis;
    }

    public void setAuthAdLdapReadTimeoutMillis(long authAdLdapReadTimeoutMillis) {
        this.authAdLdapReadTimeoutMillis = authAdLdapReadTimeoutMillis;
    }

    public boolean isAuthAdNestedGroupsMatchingChainRule() {
        return authADNestedGroupsMatchingChainRule;
    }

    public void setAuthAdNestedGroupsMatchingChainRule(boolean authADNestedGroupsMatchingChainRule) {
        this.authADNestedGroupsMatchingChainRule = authADNestedGroupsMatchingChainRule;
    }

    public boolean isAuthAdNestedGroupsMatchingChainRuleUseDn() {
        return authADNestedGroupsMatchingChainRuleUseDn;
    }

    public void setAuthAdNestedGroupsMatchingChainRuleUseDn(boolean authADNestedGroupsMatchingChainRuleUseDn) {
        this.authADNestedGroupsMatchingChainRuleUseDn = authADNestedGroupsMatchingChainRuleUseDn;
    }

    /**
     * Compares the effective port against the two well-known ports of the current protocol. For
     * example, LDAPS with port 3269 gives GLOBAL_CAT, but LDAPS with 3268 gives CUSTOM, and a
     * stored 0 resolves to the standard port and gives STANDARD.
     */
    public AuthenticationAdPortType getAdPortType() {
        AuthenticationConfig.LdapProtocol protocol = getLdapProtocol();
        int standardPort = protocol == AuthenticationConfig.LdapProtocol.LDAP ? STANDARD_LDAP_PORT
                : STANDARD_LDAPS_PORT;
        int globalCatPort = protocol == AuthenticationConfig.LdapProtocol.LDAP ? GLOBAL_CAT_LDAP_PORT
                : GLOBAL_CAT_LDAPS_PORT;

        if (getAuthAdPort() == standardPort) {
            return AuthenticationAdPortType.STANDARD;
        } else if (getAuthAdPort() == globalCatPort) {
            return AuthenticationAdPortType.GLOBAL_CAT;
        } else {
            return AuthenticationAdPortType.CUSTOM;
        }
    }

    /**
     * Works the other way from getAdPortType: it picks the port pair for the type, then keeps the
     * member of the pair that matches the protocol. STANDARD, null or any other value leaves the
     * standard pair in place.
     */
    public void setAdPortType(AuthenticationAdPortType adPortType) {
        int ldapPort = STANDARD_LDAP_PORT;
        int ldapsPort = STANDARD_LDAPS_PORT;

        if (adPortType == AuthenticationAdPortType.GLOBAL_CAT) {
            ldapPort = GLOBAL_CAT_LDAP_PORT;
            ldapsPort = GLOBAL_CAT_LDAPS_PORT;
        } else if (adPortType == AuthenticationAdPortType.CUSTOM) {
            // A custom type keeps the port that is already stored, including a raw 0, so a custom
            // port number has to be set through setAuthAdPort.
            ldapPort = ldapsPort = authAdPort;
        }

        // For example, GLOBAL_CAT under LDAP stores 3268, and under LDAPS stores 3269.
        setAuthAdPort(getLdapProtocol() == AuthenticationConfig.LdapProtocol.LDAP ? ldapPort : ldapsPort);
    }

    /**
     * Parses on every call; nothing is cached, so a later change to the protocol string takes
     * effect at once.
     */
    public List<AuthenticationConfig.LdapProtocol> getLdapProtocols() {
        return AuthenticationConfig.parseProtocols(authAdProtocols);
    }

    /**
     * The first protocol in the parsed list decides every LDAP-versus-LDAPS port choice in this
     * class.
     */
    public AuthenticationConfig.LdapProtocol getLdapProtocol() {
        return getLdapProtocols().get(0);
    }


    @Override
    public void load(Element element) throws Exception {
        // The method is set on each load, whatever the element holds.
        setAuthMethod(AuthenticationMethod.ACTIVE_DIRECTORY);

        boolean ADEnabled = XmlConfigReader.readBooleanAttribute(element, "enabled",
                "value", false);

        setEnabled(ADEnabled);

        String authAdUsernameString = XmlConfigReader.readStringAttribute(element, AD_USERNAME_SECTION,
                "value", DEFAULT_AD_USERNAME);
        setAuthAdUsername(authAdUsernameString);

        // The attribute is taken as already encrypted and is stored without encrypting it again.
        String authAdPasswordString = XmlConfigReader.readStringAttribute(element, AD_PASSWORD_SECTION,
                "value", DEFAULT_AD_PASSWORD);
        setAuthAdEncryptedPassword(authAdPasswordString);

        String authAdDomainString = XmlConfigReader.readStringAttribute(element, AD_DOMAIN_SECTION,
                "value", DEFAULT_AD_DOMAIN);
        setAuthAdDomain(authAdDomainString);

        String authAdProtocols = XmlConfigReader.readStringAttribute(element, AD_PROTOCOLS_SECTION, "value",
                DEFAULT_AD_PROTOCOLS);
        if (authAdProtocols.equals(AD_PROTOCOL_NONSSL_THEN_SSL)) {
            // disallow this behavior, downgrade to non-ssl
            authAdProtocols = AD_PROTOCOL_NO_SSL;
        }
        setAuthAdProtocols(authAdProtocols);

        // Both protocol-specific port sections are read, and the one matching the protocol becomes
        // the fallback for ad-port. The protocol must therefore be stored before this step.
        int authLdapPort = XmlConfigReader.readIntAttribute(element, AD_LDAP_PORT_SECTION, "value",
                STANDARD_LDAP_PORT);
        int authLdapsPort = XmlConfigReader.readIntAttribute(element, AD_LDAPS_PORT_SECTION, "value",
                STANDARD_LDAPS_PORT);

        // For example, with protocols "LDAPS", no ad-ldaps-port and no ad-port, the stored port
        // becomes 636.
        int standardAuthPort = getLdapProtocol() == AuthenticationConfig.LdapProtocol.LDAP ? authLdapPort
                : authLdapsPort;

        // When ad-port is present it wins over both protocol-specific sections.
        int authPort = XmlConfigReader.readIntAttribute(element, AD_PORT_SECTION, "value", standardAuthPort);
        setAuthAdPort(authPort);

        String authAdSearchBase = XmlConfigReader.readStringAttribute(element, AD_LDAPS_SEARCH_BASE_SECTION,
                "value", DEFAULT_AD_SEARCH_BASE);
        setAuthAdSearchBase(authAdSearchBase);

        String authAdUserSearchBase = XmlConfigReader.readStringAttribute(element, AD_LDAPS_USER_SEARCH_BASE_SECTION,
                "value", DEFAULT_AD_SEARCH_BASE);
        setAuthAdUserSearchBase(authAdUserSearchBase);

        String authAdGroupSearchBase = XmlConfigReader.readStringAttribute(element, AD_LDAPS_GROUP_SEARCH_BASE_SECTION,
                "value", DEFAULT_AD_SEARCH_BASE);
        setAuthAdGroupSearchBase(authAdGroupSearchBase);

        boolean authAdNestedGroups = XmlConfigReader.readBooleanAttribute(element,
                AD_LDAPS_NESTED_GROUPS_SECTION, "value", DEFAULT_AD_NESTED_GROUPS);
        setAuthAdNestedGroups(authAdNestedGroups);

        long authAdNestedGroupsTimeout =
                XmlConfigReader.readLongAttribute(element,
                        AD_LDAPS_NESTED_GROUPS_TIMEOUT_SECTION,
                        "value",
                        DEFAULT_AD_NESTED_GROUPS_TIMEOUT);
        setAuthAdNestedGroupsTimeout(authAdNestedGroupsTimeout);

        boolean authAdNestedGroupsMatchingChainRule =
                XmlConfigReader
                        .readBooleanAttribute(element, AD_LDAPS_NESTED_GROUPS_MATCHING_CHAIN_RULE_SECTION,
                                "value", DEFAULT_AD_NESTED_GROUPS_MATCHING_CHAIN_RULE);
        setAuthAdNestedGroupsMatchingChainRule(authAdNestedGroupsMatchingChainRule);

        boolean authAdNestedGroupsMatchingChainRuleUseDn =
                XmlConfigReader
                        .readBooleanAttribute(element, AD_LDAPS_NESTED_GROUPS_MATCHING_CHAIN_RULE_USE_DN_SECTION,
                                "value", DEFAULT_AD_NESTED_GROUPS_MATCHING_CHAIN_RULE_USE_DN);
        setAuthAdNestedGroupsMatchingChainRuleUseDn(authAdNestedGroupsMatchingChainRuleUseDn);

        // A malformed UUID string makes UUID.fromString throw IllegalArgumentException, which
        // leaves load partway through; fields set before this step keep their new values.
        setDefaultUserGroupId(UUID.fromString(XmlConfigReader
                .readStringAttribute(element, DEFAULT_USER_GROUP_ID_SECTION, "value",
                        DEFAULT_DEFAULT_USER_GROUP_ID.toString())));

        long authAdLdapConnectionTimeout =
                XmlConfigReader.readLongAttribute(element,
                        AD_LDAP_CONNECTION_TIMEOUT_MILLIS,
                        "value",
                        DEFAULT_AD_LDAP_CONNECTION_TIMEOUT_MILLIS);
        setAuthAdLdapConnectionTimeoutMillis(authAdLdapConnectionTimeout);

        long authAdLdapReadTimeout =
                XmlConfigReader.readLongAttribute(element,
                        AD_LDAP_READ_TIMEOUT_MILLIS,
                        "value", DEFAULT_AD_LDAP_READ_TIMEOUT_MILLIS);
        setAuthAdLdapReadTimeoutMillis(authAdLdapReadTimeout);

        // The server list is stored as one string, and AuthenticationConfig's helpers convert it
        // to and from the array.
        String authAdDomainServer = XmlConfigReader.readStringAttribute(element, AD_DOMAIN_SERVERS_SECTION,
                "value", AuthenticationConfig.getServersToString(DEFAULT_AD_DOMAIN_SERVERS));
        setAdDomainServers(AuthenticationConfig.getServersFromString(authAdDomainServer));

        boolean authAdDomainServerCache = XmlConfigReader.readBooleanAttribute(element,
                AD_DOMAIN_SERVER_CACHE_SECTION, "value", DEFAULT_AD_DOMAIN_SERVER_CACHE);
        setAdDomainServerCache(authAdDomainServerCache);

        long authAdDomainServerCacheThreshold = XmlConfigReader.readLongAttribute(element,
                AD_DOMAIN_SERVER_CACHE_THRESHOLD, "value", DEFAULT_AD_DOMAIN_SERVER_CACHE_THRESHOLD);
        setAdDomainServerCacheThreshold(authAdDomainServerCacheThreshold);

        // Falls back to the field's current value, not the constant, so a missing section leaves
        // an earlier setting in place.
        verifySslCertificate = XmlConfigReader.readBooleanAttribute(element,
                VERIFY_SSL_CERTIFICATE, "value", verifySslCertificate);
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        // The element is named auth-method and its value attribute names Active Directory.
        Element configElement = new Element("auth-method");
        configElement.setAttribute("value", AuthenticationMethod.ACTIVE_DIRECTORY.getAttributeString());

        // Each call passes the current value, the flag !outputDefaults and the default to compare
        // it with. The defaults match those load falls back to, so a written element reads back to
        // the same fields.
        XmlConfigSetter.setAttributeValue(configElement, "enabled", "value", Boolean.toString(isEnabled()),
                !outputDefaults, "false");
        XmlConfigSetter.setAttributeValue(configElement, AD_DOMAIN_SECTION, "value", StringUtils.safeString(authAdDomain),
                !outputDefaults, DEFAULT_AD_DOMAIN);
        XmlConfigSetter.setAttributeValue(configElement, AD_USERNAME_SECTION, "value", StringUtils.safeString(authAdUsername),
                !outputDefaults, DEFAULT_AD_USERNAME);
        // The encrypted form is written, matching load, which stores ad-password without
        // encrypting it.
        XmlConfigSetter.setAttributeValue(configElement, AD_PASSWORD_SECTION, "value", StringUtils.safeString(authAdEncryptedPassword),
                !outputDefaults, DEFAULT_AD_ENCRYPTED_PASSWORD);
        XmlConfigSetter.setAttributeValue(configElement, AD_PROTOCOLS_SECTION, "value", StringUtils.safeString(authAdProtocols),
                !outputDefaults, DEFAULT_AD_PROTOCOLS);
        // Only ad-port is written, never ad-ldap-port or ad-ldaps-port, and it writes the raw
        // field, so a stored 0 is written as 0. Its default is 389 whatever the protocol.
        XmlConfigSetter.setAttributeValue(configElement, AD_PORT_SECTION, "value", String.valueOf(this.authAdPort),
                !outputDefaults, String.valueOf(STANDARD_LDAP_PORT));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAPS_SEARCH_BASE_SECTION, "value",
                StringUtils.safeString(authAdSearchBase), !outputDefaults, String.valueOf(DEFAULT_AD_SEARCH_BASE));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAPS_USER_SEARCH_BASE_SECTION, "value",
                StringUtils.safeString(authAdUserSearchBase), !outputDefaults, String.valueOf(DEFAULT_AD_SEARCH_BASE));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAPS_GROUP_SEARCH_BASE_SECTION, "value",
                StringUtils.safeString(authAdGroupSearchBase), !outputDefaults, String.valueOf(DEFAULT_AD_SEARCH_BASE));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAPS_NESTED_GROUPS_SECTION, "value",
                String.valueOf(authAdNestedGroups), !outputDefaults, String.valueOf(DEFAULT_AD_NESTED_GROUPS));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAPS_NESTED_GROUPS_TIMEOUT_SECTION, "value",
                String.valueOf(authAdNestedGroupsTimeout), !outputDefaults,
                String.valueOf(DEFAULT_AD_NESTED_GROUPS_TIMEOUT));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAPS_NESTED_GROUPS_MATCHING_CHAIN_RULE_SECTION,
                "value",
                String.valueOf(authADNestedGroupsMatchingChainRule), !outputDefaults,
                String.valueOf(DEFAULT_AD_NESTED_GROUPS_MATCHING_CHAIN_RULE));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAPS_NESTED_GROUPS_MATCHING_CHAIN_RULE_USE_DN_SECTION,
                "value", String.valueOf(authADNestedGroupsMatchingChainRuleUseDn),
                !outputDefaults,
                String.valueOf(DEFAULT_AD_NESTED_GROUPS_MATCHING_CHAIN_RULE_USE_DN));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAP_CONNECTION_TIMEOUT_MILLIS,
                "value", String.valueOf(authAdLdapConnectionTimeoutMillis),
                !outputDefaults,
                String.valueOf(DEFAULT_AD_LDAP_CONNECTION_TIMEOUT_MILLIS));
        XmlConfigSetter.setAttributeValue(configElement, AD_LDAP_READ_TIMEOUT_MILLIS,
                "value", String.valueOf(authAdLdapReadTimeoutMillis),
                !outputDefaults,
                String.valueOf(DEFAULT_AD_LDAP_READ_TIMEOUT_MILLIS));
        // Written because setDefaultUserGroupId can change it; superAdminGroupId is not written
        // and has no setter.
        XmlConfigSetter.setAttributeValue(configElement, DEFAULT_USER_GROUP_ID_SECTION, "value",
                defaultUserGroupId.toString(),
                !outputDefaults, DEFAULT_DEFAULT_USER_GROUP_ID.toString());
        // Converted with the same helper load uses for its default, so the empty default array
        // compares equal to its string form.
        XmlConfigSetter.setAttributeValue(configElement, AD_DOMAIN_SERVERS_SECTION, "value",
                AuthenticationConfig.getServersToString(adDomainServers), !outputDefaults,
                AuthenticationConfig.getServersToString(DEFAULT_AD_DOMAIN_SERVERS));
        XmlConfigSetter.setAttributeValue(configElement, AD_DOMAIN_SERVER_CACHE_SECTION, "value",
                String.valueOf(adDomainServerCache), !outputDefaults,
                String.valueOf(DEFAULT_AD_DOMAIN_SERVER_CACHE));
        XmlConfigSetter.setAttributeValue(configElement, AD_DOMAIN_SERVER_CACHE_THRESHOLD, "value",
                String.valueOf(adDomainServerCacheThreshold), !outputDefaults,
                String.valueOf(DEFAULT_AD_DOMAIN_SERVER_CACHE_THRESHOLD));
        // The default here is the static field's current value, not a final constant.
        XmlConfigSetter.setAttributeValue(configElement, VERIFY_SSL_CERTIFICATE, "value",
                String.valueOf(verifySslCertificate), !outputDefaults, String.valueOf(DEFAULT_VERIFY_SSL_CERTIFICATE));
        return configElement;
    }

    @Override
    public ADAuthenticationConfig clone() {
        // Every field is assigned by hand, including enabled and authMethod from the base class. A
        // field added to this class has to be added here as well as to load and
        // generateVisibleRoot.
        ADAuthenticationConfig clone = new ADAuthenticationConfig();

        clone.enabled = enabled;
        clone.authAdDomain = authAdDomain;
        clone.authAdPort = authAdPort;
        clone.authAdEncryptedPassword = authAdEncryptedPassword;
        clone.authAdProtocols = authAdProtocols;
        clone.authAdUsername = authAdUsername;
        clone.authMethod = authMethod;
        clone.authAdSearchBase = authAdSearchBase;
        clone.authAdUserSearchBase = authAdUserSearchBase;
        clone.authAdGroupSearchBase = authAdGroupSearchBase;
        clone.authAdNestedGroups = authAdNestedGroups;
        clone.authAdNestedGroupsTimeout = authAdNestedGroupsTimeout;
        // Strings, UUIDs and the server array are shared by reference between the two instances,
        // not copied.
        clone.superAdminGroupId = superAdminGroupId;
        clone.defaultUserGroupId = defaultUserGroupId;
        clone.adDomainServers = adDomainServers;
        clone.adDomainServerCache = adDomainServerCache;
        clone.adDomainServerCacheThreshold = adDomainServerCacheThreshold;
        clone.verifySslCertificate = verifySslCertificate;
        clone.authADNestedGroupsMatchingChainRule = authADNestedGroupsMatchingChainRule;
        clone.authADNestedGroupsMatchingChainRuleUseDn = authADNestedGroupsMatchingChainRuleUseDn;
        clone.authAdLdapConnectionTimeoutMillis = authAdLdapConnectionTimeoutMillis;
        clone.authAdLdapReadTimeoutMillis = authAdLdapReadTimeoutMillis;

        return clone;
    }
}
