/*
 * Holds the API server's settings in mutable fields that start at the class's DEFAULT_ constants,
 * covering ports, session timeouts and keys, ingestion sizing, query switches and priority, SSL
 * and bind options, DNS cache values and temp cleanup. loadElement overwrites the fields from
 * child entries of a configuration element. generateVisibleRoot writes every field back out as a
 * new api-server element, paired with its default. Both use the same key constants, so a new
 * setting must be added to both for it to be read and written. The copy constructor, the setters
 * and the generate methods change the same fields.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.SecurityUtil;

import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Element;

/**
 * The logger used in getQueryPriority is not declared here, so it comes from
 * SimpleWriteableSectionHandler, as does mergeFirstChild used by merge.
 */
public class ApiServerConfig extends SimpleWriteableSectionHandler {
    public static final int ENCRYPTION_KEY_SIZE = 32;

    private static final String ATT_VALUE = "value";

    public static final String CONFIG_SECTION = "api-server";

    public static final String CONFIG_SERVER_PORT = "port";
    public static final int DEFAULT_SERVER_PORT = 9000;

    public static final String CONFIG_SERVER_SECURE_PORT = "ssl-port";
    public static final int DEFAULT_SERVER_SECURE_PORT = 9543;

    public static final String CONFIG_SESSION_TIMEOUT = "session-timeout";
    /**
     * TimeUnit turns 30 minutes into 1800, so this default and the field it seeds count seconds.
     */
    public static final long DEFAULT_SESSION_TIMEOUT = TimeUnit.MINUTES.toSeconds(30);

    public static final String CONFIG_MAX_SESSION_TIMEOUT = "max-session-timeout";
    public static final long DEFAULT_MAX_SESSION_TIMEOUT = 0L;

    public static final String DISTRIBUTED_BUNDLE_ALL_FINISHED_TIMEOUT = "distributed-bundle-all-finished-timeout";
    /**
     * 20 minutes converted to seconds, giving 1200.
     */
    public static final long DEFAULT_DISTRIBUTED_BUNDLE_ALL_FINISHED_TIMEOUT = TimeUnit.MINUTES.toSeconds(20);

    public static final String CONFIG_SESSION_ENCRYPTION_KEY = "session-encryption-key";
    public static final String CONFIG_SESSION_HMAC_KEY = "session-hmac-key";

    public static final String DNS_CACHE_ENTRIES_SECTION = "dns-cache-entries";
    public static final String DNS_CACHE_EXPIRE_SECTION = "dns-cache-expire";

    public static final String API_RESOLVE_SOURCE_SECTION = "api-resolve-source";

    private static final String INGESTION_QUEUE_SIZE = "ingestion-queue-size";
    public static final int DEFAULT_INGESTION_QUEUE_SIZE = 300;

    private static final String INGESTION_THREADS = "ingestion-threads";
    public static final int DEFAULT_INGESTION_THREADS = -1;

    private static final String QUERY_ENABLED = "query-enabled";
    public static final boolean DEFAULT_QUERY_ENABLED = true;

    private static final String REGEX_QUERY_ENABLED = "regex-query-enabled";
    public static final boolean DEFAULT_REGEX_QUERY_ENABLED = false;

    public static final String CLEANUP_TMP_ENABLED_KEY = "cleanup-tmp-enabled";
    public static final boolean DEFAULT_CLEANUP_TMP_ENABLED = true;
    public static final String CLEANUP_TMP_EXPIRE_KEY = "cleanup-tmp-expire";
    /**
     * The casts are exact: one day is 86400 seconds and one hour (next default) is 3600, far below
     * Integer.MAX_VALUE.
     */
    public static final int DEFAULT_CLEANUP_TMP_EXPIRE = (int) TimeUnit.DAYS.toSeconds(1);
    public static final String CLEANUP_TMP_INTERVAL_KEY = "cleanup-tmp-interval";
    public static final int DEFAULT_CLEANUP_TMP_INTERVAL = (int) TimeUnit.HOURS.toSeconds(1);

    /**
     * Named query priorities, each with an int rank; HIGH has the largest rank and LOW the
     * smallest. The setting itself is stored as a name string and turned into a constant only by
     * getQueryPriority.
     */
    public enum APIQueryPriority {
        HIGH(1),
        INTERACTIVE(0),
        STANDARD(-1),
        LOW(-11);

