/*
 * Holds the settings for the VIDM authentication method and turns them into and out of a JDOM
 * element. load reads each setting from the value attribute of a named child section, passing the
 * class default as the fallback, and stores it through the setters. generateVisibleRoot writes the
 * same sections back under an auth-method element. The OAuth client secret is held in stored
 * (encrypted) form: setAuthVIDMClientSecret encrypts plain text, setAuthVIDMEncryptedClientSecret
 * keeps ciphertext as read, and authVIDMUnencryptedClientSecret decrypts on demand. reset, load,
 * clone and generateVisibleRoot all cover the same set of fields, so a new field must be added to
 * each of them.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Fields start at the declared defaults, so a newly built instance holds the same VIDM values as
 * one after reset(). The enabled flag is inherited and is set by load and clone, not by reset.
 */
public class VIDMAuthenticationConfig extends BaseAuthenticationConfig {
    //----------------------------------------------------------------------------------------------------------------//
    // CONSTANTS                                                                                                     //
    //----------------------------------------------------------------------------------------------------------------//

    // XML Section Tags

    public static final String VIDM_OAUTH_CLIENT_ID_SECTION = "vidm-oauth-client-id";
    /**
     * These section names are shared by load and generateVisibleRoot. Renaming one changes which
     * child section existing configs are read from and written to.
     */
    public static final String VIDM_OAUTH_CLIENT_SECRET_SECTION = "vidm-oauth-client-secret";
    public static final String VIDM_OAUTH_CLIENT_REDIRECT_URL_SECTION = "vidm-oauth-client-redirect-url";
    public static final String VIDM_DOMAIN_SERVERS_SECTION = "vidm-domain-servers";
    public static final String VIDM_PORT_SECTION = "port";
    public static final String VIDM_TENANT_SECTION = "vidm-tenant";
    public static final String VIDM_DOMAIN_SECTION = "vidm-domain";
    public static final String VIDM_IMITATE_AD_LOGIN = "vidm-imitate-ad-login";

    // Default Values

    public static final String DEFAULT_VIDM_OAUTH_CLIENT_ID = "";
    public static final String DEFAULT_VIDM_OAUTH_CLIENT_SECRET = "";
    public static final String DEFAULT_VIDM_OAUTH_CLIENT_REDIRECT_URL = "";
    /**
     * Computed once when the class loads, by encrypting the plain default. load uses it as the
     * fallback when the secret section is missing, and generateVisibleRoot uses it as the default
     * to compare the stored ciphertext against.
     */
    public static final String DEFAULT_VIDM_ENCRYPTED_OAUTH_CLIENT_SECRET =
            AuthenticationConfig.encrypt(DEFAULT_VIDM_OAUTH_CLIENT_SECRET);
    public static final String DEFAULT_VIDM_DOMAIN = "";

    public static final boolean DEFAULT_VIDM_ENABLED = false;
    /**
     * A shared zero-length array that every instance refers to after construction or reset. It is
     * also turned into a string with getServersToString, to serve as the load fallback and as the
     * write default.
     */
    public static final String[] DEFAULT_VIDM_DOMAIN_SERVERS = new String[]{};
    /**
     * Serves both as the load fallback and as the default passed when writing, so a configured
     * port of 443 is treated as the default.
     */
    public static final int DEFAULT_VIDM_PORT = 443;

    public static final String DEFAULT_VIDM_TENANT = "";
    public static final boolean DEFAULT_VIDM_IMITATE_AD_LOGIN = true;
    //----------------------------------------------------------------------------------------------------------------//
    // DATA MEMBERS                                                                                                   //
    //----------------------------------------------------------------------------------------------------------------//
    protected static final Logger logger = CustomLogger.getLogger(VIDMAuthenticationConfig.class);

