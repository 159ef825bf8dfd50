/*
 * Tracks whether FIPS mode is on and derives keystore types, key and trust algorithm names, file
 * paths and the keytool command from that state. The state lives in one static volatile flag.
 * initializeFIPSMode sets it at startup, and a SecurityConfig reconfigure can later turn it on by
 * running an external script through enableFIPSMode. Each getter reads the flag at the moment it
 * is called, so callers that cache a path or type across a mode change keep the old value.
 * External commands run through runCommand, which gathers stdout and stderr into byte buffers that
 * the callers then inspect and log.
 */
package com.vmware.loginsight.commons.security;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.crypto.Cipher;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.CryptoServicesRegistrar;

/*
 * FIPS provides support for enabling FIPS mode via an external script.
 * Use methods from this class instead of direct calls to the script.
 */

public class FIPS implements Configurable {
    
    protected static final Logger logger = CustomLogger.getLogger(FIPS.class);
    /**
     * Static and volatile so that every thread sees a mode change at once; all mode-dependent
     * getters read it on each call.
     */
    private static volatile boolean fipsModeEnabled = false;
    private static final FIPS instance = new FIPS();
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections
            .singleton(SecurityConfig.class);
    
    private FIPS() {
    }
    
    public static synchronized FIPS getInstance() {
        return instance;
    }
    
    public void initializeFIPSMode(boolean fipsEnabled) {
        fipsModeEnabled = fipsEnabled;
        logger.info("Initialize FIPS mode: " + (fipsModeEnabled ? "enabled" : "disabled"));
        if (fipsModeEnabled) {
            // Logs the Bouncy Castle registrar's approved-only state; nothing here changes that
            // state.
            logger.info("BCFIPS approved mode changed to: " + CryptoServicesRegistrar.isInApprovedOnlyMode());

            Provider provider = Security.getProvider("BCJSSE");
            if (provider != null) {
                logger.info("Setting alias for SunX509");
                // Maps the SunX509 name onto algorithms that the Bouncy Castle JSSE provider
                // registers, so code asking it for "SunX509" trust or key manager factories gets
                // PKIX and X.509.
                provider.put("Alg.Alias.TrustManagerFactory.SUNX509", PKIX);
                provider.put("Alg.Alias.KeyManagerFactory.SUNX509", XDOT509);
            } else {
                logger.error("BouncyCastle JSSE provider not found");
            }

            // A leftover in-progress flag file is replaced by a finished flag; if that file cannot
            // be created, only an error is logged and startup continues.
            if (Paths.get(IInstallationNames.SSL_FIPS_MODE_IN_PROGRESS_FLAG).toFile().exists()) {
                Paths.get(IInstallationNames.SSL_FIPS_MODE_IN_PROGRESS_FLAG).toFile().delete();
                try {
                    Paths.get(IInstallationNames.SSL_FIPS_MODE_FINISHED_FLAG).toFile().createNewFile();
                } catch (IOException e) {
                    logger.error("Unable to create file: " + IInstallationNames.SSL_FIPS_MODE_FINISHED_FLAG);
                }
            }
        }
        // The status script runs on every call, whether FIPS is enabled or not.
        getInstance().logFIPSStatusInDetails();
    }
    
    public boolean isFIPSModeEnabled() {
        return fipsModeEnabled;
    }
    
    /*
     * Enable FIPS mode
     */
    public void enableFIPSMode() throws Exception {
        if (fipsModeEnabled) {
            throw new Exception("FIPS mode already enabled.");
        }
        logger.info("enabling FIPS mode");
        // The flag is set only if the script returns without throwing, so a failed attempt leaves
        // the mode off and a later reconfigure can try again.
        runFIPSEnableScript();
        fipsModeEnabled = true;
    }
    
