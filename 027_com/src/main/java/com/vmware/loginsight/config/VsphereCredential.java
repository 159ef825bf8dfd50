/*
 * Models one connection entry for a managed host: host name, user name, password, syslog
 * forwarding options, user tags, a UUID and the cluster node it is assigned to. The password is
 * kept twice, as an AES-encrypted string from SecurityUtil and as the plain text given to the
 * constructor or setPassword. setEncryptedPassword changes only the encrypted copy. toJsonObject
 * reports whether a password is set but never includes one, and equals and hashCode compare nine
 * of the fields.
 */
package com.vmware.loginsight.config;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VsphereCredential {
    protected static final String DEFAULT_PASSWORD = "";

    /**
     * Sentinel meaning no UUID has been assigned. hasValidUuid treats it as invalid, and
     * setUuidString maps an empty string to it.
     */
    private static final UUID DEFAULT_UUID = new UUID(0l, 0l);
    private String hostname = "";
    private String username = "";
    private String encryptedPassword = "";
    private String plainTextPassword = "";
    private boolean vsphereEventsEnabled = false;
    private SyslogProtocol syslogProtocol;
    private String target = "";
    private boolean esxiHostsWereConfigured = false;
    private UUID uuid = DEFAULT_UUID;
    private boolean configureNewEsxiHostsAutomatically = false;
    private String userTags = "";

    /**
     * Encrypts the given password at once so both copies agree. The uuid stays at DEFAULT_UUID and
     * the cluster node token stays null.
     */
    public VsphereCredential(String hostname,
        String username,
        String plainTextPassword,
        boolean vsphereEventsEnabled,
        SyslogProtocol syslogProtocol,
        String target,
            boolean esxiHostsWereConfigured,
            boolean configureNewEsxiHostsAutomatically,
            String userTags) {
        super();
        this.username = username;
        this.encryptedPassword = encrypt(plainTextPassword);
        this.plainTextPassword = plainTextPassword;
        this.hostname = hostname;
        this.vsphereEventsEnabled = vsphereEventsEnabled;
        this.syslogProtocol = syslogProtocol;
        this.target = target;
        this.esxiHostsWereConfigured = esxiHostsWereConfigured;
        this.configureNewEsxiHostsAutomatically = configureNewEsxiHostsAutomatically;
        this.userTags = userTags;
    }

    /**
     * Leaves every field at its declared default; syslogProtocol and assigneeClusterNodeToken
     * start out null.
     */
    public VsphereCredential() {}

    /**
     * Copies every field, including the plain-text password, cluster node token, reset flag and
     * uuid. It does not re-encrypt, so the copy carries the same encrypted string as the source.
     */
    public VsphereCredential(VsphereCredential credential) {
        this.hostname = credential.getHostname();
        this.username = credential.getUsername();
        this.plainTextPassword = credential.plainTextPassword();
        this.encryptedPassword = credential.getEncryptedPassword();
        this.vsphereEventsEnabled = credential.getVsphereEventsEnabled();
        this.syslogProtocol = credential.getSyslogProtocol();
        this.target = credential.getTarget();
        this.esxiHostsWereConfigured = credential.getEsxiHostsWereConfigured();
        this.configureNewEsxiHostsAutomatically = credential.getConfigureNewEsxiHostsAutomatically();
        this.userTags = credential.getUserTags();
        this.assigneeClusterNodeToken = credential.getClusterNode();
        this.resetPassword = credential.getResetPassword();

        this.uuid = credential.getUuid();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String userName) {
        this.username = userName;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    /**
     * Replaces only the encrypted copy. plainTextPassword keeps its old value, so the two copies
     * can disagree after this call.
     */
    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Keeps both copies in step. If encryption throws, encrypt returns an empty string and
     * getPasswordIsSet then reports false.
     */
    public void setPassword(String plainTextPassword) {
        this.encryptedPassword = encrypt(plainTextPassword);
        this.plainTextPassword = plainTextPassword;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public boolean getVsphereEventsEnabled() {
        return vsphereEventsEnabled;
    }

    public void setVsphereEventsEnabled(boolean vsphereEventsEnabled) {
        this.vsphereEventsEnabled = vsphereEventsEnabled;
    }

    public SyslogProtocol getSyslogProtocol() {
        return syslogProtocol;
    }

    public void setSyslogProtocol(SyslogProtocol syslogProtocol) {
        this.syslogProtocol = syslogProtocol;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean getEsxiHostsWereConfigured() {
        return esxiHostsWereConfigured;
    }

    public void setEsxiHostsWereConfigured(boolean esxiHostsWereConfigured) {
        this.esxiHostsWereConfigured = esxiHostsWereConfigured;
    }

    public boolean getConfigureNewEsxiHostsAutomatically() {
        return configureNewEsxiHostsAutomatically;
    }

    public void setConfigureNewEsxiHostsAutomatically(boolean value) {
        configureNewEsxiHostsAutomatically = value;
    }

    public String getUserTags() {
        return userTags;
    }

    public void setUserTags(String value) {
        userTags = value;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * An empty string resets the uuid to DEFAULT_UUID. Any other text goes to UUID.fromString,
     * which throws IllegalArgumentException for a malformed value.
     */
    public void setUuidString(String stringUuid) {
        this.uuid = stringUuid.isEmpty() ? DEFAULT_UUID : UUID.fromString(stringUuid);
    }

    public boolean getResetPassword() {
        return resetPassword;
    }

    public void setResetPassword(boolean resetPassword) {
        this.resetPassword = resetPassword;
    }

    /**
     * Answers from the encrypted copy only, so a credential whose encryption failed reads as
     * having no password.
     */
    public boolean getPasswordIsSet() {
        return StringUtils.notEmpty(this.encryptedPassword);
    }

    /**
     * Returns false both for a null uuid and for the DEFAULT_UUID sentinel.
     */
    public boolean hasValidUuid() {
        return this.uuid != null && !this.uuid.equals(DEFAULT_UUID);
    }

    /**
     * Decrypts the stored encrypted copy instead of returning plainTextPassword, so it reflects a
     * value set through setEncryptedPassword. Any decryption failure yields an empty string.
     */
    public String unencryptedPassword() {
        try {
            return StringUtils.safeString(SecurityUtil.decryptAES(encryptedPassword));
        } catch (Exception e) {
            return "";
        }
    }

    public String plainTextPassword() { return plainTextPassword; }

    /**
     * Static, so it can be called without an instance. Errors are swallowed and produce an empty
     * string, which getPasswordIsSet reads the same as no password.
     */
    public static String encrypt(String plainTextPassword) {
        try {
            return StringUtils.safeString(SecurityUtil.encryptAES(plainTextPassword));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The host name doubles as the source identifier.
     */
    public String getVSphereSourceId() {
        return this.hostname;
    }

    /**
     * Includes only the host and user, never a password field.
     */
    @Override
    public String toString() {
        return "Host: " + this.hostname + " | User: " + this.username;

    }

    /**
     * Reports passwordIsSet instead of any password value. getSyslogProtocol and getUuid are
     * dereferenced here, so both must be non-null or this throws NullPointerException.
     */
    public ObjectNode toJsonObject() {
        ObjectNode vsphereObj = JsonUtils.newObject();
        vsphereObj.put("hostname", this.getHostname());
        vsphereObj.put("username", this.getUsername());
        vsphereObj.put("passwordIsSet", this.getPasswordIsSet());
        vsphereObj.put("vsphereEventsEnabled", this.getVsphereEventsEnabled());
        vsphereObj.put("syslogProtocol", this.getSyslogProtocol().name());
        vsphereObj.put("target", this.getTarget());
        vsphereObj.put("esxiHostsWereConfigured", this.getEsxiHostsWereConfigured());
        vsphereObj.put("configureNewEsxiHostsAutomatically", this.getConfigureNewEsxiHostsAutomatically());
        vsphereObj.put("userTags", this.getUserTags());
        vsphereObj.put("assigneeClusterNodeToken", this.getClusterNode());
        vsphereObj.put("uuid", this.getUuid().toString());
        return vsphereObj;
    }

    /**
     * Uses the same nine fields as equals, so equal credentials hash alike. uuid,
     * plainTextPassword, the cluster node token and resetPassword take no part.
     */
    @Override
    public int hashCode() {
        return
            new HashCodeBuilder(11, 31)
                .append(this.getHostname())
                .append(this.getUsername())
                .append(this.getEncryptedPassword())
                .append(this.getVsphereEventsEnabled())
                .append(this.getSyslogProtocol())
                .append(this.getTarget())
                .append(this.getEsxiHostsWereConfigured())
                .append(this.getConfigureNewEsxiHostsAutomatically())
                .append(this.getUserTags())
                .toHashCode();
    }

    /**
     * Two credentials that differ only in uuid, cluster node, reset flag or plain-text password
     * compare equal. This matters wherever they are held in sets or used as map keys.
     */
    @Override
    public boolean equals(Object obj) {
        if ( (! (obj instanceof VsphereCredential)) || (obj == null) )
            return false;
        if (obj == this)
            return true;

        VsphereCredential another = (VsphereCredential)obj;
        return new EqualsBuilder()
                   .append(this.getHostname(), another.getHostname())
                   .append(this.getUsername(), another.getUsername())
                   .append(this.getEncryptedPassword(), another.getEncryptedPassword())
                   .append(this.getVsphereEventsEnabled(), another.getVsphereEventsEnabled())
                   .append(this.getSyslogProtocol(), another.getSyslogProtocol())
                   .append(this.getTarget(), another.getTarget())
                   .append(this.getEsxiHostsWereConfigured(), another.getEsxiHostsWereConfigured())
                   .append(this.getConfigureNewEsxiHostsAutomatically(), another.getConfigureNewEsxiHostsAutomatically())
                   .append(this.getUserTags(), another.getUserTags())
                   .isEquals();
    }

    public String getClusterNode() {
        return assigneeClusterNodeToken;
    }

    public void setClusterNode(String nodeToken) {
        this.assigneeClusterNodeToken = nodeToken;
    }

    /**
     * Set by setClusterNode or copied by the copy constructor; the other constructors leave it
     * null.
     */
    private String assigneeClusterNodeToken;
    /**
     * Carried through copies, but excluded from equals, hashCode and toJsonObject.
     */
    private boolean resetPassword = false;
}