    private String authVIDMClientId = DEFAULT_VIDM_OAUTH_CLIENT_ID;
    private String authVIDMDomain = DEFAULT_VIDM_DOMAIN;
    /**
     * The stored form of the client secret, either ciphertext read from config or the output of
     * AuthenticationConfig.encrypt. It is decrypted only when authVIDMUnencryptedClientSecret is
     * called.
     */
    private String authVIDMEncryptedClientSecret = DEFAULT_VIDM_OAUTH_CLIENT_SECRET;
    private String authVIDMRedirectURL = DEFAULT_VIDM_OAUTH_CLIENT_REDIRECT_URL;
    /**
     * Passed by reference: the setter, the getter and clone all share the caller's array without
     * copying it, so a change to an element is seen by every holder.
     */
    private String[] vidmDomainServers = DEFAULT_VIDM_DOMAIN_SERVERS;
    private int vidmPort = DEFAULT_VIDM_PORT;
    private String authVIDMTenant = DEFAULT_VIDM_TENANT;
    private boolean vIdmImitateAdLogin = true;

    public VIDMAuthenticationConfig() {
    }

    /**
     * Restores every VIDM-specific field to its default. The inherited enabled flag and auth
     * method are left untouched.
     */
    public void reset() {
        authVIDMClientId = DEFAULT_VIDM_OAUTH_CLIENT_ID;
        authVIDMDomain = DEFAULT_VIDM_DOMAIN;
        authVIDMEncryptedClientSecret = DEFAULT_VIDM_OAUTH_CLIENT_SECRET;
        authVIDMRedirectURL = DEFAULT_VIDM_OAUTH_CLIENT_REDIRECT_URL;
        vidmDomainServers = DEFAULT_VIDM_DOMAIN_SERVERS;
        vidmPort = DEFAULT_VIDM_PORT;
        authVIDMTenant = DEFAULT_VIDM_TENANT;
        vIdmImitateAdLogin =true;
    }
    //----------------------------------------------------------------------------------------------------------------//
    // ACCESSORS                                                                                                      //
    //----------------------------------------------------------------------------------------------------------------//

    public String getAuthVIDMClientId() {
        return authVIDMClientId;
    }

    public void setAuthVIDMClientId(String authVIDMClientId) {
        this.authVIDMClientId = authVIDMClientId;
    }

    public String getAuthVIDMDomain() {
        return authVIDMDomain;
    }

    public void setAuthVIDMDomain(String authVIDMDomain) {
        this.authVIDMDomain = authVIDMDomain;
    }

    /**
     * Decrypts with SecurityUtil.decryptAES and passes the result through StringUtils.safeString.
     * Any exception is logged without its cause and returns null, so callers must tell null
     * (decrypt failed) apart from an empty secret.
     */
    public String authVIDMUnencryptedClientSecret() {
        try {
            return StringUtils.safeString(SecurityUtil.decryptAES(authVIDMEncryptedClientSecret));
        } catch (Exception e) {
            logger.error("Failed to decrypt Workspace ONE Access OAuth Client Secret");
            return null;
        }
    }

    /**
     * Stores the string exactly as given, with no encryption. load uses it for ciphertext read
     * from config; plain text must go through setAuthVIDMClientSecret instead.
     */
    public void setAuthVIDMEncryptedClientSecret(String encryptedClientSecret) {
        this.authVIDMEncryptedClientSecret = encryptedClientSecret;
    }

    /**
     * Checks only that ciphertext is present, not that it decrypts.
     */
    public boolean getAuthClientSecretIsSet() {
        return StringUtils.notEmpty(authVIDMEncryptedClientSecret);
    }

    /**
     * Encrypts with AuthenticationConfig.encrypt before storing, so no field ever holds the plain
     * secret.
     */
    public void setAuthVIDMClientSecret(String plainTextVIDMClientSecret) {
        authVIDMEncryptedClientSecret = AuthenticationConfig.encrypt(plainTextVIDMClientSecret);
    }

    public String[] getVIDMDomainServers() {
        return vidmDomainServers;
    }