    /*
     * Calls external script to enable FIPS mode
     */
    private void runFIPSEnableScript() throws Exception {
        logger.info("Enabling FIPS mode.");
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        runCommand(stderr, stdout, "--all", "--on", "--restart");
        logger.info("Script output.");
        
        // Any stderr output, even a warning, is treated as failure, and the stderr text becomes
        // the exception message.
        if (stderr.size() > 0) {
            logger.error(stderr);
            throw new Exception(stderr.toString());
        }
        if (stdout.size() > 0) {
            logger.info(stdout);
        }
    }
    
    private void logFIPSStatusInDetails() {
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        // Unlike enabling, stderr output here is only logged and never thrown.
        runCommand(stderr, stdout, "--all", "--status");
        logger.info("FIPS status checked.");

        if (stderr.size() > 0) {
            logger.error(stderr);
        }
        if (stdout.size() > 0) {
            logger.info(stdout);
        }

        try {
            // Only logged; if the lookup fails the value is skipped without a log line.
            int maxKeySize = Cipher.getMaxAllowedKeyLength("AES");
            logger.info("Max Key Size for AES : " + maxKeySize);
        } catch (Exception ignored) {
        }
    }


    private void runCommand(ByteArrayOutputStream stderr, ByteArrayOutputStream stdout, String... args) {
        MaskedCommand command = new MaskedCommand();
        // The script path comes first and the given flags follow in order.
        command.add(FileManager.getUnsafeLocationInApplication(IInstallationNames.FIPS_SCRIPT));
        for (String arg : args) {
            command.add(arg);
        }
        try {
            ProcessExecutor process = new ProcessExecutor(new PrintStream(stdout), new PrintStream(stderr), command, true, true);
            process.startProcessAndWait();
            logger.info("FIPS run command success.");
        } catch (Exception e) {
            logger.info("FIPS run command failed.");
            logger.warn(e);
            // The exception text is written into the caller's stderr buffer, so callers see a
            // failed launch the same way as a script that wrote to stderr.
            new PrintStream(stderr).print(e);
        }
    }
    
    private void onConfigure(SecurityConfig securityConfig) {
        if (null != securityConfig) {
            logger.info(String.format("Triggered FIPS mode change. Current status: %b, new status: %b",
                    fipsModeEnabled, securityConfig.getFipsEnabled()));
            
            // Turns FIPS on only when the config asks for it and it is currently off; a config
            // with FIPS off never disables it, and failures are logged rather than passed on to
            // the configuration framework.
            if (securityConfig.getFipsEnabled() && !fipsModeEnabled) {
                try {
                    enableFIPSMode();
                } catch (Exception e) {
                    logger.error("Error during enabling FIPS mode", e);
                }
            }
        }
    }
    
    @Override
    public synchronized void configure(Collection<IConfigSectionHandler> configs)
            throws ConfigurationException {
        // Do nothing
    }
    
    @Override
    public synchronized boolean reconfigure(
            Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {
        if (dryRun) {
            return false;
        }
        // A missing SecurityConfig section reaches onConfigure as null and is ignored there. The
        // method always returns false.
        onConfigure(ConfigurationHolder.getConfiguration(configs,
                SecurityConfig.class));
        return false;
    }
    
    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }
    

    /* Provider and KeyStore types */
    public static final String BCFIPS = "BCFIPS";
    public static final String BCFKS = "BCFKS";
    public static final String JKS = "JKS";

    /* Key algorithm */
    public static final String SUNX509 = "SunX509";
    public static final String XDOT509 = "X.509";

    /* Trust algorithm */
    public static final String PKIX = "PKIX";
    
    public String getKeyStoreType() {
        // FIPS mode selects BCFKS; otherwise the JKS name is returned even though
        // getKeyStoreInstance uses the platform default type.
        return isFIPSModeEnabled() ? BCFKS : JKS;
    }
    
    public String getKeyAlgorithm() {
        return isFIPSModeEnabled() ? XDOT509 : SUNX509;
    }
    
