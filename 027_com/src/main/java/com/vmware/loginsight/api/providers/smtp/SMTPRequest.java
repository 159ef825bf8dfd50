/*
 * Holds the mail server settings that SMTPProvider reads out and checks before saving. Every field
 * except password starts at the matching SmtpConfig default, so a body that leaves a field out
 * gets that default, not the stored value. toConfig then builds a fresh SmtpConfig from these
 * fields and takes only the password from the stored one.
 */
package com.vmware.loginsight.api.providers.smtp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.SmtpConfig;

import java.io.Serializable;

/**
 * The outgoing mail server settings as they are read and written through the API. The password is
 * never read back; an empty password keeps the stored one.
 */
public class SMTPRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String server = SmtpConfig.DEFAULT_SERVER;
    private int port = SmtpConfig.DEFAULT_PORT;
    private boolean tls = SmtpConfig.DEFAULT_TLS;
    private boolean sslAuth = SmtpConfig.DEFAULT_SSL_AUTH;
    private String login = SmtpConfig.DEFAULT_LOGIN;
    /**
     * This field has no default; when it is left unset, toConfig falls back to the stored
     * password.
     */
    private String password;
    private String defaultSender = SmtpConfig.DEFAULT_DEFAULT_SENDER;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDefaultSender() {
        return defaultSender;
    }

    public void setDefaultSender(String defaultSender) {
        this.defaultSender = defaultSender;
    }

    /**
     * These settings as a new config; the stored password is kept when none is given.
     */
    public SmtpConfig toConfig(SmtpConfig stored) {
        // A new config is built instead of editing the stored one, so the stored config is left as
        // it was and supplies only the password.
        SmtpConfig config = new SmtpConfig();
        config.setServer(server);
        config.setPort(port);
        config.setTls(tls);
        config.setSslAuth(sslAuth);
        config.setLogin(login);
        if (StringUtils.notEmpty(password)) {
            config.setPassword(password);
        } else {
            // Stored must not be null whenever no password is given, because this is the only
            // branch that reads from it.
            config.setPassword(stored.unencryptedPassword());
        }
        config.setDefaultSender(defaultSender);
        return config;
    }

    /**
     * JsonIgnore keeps Jackson from treating this getter as a validationErrors property of the
     * JSON.
     */
    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        // Server is checked as a hostname, port must lie within 1 to 65535 inclusive (0 and 65536
        // fail, 25 passes), and defaultSender is checked as an email. Login, tls, sslAuth and
        // password are not checked here.
        return new ValidationErrors()
                .hostname("server", true)
                .range("port", 1, 65535, true)
                .email("defaultSender", true)
                .validate(this);
    }
}