    public void setVIDMDomainServers(String[] vidmDomainServers) {
        this.vidmDomainServers = vidmDomainServers;
    }

    public String getAuthVIDMRedirectUrl() {
        return authVIDMRedirectURL;
    }

    public void setAuthVIDMRedirectUrl(String authVIDMRedirectURL) {
        this.authVIDMRedirectURL = authVIDMRedirectURL;
    }

    public boolean getVidmImitateAdLogin() {
        return vIdmImitateAdLogin;
    }

    public void setVidmImitateAdLogin(boolean vIdmImitateAdLogin) {
        this.vIdmImitateAdLogin = vIdmImitateAdLogin;
    }

    @Override
    public void load(Element element) throws Exception {
        // The method is fixed to VIDM whatever the element contains. It is set before any read, so
        // it stays set even if a later read throws.
        setAuthMethod(AuthenticationMethod.VIDM);
        boolean VIDMEnabled = XmlConfigReader.readBooleanAttribute(element, "enabled", "value", DEFAULT_VIDM_ENABLED);
        setEnabled(VIDMEnabled);

        String authVIDMClientIdString = XmlConfigReader.readStringAttribute(element, VIDM_OAUTH_CLIENT_ID_SECTION, "value", DEFAULT_VIDM_OAUTH_CLIENT_ID);
        setAuthVIDMClientId(authVIDMClientIdString);

        // Falls back to the encrypted default, so the field gets ciphertext whether or not the
        // section exists. Nothing is decrypted here.
        String authVIDMClientSecretString = XmlConfigReader.readStringAttribute(element, VIDM_OAUTH_CLIENT_SECRET_SECTION, "value", DEFAULT_VIDM_ENCRYPTED_OAUTH_CLIENT_SECRET);
        setAuthVIDMEncryptedClientSecret(authVIDMClientSecretString);

        String authVIDMDomainString = XmlConfigReader.readStringAttribute(element, VIDM_DOMAIN_SECTION, "value", DEFAULT_VIDM_DOMAIN);
        setAuthVIDMDomain(authVIDMDomainString);

        // Servers are kept in config as a single string. The default array is turned into that
        // string for the fallback, and getServersFromString turns the result back into an array.
        String authVIDMDomainServer = XmlConfigReader.readStringAttribute(element, VIDM_DOMAIN_SERVERS_SECTION, "value", AuthenticationConfig.getServersToString(DEFAULT_VIDM_DOMAIN_SERVERS));
        setVIDMDomainServers(AuthenticationConfig.getServersFromString(authVIDMDomainServer));

        int authVIDMPort = XmlConfigReader.readIntAttribute(element, VIDM_PORT_SECTION, "value", DEFAULT_VIDM_PORT);
        setVidmPort(authVIDMPort);

        String authVIDMRedirectUrlString = XmlConfigReader.readStringAttribute(element, VIDM_OAUTH_CLIENT_REDIRECT_URL_SECTION, "value", DEFAULT_VIDM_OAUTH_CLIENT_REDIRECT_URL);
        setAuthVIDMRedirectUrl(authVIDMRedirectUrlString);

        String authVIDMTenantString = XmlConfigReader.readStringAttribute(element, VIDM_TENANT_SECTION, "value", DEFAULT_VIDM_TENANT);
        setAuthVIDMTenant(authVIDMTenantString);

        boolean vIdmImitateAdLogin = XmlConfigReader.readBooleanAttribute(element, VIDM_IMITATE_AD_LOGIN, "value",DEFAULT_VIDM_IMITATE_AD_LOGIN);
        setVidmImitateAdLogin(vIdmImitateAdLogin);
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        // The root marks its method through its value attribute. Each setting becomes a child
        // section with a value attribute, the same layout load reads.
        Element configElement = new Element("auth-method");
        configElement.setAttribute("value", AuthenticationMethod.VIDM.getAttributeString());

        // Each call passes !outputDefaults along with the default string that load falls back to.
        // This lets the setter treat settings that still hold their defaults differently when
        // outputDefaults is false.
        XmlConfigSetter.setAttributeValue(configElement, "enabled", "value", Boolean.toString(isEnabled()), !outputDefaults, String.valueOf(DEFAULT_VIDM_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, VIDM_DOMAIN_SECTION, "value",
                StringUtils.safeString(authVIDMDomain), !outputDefaults, DEFAULT_VIDM_DOMAIN);
        XmlConfigSetter.setAttributeValue(configElement, VIDM_PORT_SECTION, "value",
                String.valueOf(vidmPort), !outputDefaults, String.valueOf(DEFAULT_VIDM_PORT));
        XmlConfigSetter.setAttributeValue(configElement, VIDM_OAUTH_CLIENT_ID_SECTION, "value",
                StringUtils.safeString(authVIDMClientId), !outputDefaults, DEFAULT_VIDM_OAUTH_CLIENT_ID);
        // Writes ciphertext, never the plain secret. The default compared against is the encrypted
        // form, the same value load falls back to.
        XmlConfigSetter.setAttributeValue(configElement, VIDM_OAUTH_CLIENT_SECRET_SECTION, "value",
                StringUtils.safeString(authVIDMEncryptedClientSecret), !outputDefaults, DEFAULT_VIDM_ENCRYPTED_OAUTH_CLIENT_SECRET);
        // getServersToString turns the array into one string, the reverse of the
        // getServersFromString call in load.
        XmlConfigSetter.setAttributeValue(configElement, VIDM_DOMAIN_SERVERS_SECTION, "value",
                AuthenticationConfig.getServersToString(vidmDomainServers),
                !outputDefaults, AuthenticationConfig.getServersToString(DEFAULT_VIDM_DOMAIN_SERVERS));
        XmlConfigSetter.setAttributeValue(configElement, VIDM_OAUTH_CLIENT_REDIRECT_URL_SECTION, "value",
                StringUtils.safeString(authVIDMRedirectURL), !outputDefaults, DEFAULT_VIDM_OAUTH_CLIENT_REDIRECT_URL);

        XmlConfigSetter.setAttributeValue(configElement, VIDM_TENANT_SECTION, "value", StringUtils.safeString(authVIDMTenant),
                !outputDefaults, DEFAULT_VIDM_TENANT);

        XmlConfigSetter.setAttributeValue(configElement, VIDM_IMITATE_AD_LOGIN, "value", String.valueOf(vIdmImitateAdLogin),
                !outputDefaults, String.valueOf(DEFAULT_VIDM_IMITATE_AD_LOGIN));

        return configElement;
    }

    @Override
    public VIDMAuthenticationConfig clone() {
        // Copies every VIDM field and the inherited enabled flag. Strings are immutable, but
        // vidmDomainServers ends up as the same array object in both instances.
        VIDMAuthenticationConfig clone = new VIDMAuthenticationConfig();

        clone.enabled = enabled;
        clone.vidmDomainServers = vidmDomainServers;
        clone.authVIDMDomain = authVIDMDomain;
        clone.authVIDMClientId = authVIDMClientId;
        clone.authVIDMEncryptedClientSecret = authVIDMEncryptedClientSecret;
        clone.authVIDMRedirectURL = authVIDMRedirectURL;
        clone.authVIDMTenant = authVIDMTenant;
        clone.vidmPort = vidmPort;
        clone.vIdmImitateAdLogin = vIdmImitateAdLogin;
        return clone;
    }

    public int getVidmPort() {
        return vidmPort;
    }

    /**
     * Not range-checked, so any int that load reads is stored as is.
     */
    public void setVidmPort(int vidmPort) {
        this.vidmPort = vidmPort;
    }

    public String getAuthVIDMTenant() {
        return authVIDMTenant;
    }

    public void setAuthVIDMTenant(String authVIDMTenant) {
        this.authVIDMTenant = authVIDMTenant;
    }
}