    public String getTrustAlgorithm() {
        // In FIPS mode the trust algorithm is X.509, the same name returned for keys.
        return isFIPSModeEnabled() ? XDOT509 : PKIX;
    }
    
    public KeyStore getKeyStoreInstance() throws KeyStoreException {
        return isFIPSModeEnabled() ? KeyStore.getInstance(BCFKS) : KeyStore.getInstance(KeyStore.getDefaultType());
    }
    
    /*
     * Tomcat keystore functions
     */
    public String getTomcatKeyStorePath() {
        return isFIPSModeEnabled() ? IInstallationNames.SSL_TOMCAT_KEYSTORE_BCFKS_PATH : IInstallationNames.SSL_TOMCAT_KEYSTORE_PATH;
    }
    
    public String getTomcatKeyStoreShortPath() {
        return isFIPSModeEnabled() ? IInstallationNames.SSL_TOMCAT_KEYSTORE_BCFKS_SHORT_PATH : IInstallationNames.SSL_TOMCAT_KEYSTORE_SHORT_PATH;
    }
    
    /*
     * TrustStore functions
     */
    public String getTrustStorePath() {
        return isFIPSModeEnabled() ? IInstallationNames.SSL_TRUSTSTORE_BCFKS_PATH : IInstallationNames.SSL_TRUSTSTORE_PATH;
    }
    
    public String getCacertsDefaultPath() {
        return isFIPSModeEnabled() ? IInstallationNames.SSL_TRUSTED_CERTIFICATES_FIPS_PATH_DEFAULT : IInstallationNames.SSL_TRUSTED_CERTIFICATES_PATH_DEFAULT;
    }

    public String getTrustedCertificatesPath() {
        // The same path is used in both modes, unlike the other path getters.
        return IInstallationNames.SSL_TRUSTED_CERTIFICATES_PATH;
    }
    
    /*
     * KeyStore functions
     */
    public String getKeyStorePath() {
        return isFIPSModeEnabled() ? IInstallationNames.SSL_KEYSTORE_BCFKS_PATH : IInstallationNames.SSL_KEYSTORE_PATH;
    }
    
    public String getKeytool() {
        return isFIPSModeEnabled() ? IInstallationNames.KEYTOOL_SCRIPT : "keytool";
    }

    public void convertTomcatKeystoreToBCFKS(String password) {
        logger.info("Converting tomcat keystore to BCFKS inplace.");

        // The file is the one getTomcatKeyStorePath picks for the current mode; it is both source
        // and destination, so the conversion rewrites it in place.
        File keystore = FileManager.getUnsafeFileInApplication(getInstance().getTomcatKeyStorePath());
        MaskedCommand command = new MaskedCommand();
        command.add(getKeytool());
        command.add("-importkeystore");
        command.add("-srckeystore");
        command.add(keystore.toString());
        command.add("-srcstoretype");
        command.add(JKS);
        command.add("-srcstorepass");
        // Both passwords go through addMasked rather than add, and the same password is used to
        // read the JKS store and to write the BCFKS store.
        command.addMasked(password);
        command.add("-destkeystore");
        command.add(keystore.toString());
        command.add("-deststoretype");
        command.add(BCFKS);
        command.add("-deststorepass");
        command.addMasked(password);

        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        try {
            ProcessExecutor process = new ProcessExecutor(new PrintStream(stdout), new PrintStream(stderr), command, true, true);
            process.startProcessAndWait();
            if (stdout.size() > 0) {
                logger.info(stdout);
            }
            // Stderr output only changes which message is logged; this method never throws, so
            // callers get no signal that the conversion failed.
            if (stderr.size() > 0) {
                logger.error(stderr);
            } else {
                logger.info("Successfully converted tomcat keystore into BCFKS format.");
            }
        } catch (Exception e) {
            logger.error("Unable to convert tomcat keystore to BCFKS format.", e);
        }
    }
}
