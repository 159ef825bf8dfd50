/*
 * Holds the settings used to reach NSX and converts them to and from an XML section named nsx. The
 * settings are host, user, password, certificate checking, principal identity, worker count and
 * disk cache size, plus a map of log provider definitions keyed by provider id. loadElement reads
 * the provider children through createLogProvider, then the scalar child elements, each kept in a
 * child element's value attribute. generateVisibleRoot writes the same layout back, adding one
 * provider child per map entry through setConfigElementFields. The password is only ever held in
 * encrypted form: setPassword encrypts, decryptedPassword decrypts, and XML load and save carry
 * the encrypted text unchanged.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class NSXConfig extends SimpleWriteableSectionHandler
{
    private static final Logger logger = CustomLogger.getLogger(NSXConfig.class);

    public static final String CONFIG_SECTION = "nsx";
    private static final String ATT_VALUE = "value";

    private static final String HOSTNAME_TAG = "hostname";
    private static final String USERNAME_TAG = "username";
    private static final String PASSWORD_TAG = "password";
    private static final String VERIFY_SSL_CERTIFICATE_TAG = "verifySslCertificate";
    private static final String PRINCIPAL_IDENTITY_NAME_TAG = "principal-identity-name";
    private static final String PRINCIPAL_IDENTITY_NODE_TAG = "principal-identity-node";
    private static final String PRINCIPAL_IDENTITY_ROLE_TAG = "principal-identity-role";
    private static final String TIMEOUT_SECONDS_TAG = "timeout-seconds";
    private static final String DISK_CACHE_SIZE_TAG = "diskCacheSize";
    private static final String WORKER_NUMBER_TAG = "workerNumber";

    private static final String PROVIDER_TAG = "provider";

    private static final String NAME_TAG = "name";
    private static final String USERNAME_PATTERN_TAG = "username-pattern";
    private static final String IP_ADDRESS_PATTERN_TAG = "ip-address-pattern";
    private static final String DOMAIN_PATTERN_TAG = "domain-pattern";
    private static final String EVENT_TYPE_PATTERN_TAG = "event-type-pattern";
    private static final String SOURCES_TAG = "sources";
    private static final String TYPE_TAG = "type";

    public static final String DEFAULT_HOSTNAME = "";
    public static final String DEFAULT_USERNAME = "";
    public static final String DEFAULT_PASSWORD = "";
    public static final boolean DEFAULT_VERIFY_SSL_CERTIFICATE = true;
    public static final String DEFAULT_PRINCIPAL_IDENTITY_NAME = "log-insight";
    public static final String DEFAULT_PRINCIPAL_IDENTITY_NODE = "node-log-insight";
    public static final String DEFAULT_PRINCIPAL_IDENTITY_ROLE = "enterprise_admin";
    /**
     * 1024 * 1024 * 10 = 10,485,760.
     */
    public static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10;
    public static final int DEFAULT_WORKER_NUMBER = 3;

    private String hostname = DEFAULT_HOSTNAME;
    private String username = DEFAULT_USERNAME;
    /**
     * Holds the encrypted form of the password, not the plain text; the XML section and
     * setEncryptedPassword both supply text that is already encrypted.
     */
    private String password_encrypted = DEFAULT_PASSWORD;
    private boolean verifySslCertificate = DEFAULT_VERIFY_SSL_CERTIFICATE;
    private String principalIdentityName = DEFAULT_PRINCIPAL_IDENTITY_NAME;
    private String principalIdentityNode = DEFAULT_PRINCIPAL_IDENTITY_NODE;
    private String principalIdentityRole = DEFAULT_PRINCIPAL_IDENTITY_ROLE;
    private int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
    private int numWorkers = DEFAULT_WORKER_NUMBER;
    /**
     * Keyed by LogProviderConfig.getId(). Being a HashMap, its iteration order is unspecified, and
     * that order decides the order in which provider children are written.
     */
    private Map<String, LogProviderConfig> logProviderConfigs = new HashMap<>();

    /**
     * Goes through the setters so the password is encrypted at construction; an encryption failure
     * surfaces here as IllegalArgumentException.
     */
    public NSXConfig(String hostname, String username, String password)
    {
        setHostname(hostname);
        setUsername(username);
        setPassword(password);
    }

    public NSXConfig()
    {
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname;
    }

    public void setPassword(String password)
    {
        try {
            // The encrypted result passes through safeString before it is stored, so the field
            // holds whatever safeString returns for the encryptor's output.
            this.password_encrypted = StringUtils.safeString(SecurityUtil.encryptAES(password));
        } catch (Exception e) {
            logger.error("Encryption failed for provided input parameter. ", e);
            // The new exception wraps the caught exception's cause, not the exception itself, so a
            // failure with no cause is rethrown with no cause attached.
            throw new IllegalArgumentException(e.getCause());
        }
    }

    /**
     * Stores the value as given, without encrypting it; it is meant for text already produced by
     * encryption, such as a value read back from stored config.
     */
    public void setEncryptedPassword(String encryptedPassword)
    {
        this.password_encrypted = encryptedPassword;
    }

    /**
     * True when the stored encrypted text is non-empty; it does not check that the text decrypts.
     */
    public boolean getPasswordIsSet()
    {
        return StringUtils.notEmpty(password_encrypted);
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * Returns the map's values view, so providers added or removed later show through in it.
     */
    public Collection<LogProviderConfig> getLogProviderConfigs()
    {
        return logProviderConfigs.values();
    }

    @Override protected void loadElement(Element element) throws InvalidConfigException
    {
        // Providers are loaded before the scalar fields through the private addProvider with
        // failIfExists false. A later provider with the same id therefore replaces an earlier one.
        // The map is not cleared first, so providers from an earlier load stay unless replaced.
        List<Element> providers = element.getChildren(PROVIDER_TAG);
        for (Element provider : providers) {
            LogProviderConfig logProviderConfig = createLogProvider(provider);
            addProvider(logProviderConfig, false);
        }
        // Each read falls back to the field's current value, so a missing child element leaves
        // that setting as it was, whether default or previously set.
        hostname = XmlConfigReader.readStringAttribute(element, HOSTNAME_TAG, ATT_VALUE, hostname);
        username = XmlConfigReader.readStringAttribute(element, USERNAME_TAG, ATT_VALUE, username);
        // Taken as stored text; no decryption happens on load.
        password_encrypted = XmlConfigReader.readStringAttribute(element, PASSWORD_TAG, ATT_VALUE, password_encrypted);
        verifySslCertificate = XmlConfigReader.readBooleanAttribute(element, VERIFY_SSL_CERTIFICATE_TAG, ATT_VALUE, verifySslCertificate);
        principalIdentityName = XmlConfigReader.readStringAttribute(element, PRINCIPAL_IDENTITY_NAME_TAG, ATT_VALUE, principalIdentityName);
        principalIdentityNode = XmlConfigReader.readStringAttribute(element, PRINCIPAL_IDENTITY_NODE_TAG, ATT_VALUE, principalIdentityNode);
        principalIdentityRole = XmlConfigReader.readStringAttribute(element, PRINCIPAL_IDENTITY_ROLE_TAG, ATT_VALUE, principalIdentityRole);
        numWorkers = XmlConfigReader.readIntAttribute(element, WORKER_NUMBER_TAG, ATT_VALUE, numWorkers);
        diskCacheSize = XmlConfigReader.readIntAttribute(element, DISK_CACHE_SIZE_TAG, ATT_VALUE, diskCacheSize);
    }

    public LogProviderConfig createLogProvider(Element element)
    {
        LogProviderConfig.Builder builder = new LogProviderConfig.Builder();
        // Every provider attribute defaults to the empty string when its child element is missing.
        String name = XmlConfigReader.readStringAttribute(element, NAME_TAG, ATT_VALUE, "");
        builder.setName(name);
        String type = XmlConfigReader.readStringAttribute(element, TYPE_TAG, ATT_VALUE, "");
        // valueOf needs the exact constant name. The empty default or any unknown name throws
        // IllegalArgumentException, which propagates out of createLogProvider and loadElement.
        builder.setType(LogProviderTypeEnum.valueOf(type));
        String usernamePattern = XmlConfigReader.readStringAttribute(element, USERNAME_PATTERN_TAG, ATT_VALUE, "");
        builder.setUsernamePattern(usernamePattern);
        String ipAddressPattern = XmlConfigReader.readStringAttribute(element, IP_ADDRESS_PATTERN_TAG, ATT_VALUE, "");
        builder.setIpAddressPattern(ipAddressPattern);
        String domainPattern = XmlConfigReader.readStringAttribute(element, DOMAIN_PATTERN_TAG, ATT_VALUE, "");
        builder.setDomainPattern(domainPattern);
        String eventTypePattern = XmlConfigReader.readStringAttribute(element, EVENT_TYPE_PATTERN_TAG, ATT_VALUE, "");
        builder.setEventTypePattern(eventTypePattern);
        String sourceIPs = XmlConfigReader.readStringAttribute(element, SOURCES_TAG, ATT_VALUE, "");
        builder.setSourceIPs(sourceIPs);
        return builder.build();
    }

    /**
     * Writes one provider's fields into the given element, passing !outputDefaults with a default
     * value. The default is the empty string for every field except sources, which passes null.
     */
    public void setConfigElementFields(boolean outputDefaults, Element configElement, LogProviderConfig logProviderConfig)
    {
        XmlConfigSetter.setAttributeValue(configElement, NAME_TAG, ATT_VALUE, logProviderConfig.getName(), !outputDefaults, "");
        XmlConfigSetter.setAttributeValue(configElement, TYPE_TAG, ATT_VALUE,
                String.valueOf(logProviderConfig.getType()), !outputDefaults, "");
        XmlConfigSetter.setAttributeValue(configElement, IP_ADDRESS_PATTERN_TAG, ATT_VALUE, logProviderConfig.getIpAddressPattern(), !outputDefaults, "");
        XmlConfigSetter.setAttributeValue(configElement, USERNAME_PATTERN_TAG, ATT_VALUE, logProviderConfig.getUsernamePattern(), !outputDefaults, "");
        XmlConfigSetter.setAttributeValue(configElement, DOMAIN_PATTERN_TAG, ATT_VALUE, logProviderConfig.getDomainPattern(), !outputDefaults, "");
        XmlConfigSetter.setAttributeValue(configElement, EVENT_TYPE_PATTERN_TAG, ATT_VALUE, logProviderConfig.getEventTypePattern(), !outputDefaults, "");
        XmlConfigSetter.setAttributeValue(configElement, SOURCES_TAG, ATT_VALUE, logProviderConfig.getSourceIPString(), !outputDefaults, null);
    }

    @Override public Element generateVisibleRoot(boolean outputDefaults)
    {
        Element configElement = new Element(CONFIG_SECTION);
        // hostname, username and the encrypted password go through safeString and are compared
        // against their empty-string defaults. The principal identity fields and the numbers below
        // are written as they are, with null as the default.
        XmlConfigSetter.setAttributeValue(configElement, HOSTNAME_TAG, ATT_VALUE, StringUtils.safeString(hostname), !outputDefaults,
                DEFAULT_HOSTNAME);
        XmlConfigSetter.setAttributeValue(configElement, USERNAME_TAG, ATT_VALUE, StringUtils.safeString(username), !outputDefaults,
                DEFAULT_USERNAME);
        XmlConfigSetter.setAttributeValue(configElement, PASSWORD_TAG, ATT_VALUE, StringUtils.safeString(password_encrypted), !outputDefaults,
                DEFAULT_PASSWORD);
        XmlConfigSetter.setAttributeValue(configElement, VERIFY_SSL_CERTIFICATE_TAG, ATT_VALUE, String.valueOf(verifySslCertificate), !outputDefaults,
                null);
        XmlConfigSetter.setAttributeValue(configElement, PRINCIPAL_IDENTITY_NAME_TAG, ATT_VALUE, principalIdentityName, !outputDefaults, null);
        XmlConfigSetter.setAttributeValue(configElement, PRINCIPAL_IDENTITY_NODE_TAG, ATT_VALUE, principalIdentityNode, !outputDefaults, null);
        XmlConfigSetter.setAttributeValue(configElement, PRINCIPAL_IDENTITY_ROLE_TAG, ATT_VALUE, principalIdentityRole, !outputDefaults, null);
        XmlConfigSetter.setAttributeValue(configElement, WORKER_NUMBER_TAG, ATT_VALUE, String.valueOf(numWorkers), !outputDefaults, null);
        XmlConfigSetter.setAttributeValue(configElement, DISK_CACHE_SIZE_TAG, ATT_VALUE, String.valueOf(diskCacheSize), !outputDefaults, null);
        // Provider children are appended after the scalar children, one per map entry.
        for (LogProviderConfig logProviderConfig : logProviderConfigs.values()) {
            generateProviderConfig(logProviderConfig, configElement, outputDefaults);
        }
        return configElement;
    }

    private void generateProviderConfig(LogProviderConfig logProviderConfig, Element configElement,
            boolean outputDefaults)
    {
        Element providerElement = new Element(PROVIDER_TAG);
        setConfigElementFields(outputDefaults, providerElement, logProviderConfig);
        configElement.addContent(providerElement);
    }

    /**
     * Returns false only when failIfExists is true and the id is already present. Otherwise it
     * puts the entry, replacing any existing one. Example: loading two providers with id "a" keeps
     * the second; calling the public addProvider with id "a" afterwards logs an error, returns
     * false and leaves that entry in place.
     */
    private boolean addProvider(LogProviderConfig logProviderConfig, boolean failIfExists)
    {
        if (logProviderConfigs.get(logProviderConfig.getId()) != null) {
            if (failIfExists) {
                logger.error("Provider with specified name already exists.");
                return false;
            }
        }
        logProviderConfigs.put(logProviderConfig.getId(), logProviderConfig);
        return true;
    }

    /**
     * Rejects a duplicate id by returning false rather than replacing the existing provider.
     */
    public boolean addProvider(LogProviderConfig logProviderConfig) throws InvalidConfigException
    {
        return addProvider(logProviderConfig, true);
    }

    public String getHostname()
    {
        return hostname;
    }

    /**
     * Decrypts on every call. Any failure is logged and turned into an empty string, so a caller
     * cannot tell a failed decryption from an empty password.
     */
    public String decryptedPassword()
    {
        try {
            return StringUtils.safeString(SecurityUtil.decryptAES(password_encrypted));
        } catch (Exception e) {
            logger.error("Failed to decrypt password", e);
            return "";
        }
    }

    public String getUsername()
    {
        return username;
    }

    public String getPrincipalIdentityName()
    {
        return principalIdentityName;
    }

    public String getPrincipalIdentityNode()
    {
        return principalIdentityNode;
    }

    public String getPrincipalIdentityRole()
    {
        return principalIdentityRole;
    }

    /**
     * Returns null when no provider has that id.
     */
    public LogProviderConfig getProvider(String providerId)
    {
        return logProviderConfigs.get(providerId);
    }

    public boolean isVerifySslCertificate()
    {
        return verifySslCertificate;
    }

    public void setVerifySslCertificate(boolean verifySslCertificate)
    {
        this.verifySslCertificate = verifySslCertificate;
    }

    public int getDiskCacheSize()
    {
        return diskCacheSize;
    }

    public int getNumWorkers()
    {
        return numWorkers;
    }

    /**
     * Removing an id that is absent has no effect.
     */
    public void deleteProvider(String providerId)
    {
        logProviderConfigs.remove(providerId);
    }

    public void clearProviders()
    {
        logProviderConfigs.clear();
    }

    @Override public String getConfigSectionName()
    {
        return CONFIG_SECTION;
    }

    @Override public void merge(Element element) throws Exception
    {
        super.mergeFirstChild(element);

    }

    /**
     * Counts as configured when the config is non-null and its hostname is non-empty; username and
     * password are not checked.
     */
    public static boolean isConfigured(NSXConfig config)
    {
        return config != null && !StringUtils.empty(config.getHostname());
    }
}