        private final int priority;

        private APIQueryPriority(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return this.priority;
        }
    }

    private static final String QUERY_PRIORITY = "query-priority";
    /**
     * Also the fallback getQueryPriority returns when the stored name matches no constant.
     */
    public static final APIQueryPriority DEFAULT_QUERY_PRIORITY = APIQueryPriority.STANDARD;

    public static final String CONFIG_TRUST_CLIENT_TIMESTAMP = "trust-client-timestamp";
    public static final boolean DEFAULT_TRUST_CLIENT_TIMESTAMP = true;

    public static final String CONFIG_MAX_TOLERATED_DRIFT = "max-tolerated-client-time-drift";
    /**
     * Read into maxToleratedDriftMillis, so 600000 is milliseconds, that is 10 minutes.
     */
    public static final long DEFAULT_MAX_TOLERATED_DRIFT = 600000;

    public static final String CONFIG_VERSION_API_AUTHENTICATED = "version-api-authenticated";
    public static final boolean DEFAULT_VERSION_API_AUTHENTICATED = false;

    public static final String CONFIG_SSL_ONLY = "ssl-only";
    public static final boolean DEFAULT_SSL_ONLY = false;
    public static final int DEFAULT_DNS_CACHE_ENTRIES = 2000;
    public static final int DEFAULT_DNS_CACHE_EXPIRE = 86_400;
    public static final boolean DEFAULT_API_RESOLVE_SOURCE = true;

    /**
     * Every field starts at its DEFAULT_ constant, so an instance that is never loaded or changed
     * reports the defaults.
     */
    private int serverPort = DEFAULT_SERVER_PORT;
    private int serverSecurePort = DEFAULT_SERVER_SECURE_PORT;
    private long sessionTimeout = DEFAULT_SESSION_TIMEOUT;
    private long maxSessionTimeout = DEFAULT_MAX_SESSION_TIMEOUT;
    private boolean regexQueryEnabled = DEFAULT_REGEX_QUERY_ENABLED;
    private long distributedBundleAllFinishedTimeout = DEFAULT_DISTRIBUTED_BUNDLE_ALL_FINISHED_TIMEOUT;
    /**
     * Both session keys hold Base64 text and stay empty until a setter, a generate method or
     * loadElement fills them.
     */
    private String sessionEncryptionKey = "";
    private String sessionHmacKey = "";
    private boolean apiResolveSource = DEFAULT_API_RESOLVE_SOURCE;
    private int dnsCacheEntries = DEFAULT_DNS_CACHE_ENTRIES;
    private int dnsCacheExpire = DEFAULT_DNS_CACHE_EXPIRE;
    private boolean trustClientTimestamp = DEFAULT_TRUST_CLIENT_TIMESTAMP;
    private long maxToleratedDriftMillis = DEFAULT_MAX_TOLERATED_DRIFT;
    private boolean sslOnly = DEFAULT_SSL_ONLY;
    private boolean versionApiAuthenticated = DEFAULT_VERSION_API_AUTHENTICATED;
    /**
     * Becomes true only through setSslOnly, which the copy constructor also calls; no shown code
     * sets it back to false.
     */
    private boolean sslOnlySet = false;
    private int ingestionQueueSize = DEFAULT_INGESTION_QUEUE_SIZE;
    private int ingestionThreads = DEFAULT_INGESTION_THREADS;
    private boolean queryEnabled = DEFAULT_QUERY_ENABLED;
    /**
     * Kept as a string rather than the enum, so any text, valid or not, can be stored;
     * getQueryPriority does the conversion.
     */
    private String queryPriority = DEFAULT_QUERY_PRIORITY.name();
    /**
     * A boxed Boolean: if null is stored here, getCleanupTmpEnabled throws NullPointerException
     * when it unboxes.
     */
    private Boolean cleanupTmpEnabled = DEFAULT_CLEANUP_TMP_ENABLED;
    private int cleanupTmpExpire = DEFAULT_CLEANUP_TMP_EXPIRE;
    private int cleanupTmpInterval = DEFAULT_CLEANUP_TMP_INTERVAL;
    /**
     * Leaves every setting at its field initializer; the session keys remain empty.
     */
    public ApiServerConfig() {
    }

