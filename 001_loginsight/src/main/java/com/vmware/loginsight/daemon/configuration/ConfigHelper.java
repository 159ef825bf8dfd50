/*
 * Rotates the key that protects stored license keys and the secret fields in configuration
 * sections. It can also switch on the RPC and Cassandra internode security flags. A new random key
 * is drawn at construction. replaceEncryptionKey first re-encrypts every license row in the
 * database with it, then re-encrypts the proxy, authentication, NSX, SMTP, Vrops and Vsphere
 * secrets, and last records the new key in SecurityConfig. Changed sections are staged in
 * updatedConfigs rather than written back, and getConfig reads staged sections first, so later
 * steps build on earlier ones. Callers get the staged sections through getUpdatedConfigs.
 */
package com.vmware.loginsight.daemon.configuration;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.Proxy;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.security.AES;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.config.ProxyConfig;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.database.dao.LicenseDAO;
import com.vmware.loginsight.database.dao.LicenseDO;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/**
 * Re-encrypts stored license keys and config secrets with a newly generated encryption key.
 */
public final class ConfigHelper {
    private final Logger logger = CustomLogger.getLogger(ConfigHelper.class);
    /**
     * Random 32-character key made once per helper; every re-encryption in this instance uses this
     * same value, so the licenses and all config secrets end up under one key.
     */
    private final String newEncryptionKey;
    /**
     * Key in effect when the helper was built; it is used only to restore the licenses after a
     * failed config update.
     */
    private final String currentEncryptionKey;

    private final List<IConfigSectionHandler> configHandlers;
    /**
     * Sections changed by this helper, one entry per section class; a later put for the same class
     * replaces the earlier entry, and getConfig returns these before the original handlers.
     */
    private final Map<Class<? extends IConfigSectionHandler>, IConfigSectionHandler> updatedConfigs = new HashMap<>();
    private final LicenseDAO licenseDAO;
    /**
     * Starts empty and is replaced by loadLicenseDOs; if loading fails it keeps its previous
     * contents, and an empty list makes the license step a no-op that reports success.
     */
    private List<LicenseDO> licenseDOs;

    public ConfigHelper(List<IConfigSectionHandler> configHandlers)
    {
        licenseDAO = new LicenseDAO(false);
        licenseDOs = new ArrayList<>();
        this.configHandlers = configHandlers;
        newEncryptionKey = SecurityUtil.generateRandomString(32);
        SecurityConfig securityConfig = getConfig(SecurityConfig.class);
        // updatedConfigs is still empty at this point, so the key comes from the supplied handlers
        // and not from a staged section.
        currentEncryptionKey = securityConfig.getEncryptionKey();
    }

    public void replaceEncryptionKey()
    {
        logger.info("Starting to replace encryption key.");
        // Licenses must be loaded first, because updateLicenseKey iterates only over licenseDOs.
        loadLicenseDOs();
        logger.info("Encrypting license with new encryption key.");
        // Licenses go first: config secrets are touched only when every license row was rewritten
        // without error.
        boolean updatedLicenseKey = updateLicenseKey();
        if(updatedLicenseKey)
        {
            logger.info("Successfully encrypted license with new encryption key.");
            boolean updatedConfig = replaceConfigEncryptionKey();
            if(!updatedConfig)
            {
                logger.error("Failed to encrypt data in config. Reverting license key encryption.");
                // Licenses are re-encrypted under currentEncryptionKey from the plaintext keys
                // still held in licenseDOs, which undoes the rotation in the database.
                recoverLicenseKey();
                // Some sections may have been staged before the failing one threw. Clearing makes
                // getUpdatedConfigs return an empty list, and it also drops any sections staged by
                // enableThriftMtlsAndCassandraInternodeSslConfig.
                updatedConfigs.clear();
            }
            else
            {
                logger.info("Successfully encrypted data in config with new encryption key.");
            }

        }
        else {
            // On license failure the config sections are not touched and updatedConfigs is left as
            // it was.
            logger.error("Failed to encrypt data with new encryption key.");
        }
    }

    /**
     * Sets secure RPC, authenticated RPC and Cassandra internode SSL encryption to true
     * where they are not enabled yet.
     *
     * @return true if Config Changes are made else false
     */

    public boolean enableThriftMtlsAndCassandraInternodeSslConfig() {
        // Each flag is checked on its own, so a call where all three are already true stages
        // nothing and returns false. Calling this before replaceEncryptionKey lets
        // updateSecurityConfig start from the staged SecurityConfig and keep these flags.
        boolean configChanged = false;
        SecurityConfig securityConfig = this.getConfig(SecurityConfig.class);
        CassandraConfig cassandraConfig = this.getConfig(CassandraConfig.class);
        if (!securityConfig.getSecureRpc()){
            securityConfig.setSecureRpc(true);
            // Putting the same SecurityConfig object twice is harmless, since the map keeps one
            // entry per class.
            updatedConfigs.put(SecurityConfig.class, securityConfig);
            configChanged = true;
        }
        if (!securityConfig.getAuthRpc()){
            securityConfig.setAuthRpc(true);
            updatedConfigs.put(SecurityConfig.class, securityConfig);
            configChanged = true;
        }
        if (!cassandraConfig.getServerInternodeSSLEncryption()) {
            cassandraConfig.setServerInternodeSSLEncryption(true);
            updatedConfigs.put(CassandraConfig.class, cassandraConfig);
            configChanged = true;
        }
        return configChanged;
    }

