/*
 * Holds the settings for the VIDB authentication method: hostname, port, tenant, and the OAuth
 * client id, secret and redirect URL, plus the enabled flag kept by the base class. load reads
 * them from an XML element, and generateVisibleRoot writes them into a new auth-method element
 * using the same section names and defaults. The secret field keeps the form produced by
 * AuthenticationConfig.encrypt: setClientSecret converts plain text into it, clientSecret()
 * converts it back, and load, clone and generateVisibleRoot move the stored form as-is.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;

import org.jdom.Element;

/**
 * Authentication configuration for VIDB authentication.
 *
 */
public class VIDBAuthenticationConfig extends BaseAuthenticationConfig {
    private static final String HOSTNAME_SECTION = "hostname";
    private static final String OAUTH_CLIENT_ID_SECTION = "oauth-client-id";
    private static final String OAUTH_CLIENT_SECRET_SECTION = "oauth-client-secret";
    private static final String OAUTH_CLIENT_REDIRECT_URL_SECTION = "oauth-client-redirect-url";
    private static final String TENANT_SECTION = "tenant";
    private static final String PORT_SECTION = "port";
    /**
     * Serves as the initial port, the value reset restores, the fallback when the XML has no port,
     * and the default passed when writing.
     */
    public static final int DEFAULT_VIDB_PORT = 443;

    private String hostname;
    private int port = DEFAULT_VIDB_PORT;
    private String tenant;
    private String clientId;
    /**
     * Holds the stored form rather than plain text; see setClientSecret and
     * setEncryptedClientSecret for the two ways in.
     */
    private String clientSecret;
    private String clientRedirectUrl;
    
    /**
     * Returns the connection settings to what a new instance has; the enabled flag and auth method
     * held by the base class are left as they are.
     */
    public void reset() {
        hostname = null;
        port = DEFAULT_VIDB_PORT;
        tenant = null;
        clientId = null;
        clientSecret = null;
        clientRedirectUrl = null;
    }

    /**
     * Tags the object as VIDB before reading anything, then fills each field through its setter. A
     * missing string section becomes empty text rather than null, a missing port becomes
     * DEFAULT_VIDB_PORT, and a missing enabled flag becomes false.
     */
    @Override
    public void load(Element node)
            throws Exception {
        setAuthMethod(AuthenticationMethod.VIDB);

        boolean vIDBEnabled = XmlConfigReader.readBooleanAttribute(node, "enabled", "value", false);
        setEnabled(vIDBEnabled);

        String clientId = XmlConfigReader.readStringAttribute(node, OAUTH_CLIENT_ID_SECTION, "value", "");
        setClientId(clientId);

        // The XML already holds the stored form, so it goes through setEncryptedClientSecret;
        // setClientSecret would pass it through encrypt a second time.
        String encryptedClientSecret = XmlConfigReader.readStringAttribute(node, OAUTH_CLIENT_SECRET_SECTION, "value", "");
        setEncryptedClientSecret(encryptedClientSecret);

        String hostname = XmlConfigReader.readStringAttribute(node, HOSTNAME_SECTION, "value", "");
        setHostname(hostname);
           
        int port = XmlConfigReader.readIntAttribute(node, PORT_SECTION, "value", DEFAULT_VIDB_PORT);
        setPort(port);

        String tenant = XmlConfigReader.readStringAttribute(node, TENANT_SECTION, "value", "");
        setTenant(tenant);
        String clientRedirectUrl = XmlConfigReader.readStringAttribute(node, OAUTH_CLIENT_REDIRECT_URL_SECTION, "value", "");
        setClientRedirectUrl(clientRedirectUrl);
    }


    /**
     * Writes each field under the section name load reads it from, passing !saveAsUser and a
     * default that matches load's fallback. The secret is written in its stored form, so load
     * reads it back unchanged.
     */
    @Override
    public Element generateVisibleRoot(boolean saveAsUser)
    {
        Element configElement = new Element("auth-method");
        configElement.setAttribute("value", AuthenticationMethod.VIDB.getAttributeString());
        XmlConfigSetter.setAttributeValue(configElement, "enabled", "value", Boolean.toString(isEnabled()), !saveAsUser, "false");
        XmlConfigSetter.setAttributeValue(configElement, HOSTNAME_SECTION, "value", StringUtils.safeString(hostname), !saveAsUser, "");
        XmlConfigSetter.setAttributeValue(configElement, PORT_SECTION, "value", String.valueOf(port), !saveAsUser, String.valueOf(DEFAULT_VIDB_PORT));
        XmlConfigSetter.setAttributeValue(configElement, TENANT_SECTION, "value", StringUtils.safeString(tenant), !saveAsUser, "");
        XmlConfigSetter.setAttributeValue(configElement, OAUTH_CLIENT_ID_SECTION, "value", StringUtils.safeString(clientId), !saveAsUser, "");
        XmlConfigSetter.setAttributeValue(configElement, OAUTH_CLIENT_SECRET_SECTION, "value", StringUtils.safeString(clientSecret), !saveAsUser, "");
        XmlConfigSetter.setAttributeValue(configElement, OAUTH_CLIENT_REDIRECT_URL_SECTION, "value", StringUtils.safeString(clientRedirectUrl), !saveAsUser, "");
        return configElement;
    }

    /**
     * Copies fields directly instead of through setters, so the secret is carried over in stored
     * form with no second encrypt.
     */
    @Override
    public VIDBAuthenticationConfig clone() {
        VIDBAuthenticationConfig clone;
        clone = new VIDBAuthenticationConfig();
        clone.enabled = enabled;
        clone.clientId = clientId;
        clone.clientSecret = clientSecret;
        clone.clientRedirectUrl = clientRedirectUrl;
        clone.hostname = hostname;
        clone.tenant = tenant;
        clone.port = port;
        return clone;
    }
    
	/**
     * @return the clientId
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @param clientId the clientId to set
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return the clientSecret
     */
    public String clientSecret() {
        // Converts the stored form back on every call through AuthenticationConfig.decrypt; the
        // field itself is left unchanged.
        return AuthenticationConfig.decrypt(clientSecret);
    }

    /**
     * @param clientSecret the clientSecret to set
     */
    public void setClientSecret(String clientSecret) {
        this.clientSecret = AuthenticationConfig.encrypt(clientSecret);
    }

    public boolean getSecretIsSet() {
        // Checks the stored form without decrypting it.
        return StringUtils.notEmpty(clientSecret);
    }

    public void setEncryptedClientSecret(String encryptedClientSecret) {
        // Stores the value unchanged; load uses this because the XML already holds the stored
        // form.
        this.clientSecret = encryptedClientSecret;
    }

    public String getClientRedirectUrl() {
        return clientRedirectUrl;
    }

    public void setClientRedirectUrl(String clientRedirectUrl) {
        this.clientRedirectUrl = clientRedirectUrl;
    }
    
	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	
	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