    /**
     * Copies the settings from other one by one. sslOnly goes through setSslOnly, so the copy
     * always reports isSslOnlySet() as true, even when the source never had it set. The key
     * strings are the same String objects as in other.
     */
    public ApiServerConfig(ApiServerConfig other) {
        this.serverPort = other.serverPort;
        this.serverSecurePort = other.serverSecurePort;
        this.sessionTimeout = other.sessionTimeout;
        this.maxSessionTimeout = other.maxSessionTimeout;
        this.distributedBundleAllFinishedTimeout = other.distributedBundleAllFinishedTimeout;
        this.sessionHmacKey = other.sessionHmacKey;
        this.sessionEncryptionKey = other.sessionEncryptionKey;
        this.trustClientTimestamp = other.trustClientTimestamp;
        this.maxToleratedDriftMillis = other.maxToleratedDriftMillis;
        this.ingestionQueueSize = other.ingestionQueueSize;
        this.ingestionThreads = other.ingestionThreads;
        this.queryEnabled = other.queryEnabled;
        this.regexQueryEnabled = other.regexQueryEnabled;
        this.queryPriority = other.queryPriority;
        this.setSslOnly(other.sslOnly);
        this.versionApiAuthenticated = other.versionApiAuthenticated;
        this.bindAllInterfaces = other.bindAllInterfaces;
        this.bindAddress = other.bindAddress;
        this.dnsCacheEntries = other.dnsCacheEntries;
        this.dnsCacheExpire = other.dnsCacheExpire;
        this.apiResolveSource = other.apiResolveSource;
        this.cleanupTmpEnabled = other.cleanupTmpEnabled;
        this.cleanupTmpExpire = other.cleanupTmpExpire;
        this.cleanupTmpInterval = other.getCleanupTmpInterval();
    }

    public int getServerPort() {
        return this.serverPort;
    }

    public void setServerPort(int port) {
        this.serverPort = port;
    }

    public int getServerSecurePort() {
        return this.serverSecurePort;
    }

    public void setServerSecurePort(int port) {
        this.serverSecurePort = port;
    }

