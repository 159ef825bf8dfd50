/*
 * Holds the SMTP settings (server, port, TLS and SSL-auth flags, login, password and default
 * sender) for the "smtp" config section. The password is kept only in encrypted form: setPassword
 * encrypts plain text, setEncryptedPassword and loadElement store already-encrypted text, and
 * unencryptedPassword decrypts on demand. loadElement reads each value from its own child
 * element's "value" attribute, with the current field as the fallback. generateVisibleRoot writes
 * each value back, passing its default along so that default values can be left out.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class SmtpConfig extends SimpleWriteableSectionHandler {
    /**
     * Must stay declared before DEFAULT_ENCRYPTED_PASSWORD: static fields initialize in textual
     * order, and encrypt uses this logger in its catch block while that constant is being
     * computed.
     */
    private static final Logger logger = CustomLogger.getLogger(SmtpConfig.class);

    public static final String CONFIG_SECTION = "smtp";
    private static final String SERVER_SUBSECTION = "server";
    private static final String PORT_SUBSECTION = "port";
    private static final String TLS_SUBSECTION = "tls";
    private static final String SSL_AUTH_SUBSECTION = "ssl-auth";
    private static final String LOGIN_SUBSECTION = "login";
    private static final String PASSWORD_SUBSECTION = "password";
    public static final String DEFAULT_SENDER_SUBSECTION = "default-sender";

    private static final String VALUE_ATT = "value";

    public static final String DEFAULT_SERVER = "localhost";
    public static final int DEFAULT_PORT = 25;
    public static final int DEFAULT_TLS_PORT = 465;
    public static final boolean DEFAULT_TLS = false;
    public static final boolean DEFAULT_SSL_AUTH = false;
    public static final String DEFAULT_LOGIN = "";
    public static final String DEFAULT_PASSWORD = "";
    /**
     * Computed once at class load by encrypt, and null if encryption fails then. It seeds
     * encryptedPassword and is the default that generateVisibleRoot compares against.
     */
    public static final String DEFAULT_ENCRYPTED_PASSWORD = encrypt(DEFAULT_PASSWORD);
    public static final String DEFAULT_DEFAULT_SENDER = "operationsforlogs@example.com";

    private String server = DEFAULT_SERVER;
    private int port = DEFAULT_PORT;
    private boolean tls = DEFAULT_TLS;
    private boolean sslAuth = DEFAULT_SSL_AUTH;
    private String login = DEFAULT_LOGIN;
    private String encryptedPassword = DEFAULT_ENCRYPTED_PASSWORD;
    private String defaultSender = DEFAULT_DEFAULT_SENDER;

    @Override
    protected void loadElement(Element element) throws Exception {
        // Each read passes the current field value as its fallback, so a missing subsection keeps
        // what the object already holds, whether it came from the field defaults or from an
        // earlier load.
        setServer(XmlConfigReader.readStringAttribute(element, SERVER_SUBSECTION, VALUE_ATT, server));
        setPort(XmlConfigReader.readIntAttribute(element, PORT_SUBSECTION, VALUE_ATT, port));
        setTls(XmlConfigReader.readBooleanAttribute(element, TLS_SUBSECTION, VALUE_ATT, tls));
        setSslAuth(XmlConfigReader.readBooleanAttribute(element, SSL_AUTH_SUBSECTION, VALUE_ATT, sslAuth));
        setLogin(XmlConfigReader.readStringAttribute(element, LOGIN_SUBSECTION, VALUE_ATT, login));
        setEncryptedPassword(XmlConfigReader.readStringAttribute(element, PASSWORD_SUBSECTION, VALUE_ATT, encryptedPassword));
        setDefaultSender(XmlConfigReader.readStringAttribute(element, DEFAULT_SENDER_SUBSECTION, VALUE_ATT, defaultSender));
    }

    public String getServer() {
        return server;
    }

    public void setServer(String smtpServer) {
        this.server = smtpServer;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean getTls() {
        return tls;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
    }

    public boolean getSslAuth() {
        return sslAuth;
    }

    public void setSslAuth(boolean sslAuth) {
        this.sslAuth = sslAuth;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * Always reports true, whatever the field values are.
     */
    public boolean getIsConfigured() {
        return true;
    }

    public String unencryptedPassword() {
        try {
            // A decryption failure is logged without the exception and turns into null, so callers
            // must handle a null password.
            return StringUtils.safeString(SecurityUtil.decryptAES(encryptedPassword));
        } catch (Exception e) {
            logger.error("Failed to decrypt SMTP password");
        }

        return null;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public boolean getPasswordIsSet() {
        // Looks at the encrypted text only; it is true whenever encrypt or a loaded value left a
        // non-empty string, and false when encrypt returned null.
        return StringUtils.notEmpty(encryptedPassword);
    }

    public void setPassword(String plainTextPassword) {
        this.encryptedPassword = encrypt(plainTextPassword);
    }

    public boolean validate() {
        // A server that is not this host passes with any port; when NetUtils.isCurrentHost says it
        // is this host, only port 25 or 465 passes. For example, this host on 2525 fails.
        return !NetUtils.isCurrentHost(server) || port == DEFAULT_PORT || port == DEFAULT_TLS_PORT;
    }

    protected static String encrypt(String plaintext) {
        try {
            // Returns null after logging if encryption throws, so setPassword can leave
            // encryptedPassword null.
            return StringUtils.safeString(SecurityUtil.encryptAES(plaintext));
        } catch (Exception e) {
            logger.error("Failed to encrypt text");
        }

        return null;
    }

    public String getDefaultSender() {
        return defaultSender;
    }

    public void setDefaultSender(String defaultSender) {
        this.defaultSender = defaultSender;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);

        // Each call gets !outputDefaults and the default value, so XmlConfigSetter can compare and
        // decide whether to write. Login and password go through safeString first, so a null field
        // is never passed on.
        XmlConfigSetter.setAttributeValue(configElement, SERVER_SUBSECTION, VALUE_ATT, server, !outputDefaults, DEFAULT_SERVER);
        XmlConfigSetter.setAttributeValue(configElement, PORT_SUBSECTION, VALUE_ATT, String.valueOf(port), !outputDefaults, String.valueOf(DEFAULT_PORT));
        XmlConfigSetter.setAttributeValue(configElement, TLS_SUBSECTION, VALUE_ATT, String.valueOf(tls), !outputDefaults, String.valueOf(DEFAULT_TLS));
        XmlConfigSetter.setAttributeValue(configElement, SSL_AUTH_SUBSECTION, VALUE_ATT, String.valueOf(sslAuth), !outputDefaults, String.valueOf(DEFAULT_SSL_AUTH));
        XmlConfigSetter.setAttributeValue(configElement, LOGIN_SUBSECTION, VALUE_ATT, StringUtils.safeString(login), !outputDefaults, DEFAULT_LOGIN);
        XmlConfigSetter.setAttributeValue(configElement, PASSWORD_SUBSECTION, VALUE_ATT, StringUtils.safeString(encryptedPassword), !outputDefaults, DEFAULT_ENCRYPTED_PASSWORD);
        XmlConfigSetter.setAttributeValue(configElement, DEFAULT_SENDER_SUBSECTION, VALUE_ATT, defaultSender, !outputDefaults, DEFAULT_DEFAULT_SENDER);

        return configElement;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element element) throws Exception {
        // Merging is left to the superclass's mergeFirstChild, which gets the whole element.
        super.mergeFirstChild(element);
    }
}