    public void recoverLicenseKey()
    {
        // Reuses the license loop with the old key; the boolean result is dropped, so failures
        // here are only logged.
        updateLicenseKey(currentEncryptionKey);
    }

    public List<IConfigSectionHandler> getUpdatedConfigs() {
        // Returns a new list on each call; changing the list does not change the staged map, but
        // the section objects in it are the staged ones.
        return new ArrayList<>(updatedConfigs.values());
    }

    private boolean replaceConfigEncryptionKey()
    {
        boolean result = true;
        try {
            // Sections are processed in a fixed order and each is staged right after it succeeds.
            // The first exception stops the rest, so a partial set may already be in
            // updatedConfigs.
            ProxyConfig proxyConfig = updateProxyConfig();
            updatedConfigs.put(ProxyConfig.class, proxyConfig);

            AuthenticationConfig authConfig = updateAuthenticationConfig();
            updatedConfigs.put(AuthenticationConfig.class, authConfig);

            NSXConfig nsxConfig = updateNsxConfig();
            updatedConfigs.put(NSXConfig.class, nsxConfig);

            SmtpConfig smtpConfig = updateSmtpConfig();
            updatedConfigs.put(SmtpConfig.class, smtpConfig);

            VropsConfig vropsConfig = updateVropsConfig();
            updatedConfigs.put(VropsConfig.class, vropsConfig);

            VsphereConfig vsphereConfig = updateVsphereConfig();
            updatedConfigs.put(VsphereConfig.class, vsphereConfig);

            // SecurityConfig is updated last, so the stored key changes only once every secret has
            // been re-encrypted under it.
            SecurityConfig securityConfig = updateSecurityConfig();
            updatedConfigs.put(SecurityConfig.class, securityConfig);
        }
        catch(Exception e)
        {
            // Any exception, including the decryption checks in the update methods, becomes a
            // false return instead of propagating.
            logger.warn("Failed replacing configs encryption key:" + e.getMessage());
            result = false;
        }

        return result;
    }

    private void loadLicenseDOs()
    {
        try {
            // Only CassandraException is caught and logged; other runtime exceptions propagate out
            // of replaceEncryptionKey.
            licenseDOs = licenseDAO.loadAllLicenses();
        } catch (CassandraException ignore) {
            logger.warn("Failed to load licenseDOs");
        }
    }

    private boolean updateLicenseKey()
    {
        return updateLicenseKey(newEncryptionKey);
    }

    private boolean updateLicenseKey(String encryptionKey)
    {
        boolean result = true;
        // Each license is tried on its own. One failing row sets the result to false, but the loop
        // still rewrites the rest; an empty list returns true.
        for(LicenseDO license : licenseDOs)
        {
            try
            {
                // license.key is the plaintext key held in memory; only its encrypted form is
                // written, under license.id.
                licenseDAO.updateLicenseKeyById(license.id, AES.encrypt(license.key, encryptionKey));
            }
            catch (Exception e)
            {
                logger.error("Failed to update license key: "+e.getMessage());
                result = false;
            }
        }
        return result;
    }

    private SecurityConfig updateSecurityConfig()
    {
        SecurityConfig securityConfig = (SecurityConfig)getConfig(SecurityConfig.class);
        String oldEncryptionKey = securityConfig.getEncryptionKey();
        securityConfig.setEncryptionKey(newEncryptionKey);
        // The previous key is kept in oldEncryptionKey alongside the new one.
        securityConfig.setOldEncryptionKey(oldEncryptionKey);
        return securityConfig;
    }

    private VsphereConfig updateVsphereConfig() throws Exception
    {
        VsphereConfig vsphereConfig = (VsphereConfig)getConfig(VsphereConfig.class);
        for(VsphereCredential vsphere : vsphereConfig.credentials) {
            String unencryptedPassword = vsphere.unencryptedPassword();
            // A credential marked as having a password whose plaintext comes back empty could not
            // be recovered. Throwing stops the whole config rotation instead of storing an empty
            // password under the new key.
            if (vsphere.getPasswordIsSet() && StringUtils.empty(unencryptedPassword)) {
                throw new Exception("Failed to decrypt Vsphere password:" + vsphere.getUuid());
            }
            // Credentials without a password still go through AES.encrypt with whatever
            // unencryptedPassword returned.
            vsphere.setEncryptedPassword(AES.encrypt(unencryptedPassword, newEncryptionKey));
        }
        return vsphereConfig;
    }