    public long getSessionTimeout() {
        return this.sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public long getMaxSessionTimeout() {
        return this.maxSessionTimeout;
    }

    public void setMaxSessionTimeout(long maxSessionTimeout) {
        this.maxSessionTimeout = maxSessionTimeout;
    }

    public long getDistributedBundleAllFinishedTimeout() {
        return this.distributedBundleAllFinishedTimeout;
    }

    public void setDistributedBundleAllFinishedTimeout(long distributedBundleAllFinishedTimeout) {
        this.distributedBundleAllFinishedTimeout = distributedBundleAllFinishedTimeout;
    }

    public String getSessionHmacKey() {
        return this.sessionHmacKey;
    }

    /**
     * Decodes the stored Base64 text with Commons Codec on every call, returning a new array each
     * time; the stored string is left as it is.
     */
    public byte[] getSessionHmacKeyBytes() {
        return Base64.decodeBase64(this.sessionHmacKey);
    }

    public void setSessionHmacKey(String encryptionKey) {
        this.sessionHmacKey = encryptionKey;
    }

    /**
     * Overwrites whatever HMAC key was stored with new random Base64 text, so later calls to
     * getSessionHmacKeyBytes return the new bytes.
     */
    public void generateSessionHmacKey() { this.sessionHmacKey = SecurityUtil.generateRandomBase64(ENCRYPTION_KEY_SIZE); }

    public String getSessionEncryptionKey() {
        return this.sessionEncryptionKey;
    }

    /**
     * Decodes on every call, exactly like getSessionHmacKeyBytes but for the encryption key.
     */
    public byte[] getSessionEncryptionKeyBytes() {
        return Base64.decodeBase64(this.sessionEncryptionKey);
    }

    public void setSessionEncryptionKey(String encryptionKey) {
        this.sessionEncryptionKey = encryptionKey;
    }

    /**
     * Same as generateSessionHmacKey, but it replaces the encryption key.
     */
    public void generateSessionEncryptionKey() { this.sessionEncryptionKey = SecurityUtil.generateRandomBase64(ENCRYPTION_KEY_SIZE); }

    public boolean getTrustClientTimestamp() {
        return this.trustClientTimestamp;
    }

    public void setTrustClientTimestamp(boolean t) {
        this.trustClientTimestamp = t;
    }

    /**
     * Returns milliseconds, the unit of maxToleratedDriftMillis.
     */
    public long getMaxToleratedClientTimestampDrift() {
        return this.maxToleratedDriftMillis;
    }

    public void setMaxToleratedClientTimestampDrift(long t) {
        this.maxToleratedDriftMillis = t;
    }

    public int getIngestionQueueSize() {
        return this.ingestionQueueSize;
    }

    public void setIngestionQueueSize(int size) {
        this.ingestionQueueSize = size;
    }

    public int getIngestionThreads() {
        return this.ingestionThreads;
    }

    public void setIngestionThreads(int size) {
        this.ingestionThreads = size;
    }

    public void setQueryEnabled(boolean queryEnabled) {
        this.queryEnabled = queryEnabled;
    }

    public boolean isQueryEnabled() {
        return this.queryEnabled;
    }

    public void setRegexQueryEnabled(boolean regexQueryEnabled) { this.regexQueryEnabled = regexQueryEnabled; }

    public boolean isRegexQueryEnabled() { return this.regexQueryEnabled; }

    /**
     * Upper-cases before storing, so "low" becomes "LOW" and matches APIQueryPriority.LOW in
     * getQueryPriority. A null argument throws NullPointerException from toUpperCase.
     */
    public void setQueryPriority(String queryPriority) { this.queryPriority = queryPriority.toUpperCase(); }

    /**
     * Converts the stored name with Enum.valueOf, which is case-sensitive. For example, after
     * setQueryPriority("interactive") the name is "INTERACTIVE" and INTERACTIVE is returned. A
     * name that matches no constant makes valueOf throw IllegalArgumentException; a warning is
     * then logged and STANDARD is returned. The stored string itself stays unchanged, so the
     * warning repeats on every later call.
     */
    public APIQueryPriority getQueryPriority() {
        try {
            return APIQueryPriority.valueOf(this.queryPriority);
        } catch(IllegalArgumentException e) {
            ApiServerConfig.this.logger.warn("Ignoring invalid query priority: " + queryPriority);
            return ApiServerConfig.DEFAULT_QUERY_PRIORITY;
        }
    }

    public boolean getSslOnly() { return this.sslOnly; }
    /**
     * Sets the flag along with the value, so isSslOnlySet tells an explicit choice, even false,
     * apart from the untouched default.
     */
    public void setSslOnly(boolean t) { this.sslOnly = t; this.sslOnlySet = true; }
    public boolean isSslOnlySet() { return this.sslOnlySet; }
    public boolean isVersionApiAuthenticated() { return this.versionApiAuthenticated; }

    public static final String CONFIG_BIND_ALL_INTERFACES = "bind-all-interfaces";
    public static final boolean DEFAULT_BIND_ALL_INTERFACES = true;
    private boolean bindAllInterfaces = DEFAULT_BIND_ALL_INTERFACES;
    public boolean shouldBindAllInterfaces() {
        return bindAllInterfaces;
    }
    public void setBindAllInterfaces(boolean bindAllInterfaces) {
        this.bindAllInterfaces = bindAllInterfaces;
    }

    public static final String CONFIG_BIND_ADDRESS = "bind-address";
    public static final String DEFAULT_BIND_ADDRESS = NetUtils.LOCALHOST;
    private String bindAddress = DEFAULT_BIND_ADDRESS;
    public String getBindAddress() {
        return bindAddress;
    }
    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public boolean getApiResolveSource() {return this.apiResolveSource;}

    public int getDnsCacheEntries() {return this.dnsCacheEntries;}

    public int getDnsCacheExpire() {return this.dnsCacheExpire;}

    public void setApiResolveSource(boolean resolve) { this.apiResolveSource = resolve; }

    public void setDnsCacheEntries(int entries) { this.dnsCacheEntries = entries; }

    public void setDnsCacheExpire(int expiration) { this.dnsCacheExpire = expiration; }

    public boolean getCleanupTmpEnabled() { return cleanupTmpEnabled; }

    public int getCleanupTmpExpire() { return cleanupTmpExpire; }

    public int getCleanupTmpInterval() { return cleanupTmpInterval; }

    public void setCleanupTmpEnabled(Boolean cleanupTmpEnabled) { this.cleanupTmpEnabled = cleanupTmpEnabled; }

    /**
     * Unboxes its Integer on assignment, as setCleanupTmpInterval does, so null throws
     * NullPointerException at once.
     */
    public void setCleanupTmpExpire(Integer cleanupTmpExpire) { this.cleanupTmpExpire = cleanupTmpExpire; }

    public void setCleanupTmpInterval(Integer cleanupTmpInterval) { this.cleanupTmpInterval = cleanupTmpInterval; }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * Hands the whole element to the superclass's mergeFirstChild; this method does not read the
     * element itself.
     */
    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

    /**
     * Returns the same field as isRegexQueryEnabled.
     */
    public boolean getRegexQueryEnabled() { return this.regexQueryEnabled; }

    /**
     * Reads each setting from the entry named by its key constant, using the value attribute. Each
     * reader gets the field's present value as its last argument, so constructor defaults, setter
     * calls or an earlier load supply that argument. The key entries pass getSessionEncryptionKey
     * and getSessionHmacKey, which return the same fields as the other lines read directly.
     */
    @Override
    protected void loadElement(Element element) throws InvalidConfigException {
        serverPort = XmlConfigReader.readIntAttribute(element, CONFIG_SERVER_PORT, ATT_VALUE, serverPort);
        serverSecurePort = XmlConfigReader.readIntAttribute(element, CONFIG_SERVER_SECURE_PORT, ATT_VALUE, serverSecurePort);
        sessionTimeout = XmlConfigReader.readLongAttribute(element, CONFIG_SESSION_TIMEOUT, ATT_VALUE, sessionTimeout);
        distributedBundleAllFinishedTimeout = XmlConfigReader.readLongAttribute(element, DISTRIBUTED_BUNDLE_ALL_FINISHED_TIMEOUT, ATT_VALUE, distributedBundleAllFinishedTimeout);
        sessionEncryptionKey = XmlConfigReader.readStringAttribute(element, CONFIG_SESSION_ENCRYPTION_KEY, ATT_VALUE, getSessionEncryptionKey());
        sessionHmacKey = XmlConfigReader.readStringAttribute(element, CONFIG_SESSION_HMAC_KEY, ATT_VALUE, getSessionHmacKey());
        trustClientTimestamp = XmlConfigReader.readBooleanAttribute(element, CONFIG_TRUST_CLIENT_TIMESTAMP, ATT_VALUE, trustClientTimestamp);
        maxToleratedDriftMillis = XmlConfigReader.readLongAttribute(element, CONFIG_MAX_TOLERATED_DRIFT, ATT_VALUE, maxToleratedDriftMillis);
        ingestionQueueSize = XmlConfigReader.readIntAttribute(element, INGESTION_QUEUE_SIZE, ATT_VALUE, ingestionQueueSize);
        ingestionThreads = XmlConfigReader.readIntAttribute(element, INGESTION_THREADS, ATT_VALUE, ingestionThreads);
        queryEnabled = XmlConfigReader.readBooleanAttribute(element, QUERY_ENABLED, ATT_VALUE, queryEnabled);
        regexQueryEnabled = XmlConfigReader.readBooleanAttribute(element, REGEX_QUERY_ENABLED, ATT_VALUE, regexQueryEnabled);
        // Stored as read, without the upper-casing that setQueryPriority applies. A loaded "high"
        // therefore fails valueOf in getQueryPriority and is reported as STANDARD.
        queryPriority = XmlConfigReader.readStringAttribute(element, QUERY_PRIORITY, ATT_VALUE, queryPriority);
        // Assigned directly rather than through setSslOnly, so isSslOnlySet keeps whatever value
        // it had before.
        sslOnly = XmlConfigReader.readBooleanAttribute(element, CONFIG_SSL_ONLY, ATT_VALUE, sslOnly);
        versionApiAuthenticated = XmlConfigReader.readBooleanAttribute(element, CONFIG_VERSION_API_AUTHENTICATED, ATT_VALUE, versionApiAuthenticated);
        bindAllInterfaces = XmlConfigReader.readBooleanAttribute(element, CONFIG_BIND_ALL_INTERFACES, ATT_VALUE, bindAllInterfaces);
        bindAddress = XmlConfigReader.readStringAttribute(element, CONFIG_BIND_ADDRESS, ATT_VALUE, bindAddress);
        maxSessionTimeout = XmlConfigReader.readLongAttribute(element, CONFIG_MAX_SESSION_TIMEOUT, ATT_VALUE, maxSessionTimeout);
        apiResolveSource = XmlConfigReader.readBooleanAttribute(element, API_RESOLVE_SOURCE_SECTION, ATT_VALUE, apiResolveSource);
        dnsCacheEntries = XmlConfigReader.readIntAttribute(element, DNS_CACHE_ENTRIES_SECTION, ATT_VALUE, dnsCacheEntries);
        dnsCacheExpire = XmlConfigReader.readIntAttribute(element, DNS_CACHE_EXPIRE_SECTION, ATT_VALUE, dnsCacheExpire);
        cleanupTmpEnabled = XmlConfigReader.readBooleanAttribute(element, CLEANUP_TMP_ENABLED_KEY, ATT_VALUE, cleanupTmpEnabled);
        cleanupTmpExpire = XmlConfigReader.readIntAttribute(element, CLEANUP_TMP_EXPIRE_KEY, ATT_VALUE, cleanupTmpExpire);
        cleanupTmpInterval = XmlConfigReader.readIntAttribute(element, CLEANUP_TMP_INTERVAL_KEY, ATT_VALUE, cleanupTmpInterval);
    }

    /**
     * Builds a new api-server element from the current fields without changing the instance. Each
     * call to XmlConfigSetter passes the current value as a string, the flag !outputDefaults and
     * the matching default as a string. It uses the same key constants and value attribute as
     * loadElement. Numbers and booleans are rendered with String.valueOf, so a sessionTimeout of
     * 1800 becomes "1800".
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_SERVER_PORT, ATT_VALUE, String.valueOf(serverPort), !outputDefaults, String.valueOf(DEFAULT_SERVER_PORT));
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_SERVER_SECURE_PORT, ATT_VALUE, String.valueOf(serverSecurePort), !outputDefaults, String.valueOf(DEFAULT_SERVER_SECURE_PORT));
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_SESSION_TIMEOUT, ATT_VALUE, String.valueOf(sessionTimeout), !outputDefaults, String.valueOf(DEFAULT_SESSION_TIMEOUT));
        XmlConfigSetter.setAttributeValue(configElement, DISTRIBUTED_BUNDLE_ALL_FINISHED_TIMEOUT, ATT_VALUE, String.valueOf(distributedBundleAllFinishedTimeout), !outputDefaults, String.valueOf(DEFAULT_DISTRIBUTED_BUNDLE_ALL_FINISHED_TIMEOUT));
        // The defaults given for both session keys come from helpers that draw new random text on
        // every call, so they differ from one call of this method to the next.
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_SESSION_ENCRYPTION_KEY, ATT_VALUE, String.valueOf(sessionEncryptionKey), !outputDefaults, getDefaultSessionEncryptionKey());
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_SESSION_HMAC_KEY, ATT_VALUE, String.valueOf(sessionHmacKey), !outputDefaults, getDefaultSessionHmacKey());
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_TRUST_CLIENT_TIMESTAMP, ATT_VALUE, String.valueOf(trustClientTimestamp), !outputDefaults, String.valueOf(DEFAULT_TRUST_CLIENT_TIMESTAMP));
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_MAX_TOLERATED_DRIFT, ATT_VALUE, String.valueOf(maxToleratedDriftMillis), !outputDefaults, String.valueOf(DEFAULT_MAX_TOLERATED_DRIFT));
        XmlConfigSetter.setAttributeValue(configElement, INGESTION_QUEUE_SIZE, ATT_VALUE, String.valueOf(ingestionQueueSize), !outputDefaults, String.valueOf(DEFAULT_INGESTION_QUEUE_SIZE));
        XmlConfigSetter.setAttributeValue(configElement, INGESTION_THREADS, ATT_VALUE, String.valueOf(ingestionThreads), !outputDefaults, String.valueOf(DEFAULT_INGESTION_THREADS));
        XmlConfigSetter.setAttributeValue(configElement, QUERY_ENABLED, ATT_VALUE, String.valueOf(queryEnabled), !outputDefaults, String.valueOf(DEFAULT_QUERY_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, REGEX_QUERY_ENABLED, ATT_VALUE, String.valueOf(regexQueryEnabled), !outputDefaults, String.valueOf(DEFAULT_REGEX_QUERY_ENABLED));
        // Writes getQueryPriority().name() rather than the raw string, so an unmatched stored name
        // comes out as "STANDARD" and logs a warning each time. The default string is also
        // "STANDARD", because String.valueOf on an enum constant without a toString override gives
        // its name.
        XmlConfigSetter.setAttributeValue(configElement, QUERY_PRIORITY, ATT_VALUE, getQueryPriority().name(), !outputDefaults, String.valueOf(DEFAULT_QUERY_PRIORITY));
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_SSL_ONLY, ATT_VALUE, String.valueOf(sslOnly), !outputDefaults, String.valueOf(DEFAULT_SSL_ONLY));
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_VERSION_API_AUTHENTICATED, ATT_VALUE, String.valueOf(versionApiAuthenticated), !outputDefaults, String.valueOf(DEFAULT_VERSION_API_AUTHENTICATED));
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_BIND_ALL_INTERFACES, ATT_VALUE, String.valueOf(bindAllInterfaces), !outputDefaults, String.valueOf(DEFAULT_BIND_ALL_INTERFACES));
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_BIND_ADDRESS, ATT_VALUE, String.valueOf(bindAddress), !outputDefaults, String.valueOf(DEFAULT_BIND_ADDRESS));
        XmlConfigSetter.setAttributeValue(configElement, CONFIG_MAX_SESSION_TIMEOUT, ATT_VALUE, String.valueOf(maxSessionTimeout), !outputDefaults, String.valueOf(DEFAULT_MAX_SESSION_TIMEOUT));
        XmlConfigSetter.setAttributeValue(configElement, API_RESOLVE_SOURCE_SECTION, ATT_VALUE, String.valueOf(apiResolveSource), !outputDefaults, String.valueOf(DEFAULT_API_RESOLVE_SOURCE));
        XmlConfigSetter.setAttributeValue(configElement, DNS_CACHE_ENTRIES_SECTION, ATT_VALUE, String.valueOf(dnsCacheEntries), !outputDefaults, String.valueOf(DEFAULT_DNS_CACHE_ENTRIES));
        XmlConfigSetter.setAttributeValue(configElement, DNS_CACHE_EXPIRE_SECTION, ATT_VALUE, String.valueOf(dnsCacheExpire), !outputDefaults, String.valueOf(DEFAULT_DNS_CACHE_EXPIRE));
        // cleanupTmpEnabled is a Boolean, so String.valueOf takes the Object overload and yields
        // "null" for a null field instead of throwing.
        XmlConfigSetter.setAttributeValue(configElement, CLEANUP_TMP_ENABLED_KEY, ATT_VALUE, String.valueOf(cleanupTmpEnabled), !outputDefaults, String.valueOf(DEFAULT_CLEANUP_TMP_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, CLEANUP_TMP_EXPIRE_KEY, ATT_VALUE, String.valueOf(cleanupTmpExpire), !outputDefaults, String.valueOf(DEFAULT_CLEANUP_TMP_EXPIRE));
        XmlConfigSetter.setAttributeValue(configElement, CLEANUP_TMP_INTERVAL_KEY, ATT_VALUE, String.valueOf(cleanupTmpInterval), !outputDefaults, String.valueOf(DEFAULT_CLEANUP_TMP_INTERVAL));
        return configElement;
    }

    /**
     * Returns new random Base64 text on every call rather than a fixed value; generateVisibleRoot
     * is its only caller.
     */
    private String getDefaultSessionHmacKey() {
        return SecurityUtil.generateRandomBase64(ENCRYPTION_KEY_SIZE);
    }

    private String getDefaultSessionEncryptionKey() {
        return SecurityUtil.generateRandomBase64(ENCRYPTION_KEY_SIZE);
    }
}
