/*
 * Serializable proxy settings whose password is kept only as the string produced by
 * SecurityUtil.encryptAES. The constructor and setPassword encrypt plaintext, setEncryptedPassword
 * stores an already encrypted value as given, and getPlaintextPassword decrypts on each call.
 * getHTTPProxy turns hostname and port into an HTTP java.net.Proxy. setAuthenticator installs a
 * JVM-wide Authenticator that answers proxy challenges with the username and the decrypted
 * password.
 */
package com.vmware.loginsight.commons;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.Serializable;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/**
 * Encapsulation for proxy settings.
 */
public class Proxy implements Serializable {
    private static final Logger logger = CustomLogger.getLogger(Proxy.class);

    private UUID id;
    private String name;

    // The password is only kept in encrypted form
    private String encryptedPassword = "";

    private String hostname;
    private int port;
    private String type;
    private String username;

    /**
     * Leaves every field null or zero except encryptedPassword, which starts empty.
     */
    public Proxy () {
    }

    public Proxy(UUID id, String name, String hostname, int port,
            String type, String username, String password) {
        this.id = id;
        this.name = name;
        this.hostname = hostname;
        this.port = port;
        this.type = type;
        this.username = username;
        setPassword(password);
    }

    /**
     * Empty input maps to empty without calling the cipher. An encryption failure is logged and
     * also yields empty, so getPasswordIsSet then reports false, the same as when no password was
     * given.
     */
    protected static String encrypt(String plainTextPassword) {
        if (plainTextPassword.isEmpty()) {
            return "";
        }
        try {
            return StringUtils
                    .safeString(SecurityUtil.encryptAES(plainTextPassword));
        } catch (Exception e) {
            logger.warn("Failed to encrypt proxy password", e);
            return "";
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String plainTextPassword) {
        this.encryptedPassword = encrypt(plainTextPassword);
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Returns null rather than empty when decryption throws, and logs the stack trace only at
     * debug level. The Authenticator below checks for this null.
     */
    public String getPlaintextPassword() {
        String plaintextPassword = null;
        try {
            plaintextPassword = StringUtils.safeString(SecurityUtil
                    .decryptAES(this.encryptedPassword));
        } catch (Exception e) {
            logger.error("Unable to decrypt proxy password. Enable debug logs for the stacktrace.");
            logger.debug(e);
        }
        return plaintextPassword;
    }

    public String getEncryptedPassword() {
        return this.encryptedPassword;
    }

    /**
     * Looks only at whether the stored encrypted text is non-empty; it does not decrypt it.
     */
    public boolean getPasswordIsSet() {
        return StringUtils.notEmpty(this.encryptedPassword);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds a new java.net.Proxy on each call. Creating an InetSocketAddress from a hostname
     * tries to resolve that name.
     */
    public java.net.Proxy getHTTPProxy() {
        java.net.Proxy httpProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(
                hostname, port));

        return httpProxy;
    }

    /**
     * Returns true if proxy authentication is set (username and password
     * available)
     * 
     * @return true if both username and password are set
     */
    public boolean isAuthenticationRequired() {
        // A username alone is not enough; both values must be non-empty.
        return StringUtils.notEmpty(username) && StringUtils.notEmpty(this.encryptedPassword);
    }

    /**
     * Check if the proxy settings have the same hostname and port
     * 
     * @param hostname
     *            Proxy Hostname
     * @param port
     *            Proxy Port (Cannot be null!)
     * @return True if proxy hostname and port matches the current hostname and
     *         port
     */
    public boolean isSameSocket(String hostname, Integer port) {
        // The hostname match is an exact, case-sensitive equals on this object's hostname, and the
        // port is unboxed before comparing.
        return this.hostname.equals(hostname) && this.port == port.intValue();
    }

    /**
     * Installs a default Authenticator that supplies the proxy credentials
     * for proxy requests. Should be called before sending any request to the
     * proxy server.
     */
    public void setAuthenticator() {
        // Without credentials no Authenticator is installed, so whatever default was set before
        // stays in effect.
        if (!isAuthenticationRequired()) {
            return;
        }

        // Authenticator.setDefault is process-wide, so this answers authentication requests for
        // every later connection in the JVM, not just those through this proxy.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Only proxy challenges receive these credentials. Server challenges, and a failed
                // decryption, fall through to the base class, which supplies none.
                if (getRequestorType().equals(RequestorType.PROXY)) {
                    // The anonymous class reads this Proxy on each challenge, so a password or
                    // username changed after installation is used from then on.
                    String plaintextPassword = getPlaintextPassword();
                    if (plaintextPassword != null) {
                        return new PasswordAuthentication(getUsername(),
                                plaintextPassword.toCharArray());
                    }
                }
                return super.getPasswordAuthentication();
            }
        });
    }

    /**
     * Username and password are left out of the text.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Name: ").append(name).append(", Host: ")
                .append(hostname).append(", port: ").append(port);
        return builder.toString();
    }
}