    private VropsConfig updateVropsConfig() throws Exception
    {
        VropsConfig vropsConfig = (VropsConfig)getConfig(VropsConfig.class);
        String vropsPassword = vropsConfig.unencryptedPassword();
        // Same rule as the vSphere loop: a set password that comes back empty aborts the rotation.
        if (vropsConfig.getPasswordIsSet() && StringUtils.empty(vropsPassword)) {
            throw new Exception("Failed to decrypt Vrops password");
        }
        vropsConfig.setEncryptedPassword(AES.encrypt(vropsPassword, newEncryptionKey));
        return vropsConfig;
    }

    private SmtpConfig updateSmtpConfig() throws Exception
    {
        SmtpConfig smtpConfig = (SmtpConfig)getConfig(SmtpConfig.class);
        String smtpPassword = smtpConfig.unencryptedPassword();
        // A set SMTP password that decrypts to empty aborts the rotation before anything from this
        // section is staged.
        if (smtpConfig.getPasswordIsSet() && StringUtils.empty(smtpPassword)) {
            throw new Exception("Failed to decrypt Smtp password");
        }
        smtpConfig.setEncryptedPassword(AES.encrypt(smtpPassword, newEncryptionKey));
        return smtpConfig;
    }

    private NSXConfig updateNsxConfig() throws Exception
    {
        NSXConfig nsxConfig = (NSXConfig)getConfig(NSXConfig.class);
        String nsxPassword = nsxConfig.decryptedPassword();
        // A set NSX password that comes back empty from decryptedPassword aborts the rotation.
        if(nsxConfig.getPasswordIsSet() && StringUtils.empty(nsxPassword)) {
            throw new Exception("Failed to decrypt NSX password");
            }
        nsxConfig.setEncryptedPassword(AES.encrypt(nsxPassword, newEncryptionKey));
        return nsxConfig;
    }

    private AuthenticationConfig updateAuthenticationConfig() throws Exception
    {
        AuthenticationConfig authConfig = (AuthenticationConfig)getConfig(AuthenticationConfig.class);
        // The three sub-configs are changed in place on one AuthenticationConfig. If a later one
        // throws, the earlier ones are already re-encrypted in memory but the section is not
        // staged, because the put happens only after this method returns.
        ADAuthenticationConfig adAuthConfig = authConfig.getADAuthConfig();
        String adPassword = adAuthConfig.authAdUnencryptedPassword();
        if(adAuthConfig.getAuthAdPasswordIsSet() && StringUtils.empty(adPassword)) {
            throw new Exception("Failed to decrypt AD password");
        }
        adAuthConfig.setAuthAdEncryptedPassword(AES.encrypt(adPassword, newEncryptionKey));

        VIDMAuthenticationConfig vIDMConfig = authConfig.getVIDMAuthConfig();
        String vIDMSecret = vIDMConfig.authVIDMUnencryptedClientSecret();
        if(vIDMConfig.getAuthClientSecretIsSet() && StringUtils.empty(vIDMSecret)) {
            throw new Exception("Failed to decrypt VIDM secret");
        }
        vIDMConfig.setAuthVIDMEncryptedClientSecret(AES.encrypt(vIDMSecret, newEncryptionKey));

        VIDBAuthenticationConfig vIDBConfig = authConfig.getVIDBAuthConfig();
        String vIDBSecret = vIDBConfig.clientSecret();
        if(vIDBConfig.getSecretIsSet() && StringUtils.empty(vIDBSecret)) {
            throw new Exception("Failed to decrypt VIDB secret");
        }
        vIDBConfig.setEncryptedClientSecret(AES.encrypt(vIDBSecret, newEncryptionKey));

        return authConfig;
    }

    private ProxyConfig updateProxyConfig() throws Exception
    {
        ProxyConfig proxyConfig = (ProxyConfig)getConfig(ProxyConfig.class);
        // Proxies are updated in place through the map values; one unreadable password aborts the
        // whole section.
        for(Map.Entry<UUID, Proxy> entry : proxyConfig.getProxies().entrySet()) {
            Proxy proxy = entry.getValue();
            String password = proxy.getPlaintextPassword();
            if(proxy.getPasswordIsSet() && StringUtils.empty(password)) {
                throw new Exception("Failed to decrypt Proxy password");
            }
            proxy.setEncryptedPassword(AES.encrypt(password, newEncryptionKey));
        }
        return proxyConfig;
    }

    // Prefers a section already modified by this helper over the original configuration
    @SuppressWarnings("unchecked")
    private <T extends IConfigSectionHandler> T getConfig(Class<? extends IConfigSectionHandler> section) {
        IConfigSectionHandler handler = updatedConfigs.get(section);
        // The cast is unchecked and T is inferred from the caller's assignment, so a class that
        // does not match it fails with ClassCastException at the call site.
        return (T)(handler == null ? ConfigurationHolder.getConfiguration(configHandlers, section) : handler);
    }
}
