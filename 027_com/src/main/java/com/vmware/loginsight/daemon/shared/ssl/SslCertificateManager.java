/*
 * Keeps the local SSL keystore, the keystore kept in the cluster database and the CA truststore in
 * step, and reads certificate details out of the local keystore. One singleton holds the
 * configuration, a listener set and a single-threaded scheduler; configure/reconfigure and init
 * decide which periodic tasks run on that scheduler. Every method that rewrites a keystore first
 * discards the scheduler, does its work and then schedules the periodic tasks again, so they never
 * run alongside a manual update. Keystore changes reach listeners through delayed tasks on the
 * same scheduler. Flag files written by external scripts steer what the periodic keystore check
 * does.
 */
package com.vmware.loginsight.daemon.shared.ssl;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.ProcessExecutorUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.commons.ssl.ISslCertificateChangedListener;
import com.vmware.loginsight.commons.ssl.ISslCertificateDao;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.SslCertificateManagerConfig;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.daemon.protocol.commands.AddCACertResponse;
import com.vmware.loginsight.daemon.protocol.commands.CertOrganizationInfo;
import com.vmware.loginsight.daemon.protocol.commands.CertValidationPeriod;
import com.vmware.loginsight.daemon.protocol.commands.CertificateInfo;
import com.vmware.loginsight.daemon.protocol.commands.GetClusterCertificateResponse;
import com.vmware.loginsight.daemon.protocol.commands.RemoveCACertResponse;
import com.vmware.loginsight.daemon.protocol.commands.SetClusterSslCertResponse;
import com.vmware.loginsight.daemon.shared.executors.ExternalProcessExecutor;
import com.vmware.loginsight.database.dao.CACertificateDO;
import com.vmware.loginsight.database.dao.SslCertificateDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.Logger;

/**
 * A service which handles the periodic synchronization and update of SSL certificates with the support of Cassandra
 */
public class SslCertificateManager implements Configurable {

    private static Logger logger = CustomLogger.getLogger(SslCertificateManager.class);
    /**
     * Truststore check period in seconds, used both as the initial delay and as the period, so the
     * first check runs one minute after scheduling.
     */
    public static final int DEFAULT_CA_CERT_PERIODIC_UPDATE_INTERVAL_SECONDS = 60;

    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static SslCertificateManager instance = new SslCertificateManager();
    /**
     * The configuration sections this component receives in configure and reconfigure.
     */
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Stream.of(SslCertificateManagerConfig.class, LogImporterConfig.class, AuthenticationConfig.class).collect(Collectors.toSet());

    /**
     * Reads and writes the cluster and default keystore blobs, their checksums and the
     * custom-certificate status; protected so a subclass can substitute its own DAO.
     */
    protected ISslCertificateDao sslCertificateReader = new SslCertificateDAO();

    /**
     * Null until onConfigure receives a section, which is why several methods check for null
     * before using it.
     */
    protected SslCertificateManagerConfig sslCertConfig;
    private LogImporterConfig logImporterConfig;
    /**
     * The synchronized wrapper serializes add calls from different threads; being a set,
     * registering the same listener twice keeps one entry.
     */
    private final Set<ISslCertificateChangedListener> sslChangedListeners = Collections.synchronizedSet(new HashSet<>());
    /**
     * Replaced by restartTasksExecutor; each replacement drops every scheduled task, so callers
     * must schedule the periodic tasks again.
     */
    protected ScheduledExecutorService scheduledExecutorService;
    /**
     * Built with a one-minute window (60000 ms); checkAndUpdateKeystore sends its failure warnings
     * through it instead of straight to the logger.
     */
    private LogWarningSuppressor checkAndUpdateWarningLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));

    /**
     * Set once by init; the scheduling methods do nothing while it is false, so configuration that
     * arrives before init schedules no tasks.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * @return The single SslCertificateManager instance
     */
    public static SslCertificateManager getInstance() {
        return instance;
    }

    protected SslCertificateManager() {
    }

    /**
     * Initiates the certificate manager, and begins the periodic tasks involved.
     */
    public synchronized void init() {

        // getAndSet lets only the first call continue; later calls log and return without touching
        // the scheduler.
        if (isInitialized.getAndSet(true)) {
            logger.info("SslCertificateManager already initialized");
            return;
        }

        // Init executor
        restartTasksExecutor();

        // With no configuration yet or sync disabled, neither periodic check is scheduled here,
        // not even the truststore check; a later onConfigure schedules the keystore and truststore
        // checks, but the expiration check is only ever scheduled from here.
        if (null == sslCertConfig || !sslCertConfig.isSslCertSyncEnabled()) {
            return;
        }

        // Start periodic keystore and truststore checks
        schedulePeriodicCheckAndUpdate();

        // Start periodic date check for expired certificates
        schedulePeriodicExpirationDateCheck();
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // Initial configuration and live reconfiguration share the same handling.
        onConfigure(configs);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // A dry run changes nothing; both paths return false.
        if (dryRun) {
            return false;
        }
        onConfigure(configs);
        return false;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    /**
     * Registers the given listener to receive SSL certificate change update messages from the certificate manager
     *
     * @param listener a receiver instance of the message
     */
    public void registerListener(ISslCertificateChangedListener listener) {
        sslChangedListeners.add(listener);
    }

    /**
     * Retrieves the cluster keystore, saving the local keystore to the cluster first if none is stored yet
     *
     * @return a byte array of the keystore file
     */
    public byte[] getClusterKeystoreBlob() throws Exception {
        // The first request seeds the cluster copy from the local keystore file, recording whether
        // a custom certificate file exists, then reads the blob back from the DAO.
        if (null == sslCertificateReader.getClusterBlob()) {
            updateClusterKeystoreFromLocalFile(true);
        }
        return sslCertificateReader.getClusterBlob();
    }

    /**
     * @return the default (without custom certificate) cluster keystore
     */
    public byte[] getClusterDefaultKeystoreBlob() throws Exception {
        return sslCertificateReader.getDefaultClusterKeystoreBlob();
    }

    /**
     * @return true if custom certificate file is used, false if the default certificate is used
     */
    public boolean isCustomCertificateUsed() throws Exception {
        return sslCertificateReader.isCustomCertificateUsed();
    }

    /**
     * Replaces the local keystore with the given one if it differs.
     *
     * @param blob The SSL keystore file as a byte array
     * @return true if the local keystore was replaced, false otherwise
     */
    public synchronized boolean updateLocalCertificate(byte[] blob) throws Exception {
        // Both sections are needed: sslCertConfig for the sync flag and delays, logImporterConfig
        // for the keystore password used by other methods.
        if (null == sslCertConfig || null == logImporterConfig) {
            logger.info("Not updating local certificate for now since the configuration is missing, the periodic update task will update the file once the configuration is available");
            return false;
        }
        if (!sslCertConfig.isSslCertSyncEnabled()) {
            logger.info("Not updating certificate file since sync is not enabled");
            return false;
        }
        // A null blob is refused before the scheduler is touched, so the periodic tasks keep
        // running.
        if (null == blob) {
            logger.warn("Got a null certificate file, not updating local keystore");
            return false;
        }

        // Shutdown the executor to prevent new tasks from being scheduled
        restartTasksExecutor();

        // Write new certificate to disk
        boolean changed = saveLocalKeystore(blob);
        // Reschedule periodic tasks
        schedulePeriodicCheckAndUpdate();
        // The result only says whether the file content changed; the periodic tasks are scheduled
        // again either way.
        return changed;
    }

    /**
     * Restores the default cluster keystore
     */
    public synchronized SetClusterSslCertResponse restoreDefaultClusterCertificate() throws Exception {
        SetClusterSslCertResponse response = new SetClusterSslCertResponse();
        // The shortcut applies only when sync is enabled and the cluster checksum equals the
        // default checksum; with sync disabled the method always goes on.
        if (sslCertConfig.isSslCertSyncEnabled() &&
                sslCertificateReader.getClusterKeystoreChecksum().equals(sslCertificateReader.getDefaultClusterKeystoreChecksum())) {
            logger.info("Default keystore already in use, not updating");
            response.succeed = true;
            return response;
        }
        // The default is seeded from the getKeyStorePath file, not from the getTomcatKeyStorePath
        // file that the other local reads use.
        if (null == sslCertificateReader.getDefaultClusterKeystoreBlob()) {
            logger.info("No cluster default ssl keystore was found, saving local default keystore as the cluster default");
            sslCertificateReader.saveDefaultClusterKeystoreBlob(java.nio.file.Files.readAllBytes(FileManager.getUnsafeFileInApplication(FIPS.getInstance().getKeyStorePath()).toPath()));
        }

        //Shutdown the executor to prevent new tasks from being scheduled
        restartTasksExecutor();


        // With sync disabled, the scheduler was replaced above and nothing is scheduled again
        // here.
        if (sslCertConfig.isSslCertSyncEnabled()) {
            // Outside FIPS mode the cluster copy is set to the default blob with custom status
            // false first, then the same bytes are written locally, which notifies listeners only
            // if the local file actually differed.
            if (!FIPS.getInstance().isFIPSModeEnabled()){
                sslCertificateReader.saveClusterKeystoreBlob(sslCertificateReader.getDefaultClusterKeystoreBlob(), false);
                // Write new keystore to disk
                saveLocalKeystore(sslCertificateReader.getDefaultClusterKeystoreBlob());
            } else {
                // In FIPS mode the default is written locally first, converted on a virtual
                // appliance, and then pushed back to the cluster from the local file, so the
                // cluster receives the bytes as they are after conversion.
                saveLocalKeystore(sslCertificateReader.getDefaultClusterKeystoreBlob());
                if (VirtualApplianceUtils.isVirtualAppliance()) {
                    FIPS.getInstance().convertTomcatKeystoreToBCFKS(logImporterConfig.getSyslogSslKeystorePassword());
                }
                // the following method should be run also on none virtual appliance to make sure keystore in BCFKS format is saved
                updateClusterKeystoreFromLocalFile(true);
            }
            schedulePeriodicCheckAndUpdate();
        }

        // Reported as success whether or not any file changed.
        response.succeed = true;
        return response;
    }

    /**
     * Invoked at the "unbootstrap" flow. Shuts down the scheduled tasks executor and invokes the SSL generation script.
     */
    public void unbootstrap() throws Exception {
        // The scheduler is shut down but not recreated, so no periodic task runs afterwards until
        // restartTasksExecutor is called again.
        logger.info("Unbootstrapping..");
        // Disable periodic checks using this service
        if (null != scheduledExecutorService) {
            scheduledExecutorService.shutdownNow();
            // Waits up to five seconds for a task that is already running to stop.
            scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
        }

        // Generate a new keystore
        logger.info("Generating new keystore");
        runGenerateSslScript();
    }

    /**
     * Runs the custom SSL script and saves the resulting keystore to the cluster
     *
     * @return a SetClusterSslCertResponse instance describing the command execution result
     */
    public synchronized SetClusterSslCertResponse updateClusterCertificate() throws Exception {
        // Success and failure are both reported through the response; only exceptions thrown by
        // the helpers propagate.
        SetClusterSslCertResponse response = new SetClusterSslCertResponse();

        //Shutdown the executor to prevent new tasks from being scheduled
        restartTasksExecutor();

        // Run SSL script
        ProcessExecutorUtils.ProcessExecutorResult result = runSslScript();
        // The exit code is reported in both outcomes; zero is treated as success.
        response.setExitCode(result.exitCode);
        if (result.exitCode == 0) {
            // On success, output on stderr is only logged as a warning.
            if (StringUtils.notEmpty(result.stdErr)) {
                logger.warn(result.stdErr);
            }
            response.succeed = true;
            if (sslCertConfig.isSslCertSyncEnabled()) {
                // The script leaves its result at the getTomcatKeyStorePath file; that file is
                // stored in the cluster marked as custom, and listeners are notified directly
                // because saveLocalKeystore is not involved.
                File keystore = FileManager.getUnsafeFileInApplication(FIPS.getInstance().getTomcatKeyStorePath());
                sslCertificateReader.saveClusterKeystoreBlob(java.nio.file.Files.readAllBytes(keystore.toPath()), true);
                // notify listeners of new certificate
                notifyListenersOnCertificateUpdate();
            }
        } else {
            response.succeed = false;
            // On failure the script's stderr becomes the error text.
            response.error = result.stdErr;
        }
        // Scheduled again after both success and failure.
        schedulePeriodicCheckAndUpdate();
        return response;
    }

    /**
     * Converts one certificate into the response form; shared by getClusterCertificate and
     * callable from outside.
     */
    public static CertificateInfo getCertificateInfo(X509Certificate x509cert) {
        CertificateInfo certificateInfo = new CertificateInfo();
        certificateInfo.owner = getOrganizationInfo(x509cert.getSubjectX500Principal());
        certificateInfo.issuer = getOrganizationInfo(x509cert.getIssuerX500Principal());
        // BigInteger.intValue keeps the low 32 bits, which are then shown as lowercase hex, for
        // example serial 255 gives "ff".
        certificateInfo.serialNum = Integer.toHexString(x509cert.getSerialNumber().intValue());

        CertValidationPeriod validityPeriod = new CertValidationPeriod();
        // Dates use Date.toString, the format that checkCertificateExpirationDate parses later, so
        // the two must change together.
        validityPeriod.fromDate = x509cert.getNotBefore().toString();
        validityPeriod.untilDate = x509cert.getNotAfter().toString();
        certificateInfo.validityPeriod = validityPeriod;

        return certificateInfo;
    }

    private static CertOrganizationInfo getOrganizationInfo(X500Principal principal) {
        CertOrganizationInfo certOrganizationInfo = new CertOrganizationInfo();
        // getName returns the distinguished name as a comma-separated string such as
        // "CN=host,O=Org,C=US", which here fills commonName, organization and country.
        String dn = principal.getName();
        try {
            LdapName ldapDN = new LdapName(dn);
            for(Rdn rdn: ldapDN.getRdns()) {
                String type = rdn.getType();
                String value = rdn.getValue().toString();
                // Type names are matched exactly; any other attribute is logged and skipped, and
                // when a type repeats, the RDN handled last overwrites the earlier one.
                switch(type) {
                    case "CN": certOrganizationInfo.commonName = value; break;
                    case "OU": certOrganizationInfo.organizationUnit = value; break;
                    case "O": certOrganizationInfo.organization = value; break;
                    case "L": certOrganizationInfo.locality = value; break;
                    case "ST": certOrganizationInfo.stateProvince = value; break;
                    case "C": certOrganizationInfo.country = value; break;
                    default: logger.warn("Unexpected type: " + type);
                }
            }
        } catch (InvalidNameException e) {
            // On a parse failure the partly filled or empty object is still returned.
            logger.error("Failed to parse certificate data: ", e);
        }

        return certOrganizationInfo;
    }


    /**
     * Loads keystore of current instance and returns certificate data
     */
    public synchronized GetClusterCertificateResponse getClusterCertificate() throws Exception{

        GetClusterCertificateResponse response = new GetClusterCertificateResponse();
        ArrayList<CertificateInfo> certificates = new ArrayList<>();
        // Attached before the try, so a failure still returns an empty list rather than null.
        response.certificates = certificates;
        try {
            // Requires logImporterConfig; if it is still null the resulting exception lands in the
            // catch below and the response reports failure.
            String keystorePass = logImporterConfig.getSyslogSslKeystorePassword();
            String alias = "";
            boolean isAliasWithPrivateKey = false;
            KeyStore keyStore = FIPS.getInstance().getKeyStoreInstance();

            logger.info("Loading keystore ...");

            // Load the tomcat keystore
            keyStore.load(new FileInputStream(FileManager.getLocationInApplication(FIPS.getInstance().getTomcatKeyStorePath())), keystorePass.toCharArray());

            // load the key entry from the keystore
            Enumeration<String> es = keyStore.aliases();
            // Stops at the first alias holding a key entry; certificate-only entries are skipped.
            while (es.hasMoreElements()) {
                alias = es.nextElement();
                if (isAliasWithPrivateKey = keyStore.isKeyEntry(alias)) {
                    logger.info("Found Private key entry.");
                    break;
                }
            }
            // A keystore with no key entry gives success with an empty certificate list.
            if (isAliasWithPrivateKey) {
                // The entry is opened with the same password as the keystore itself.
                KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(keystorePass.toCharArray()));
                pkEntry.getPrivateKey();
                logger.info("Reading certificate chain ...");
                // Each certificate in the stored chain is converted in the order the keystore
                // returns it.
                Certificate[] chain = keyStore.getCertificateChain(alias);
                logger.info("Found " + chain.length + " certificates in certificate chain");
                for (Certificate cert : chain) {
                    X509Certificate certX509 = (X509Certificate) cert;
                    certificates.add(getCertificateInfo(certX509));
                }
            }

            response.succeed = true;
            return response;

        } catch (Exception e) {
            // Any failure while loading or reading becomes an unsuccessful response with the
            // exception's message instead of being thrown.
            response.succeed = false;
            response.error = e.getLocalizedMessage();
            logger.error("Failed to read certificate data", e);
        }

        return response;
    }

    public AddCACertResponse addClusterCACertificate(byte[] caCertBlob, String alias) {
        // Adding and removing CA certificates is handled entirely by CACertificateDO; this class
        // adds no checks.
        return CACertificateDO.addClusterCACertificate(caCertBlob, alias);
    }

    public RemoveCACertResponse removeClusterCACertificate(String thumbprint) {
        return CACertificateDO.removeClusterCACertificate(thumbprint);
    }

    /**
     * Executes the custom SSL script.
     *
     * @return Wrapper for the external process result
     */
    private ProcessExecutorUtils.ProcessExecutorResult runSslScript() throws Exception {
        // The command is wrapped in MaskedCommand and that wrapper is what gets logged.
        File scriptFile = FileManager.getFileInApplication(IInstallationNames.SSL_CUSTOM_SCRIPT);
        MaskedCommand commands = new MaskedCommand(scriptFile.getAbsolutePath());
        logger.info("Running SSL script: " + commands);
        ProcessExecutorUtils.ProcessExecutorResult result = ProcessExecutorUtils.executeProcess(commands);
        logger.info("SSL script result: " + result.toString());
        return result;
    }

    /**
     * Executes the SSL script to generate a new keystore
     *
     * @return Wrapper for the external process result
     */
    private ProcessExecutorUtils.ProcessExecutorResult runGenerateSslScript() throws Exception {
        // Same steps as runSslScript, but with the script that generates a new keystore.
        File scriptFile = FileManager.getFileInApplication(IInstallationNames.SSL_GENERATE_SCRIPT);
        MaskedCommand commands = new MaskedCommand(scriptFile.getAbsolutePath());
        logger.info("Running SSL script: " + commands);
        ProcessExecutorUtils.ProcessExecutorResult result = ProcessExecutorUtils.executeProcess(commands);
        logger.info("SSL script result: " + result.toString());
        return result;
    }

    /**
     * If the given keystore file is different than the existing one, writes the new file to the keystore file's path
     *
     * @param newKeystore the new file to replace the existing one
     * @return true if the file was replaced, false if not
     */
    private boolean saveLocalKeystore(byte[] newKeystore) throws Exception {
        // Writes only when content differs: checksums of the new bytes and the current file are
        // compared, and on a match nothing is written and no listener is notified.
        logger.info("saveLocalKeystore");
        File existingKeystore = FileManager.getUnsafeFileInApplication(FIPS.getInstance().getTomcatKeyStorePath());
        if (FileUtils.getFileChecksum(newKeystore).equals(FileUtils.getFileChecksum(existingKeystore))) {
            logger.info("Not replacing local keystore file since new file and current file are the same");
            return false;
        }
        logger.info("Replacing local keystore file with the cluster keystore");
        // TRUNCATE_EXISTING without CREATE makes the write fail if the keystore file does not
        // exist yet.
        java.nio.file.Files.write(existingKeystore.toPath(), newKeystore, StandardOpenOption.TRUNCATE_EXISTING);

        // Listeners are notified only after a real write.
        notifyListenersOnCertificateUpdate();
        return true;
    }

    /**
     * The SSL section is replaced only when a non-null, different one arrives, but the scheduler
     * is restarted and the periodic checks are scheduled again on every call, even when nothing
     * changed.
     */
    private synchronized void onConfigure(Collection<IConfigSectionHandler> configs) {
        SslCertificateManagerConfig newSslCertConfig = ConfigurationHolder.getConfiguration(configs, SslCertificateManagerConfig.class);
        if (null != newSslCertConfig && !newSslCertConfig.equals(sslCertConfig)) {
            sslCertConfig = newSslCertConfig;
        }
        restartTasksExecutor();
        schedulePeriodicCheckAndUpdate();

       // logImporterConfig is taken after scheduling; the scheduled tasks start only after their
       // first interval.
       LogImporterConfig newLogImporterConfig = ConfigurationHolder.getConfiguration(configs, LogImporterConfig.class);
       if (null != newLogImporterConfig) {
            logImporterConfig = newLogImporterConfig;
       }
    }

    /**
     * Schedules the certificate expiration date check
     */
    protected void schedulePeriodicExpirationDateCheck() {
        // Before init this does nothing; init calls it after setting the flag.
        if (!isInitialized.get()) {
            logger.warn("SslCertificateManager is not initialized yet");
            return;
        }
        if (sslCertConfig != null) {
            // The first check runs one full interval after scheduling, not straight away.
            scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    checkCertificateExpirationDate();
                }
            }, sslCertConfig.getPeriodicExpirationCheckIntervalSeconds(), sslCertConfig.getPeriodicExpirationCheckIntervalSeconds(), TimeUnit.SECONDS);
        }
    }

    protected void schedulePeriodicCheckAndUpdate() {
        logger.info("schedulePeriodicCheckAndUpdate");
        if (!isInitialized.get()) {
            logger.warn("SslCertificateManager is not initialized yet");
            return;
        }
        // The keystore check is scheduled only with sync enabled; the truststore check below is
        // scheduled whenever the manager is initialized.
        if (sslCertConfig != null && sslCertConfig.isSslCertSyncEnabled()) {
            scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    checkAndUpdateKeystore();
                }
            }, sslCertConfig.getPeriodicUpdateIntervalSeconds(), sslCertConfig.getPeriodicUpdateIntervalSeconds(), TimeUnit.SECONDS);
        }

        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkAndUpdateTruststore();
            }
        }, DEFAULT_CA_CERT_PERIODIC_UPDATE_INTERVAL_SECONDS, DEFAULT_CA_CERT_PERIODIC_UPDATE_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    protected void checkAndUpdateTruststore() {
        logger.info("checkAndUpdateTruststore--");
        // All truststore work is delegated to CACertificateDO.
        CACertificateDO.checkAndUpdateTruststore();
    }

    /**
     * Synchronizes the local keystore with the cluster keystore:
     * 1. A keystore replaced by the API script is saved into the DB and the listeners are notified.
     * 2. After the FIPS script has finished, the cluster keystore is updated from the local file.
     * 3. Missing default or cluster keystores in the DB are saved from the local files.
     * 4. Otherwise, if the cluster keystore checksum differs from the local one, the cluster keystore is written locally.
     */
    private void checkAndUpdateKeystore() {
        // Every failure is caught, because with scheduleAtFixedRate an exception escaping the task
        // would cancel all later runs.
        try {
            logger.info("checkAndUpdateKeystore---");
            // The checks run in a fixed order and the first one that matches ends the run, so a
            // running API script blocks even the replaced-keystore handling below.
            if (Paths.get(IInstallationNames.SSL_API_SCRIPT_IN_PROGRESS_FLAG).toFile().exists()) {
                logger.info("Skipping periodic ssl check since api script is running");
                return;
            }

            // The API script replaced the local keystore: its bytes are stored in the cluster with
            // the custom status taken from the second flag file, both flags are deleted so this
            // happens once, and listeners are notified.
            if (Paths.get(IInstallationNames.SSL_KEYSTORE_REPLACED_API_FLAG).toFile().exists()) {
                logger.info("Keystore file was replaced by the api script, saving it into Cassandra");
                byte[] localKeystore = java.nio.file.Files.readAllBytes(FileManager.getUnsafeFileInApplication(FIPS.getInstance().getTomcatKeyStorePath()).toPath());
                boolean isCustom = Paths.get(IInstallationNames.SSL_CUSTOM_KEYSTORE_UPLOADED_API_FLAG).toFile().exists(); // read status of keystore file
                sslCertificateReader.saveClusterKeystoreBlob(localKeystore, isCustom); // save this keystore in DB
                Paths.get(IInstallationNames.SSL_KEYSTORE_REPLACED_API_FLAG).toFile().delete(); // reset flag
                Paths.get(IInstallationNames.SSL_CUSTOM_KEYSTORE_UPLOADED_API_FLAG).toFile().delete(); // reset flag
                notifyListenersOnCertificateUpdate();
                return;
            }

            // Checked after the replaced-keystore case, so an API replacement is still stored
            // while the FIPS script runs.
            if (Paths.get(IInstallationNames.SSL_FIPS_MODE_IN_PROGRESS_FLAG).toFile().exists()) {
                logger.info("Skipping periodic ssl check since FIPS script is running");
                return;
            }

            // After the FIPS script the local bytes overwrite the cluster copy without touching
            // the custom status, and the flag is deleted so this runs once.
            if (Paths.get(IInstallationNames.SSL_FIPS_MODE_FINISHED_FLAG).toFile().exists()) {
                logger.info("update keystore after FIPS one");
                updateClusterKeystoreFromLocalFile(false);
                Paths.get(IInstallationNames.SSL_FIPS_MODE_FINISHED_FLAG).toFile().delete();
                return;
            }

            // A missing default is seeded from the local default keystore, then the run goes on to
            // the cluster comparison.
            if (null == sslCertificateReader.getDefaultClusterKeystoreBlob()) {
                logger.info("Updating cluster default ssl keystore");
                updateDefaultClusterKeystoreFromLocalFile();
            }

            // A missing cluster copy is seeded from the local file; otherwise the cluster copy
            // wins whenever the checksums differ and is written locally.
            if (null == sslCertificateReader.getClusterBlob()) {
                updateClusterKeystoreFromLocalFile(true);
            } else {
                byte[] localKeystore = java.nio.file.Files.readAllBytes(FileManager.getUnsafeFileInApplication(FIPS.getInstance().getTomcatKeyStorePath()).toPath());

                // If the cluster keystore differs, write it to the local keystore
                String clusterKeystoreChecksum = sslCertificateReader.getClusterKeystoreChecksum();
                if (!clusterKeystoreChecksum.equals(FileUtils.getFileChecksum(localKeystore))) {
                    saveLocalKeystore(sslCertificateReader.getClusterBlob());
                }
            }
        } catch (Exception e) {
            // Goes through the suppressing warner so a failure repeating every period does not log
            // at full rate.
            checkAndUpdateWarningLogger.warn("Error while trying to check and update keystore file reason: " + e.getMessage());
        }
    }

    private void checkCertificateExpirationDate() {
        try {
            // Reads the local keystore; if that fails the response has an empty list and nothing
            // is checked.
            GetClusterCertificateResponse certResponse = getClusterCertificate();
            for (CertificateInfo certInfo : certResponse.certificates) {
                String validDate = certInfo.getValidityPeriod().getUntilDate();

                logger.info("SSL Certificate validity date is till " + validDate);

                // Date.toString() always uses English names, so parse with an English locale
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
                dateFormat.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                long millis = (dateFormat.parse(validDate, pos)).getTime(); // epoch (UNIX) timestamp
                // A parse that leaves characters unread is rejected; a parse that fails outright
                // returns null, and the getTime call throws, which is caught below.
                if (pos.getIndex() != validDate.length()) {
                    throw new Error("Failed to parse " + validDate + " as a timestamp");
                }
                long currentDateMillis = System.currentTimeMillis();
                long remainingTimeMilllis = millis - currentDateMillis;
                // toDays truncates toward zero: 31 days left (2,678,400,000 ms) gives 31 and no
                // alert, while 30 days and 23 hours gives 30 and raises one. An expired
                // certificate gives a negative count and still raises an alert.
                long remainingDays = TimeUnit.MILLISECONDS.toDays(remainingTimeMilllis);

                if (remainingDays <= 30) {
                    String alertDetails = "SSL Certificate will expire in " + remainingDays + " days.";
                    logger.warn(alertDetails + " Sending notification.");
                    String alertMsg = I18nUtil.getMessage("com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager.certificateCloseToExpire", "Log Insight", String.valueOf(remainingDays));
                    AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();
                    // Without a notifier the method returns, so the remaining certificates in the
                    // chain are not checked during this run.
                    if (sharedInstance == null) {
                        logger.error("Cannot raise alerts, potentially initialization not completed. Missed alert '" + alertDetails + "'");
                        return;
                    }
                    List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();
                    // The alert is built from the notifier's current configuration, using the
                    // expiring-certificate alert name and the localized message.
                    sharedInstance.sendAlertNotification(SystemAlert.createFromConfiguration(currentConfigurations,
                            SystemAlertsEnum.SSL_CERTIFICATE_EXPIRES_SOON.getSystemAlertName(),
                            alertMsg));
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get certificate data", e);
        }
    }

    /**
     * Updates the cluster default keystore with the keystore saved at the default keystore path
     */
    private void updateDefaultClusterKeystoreFromLocalFile() throws Exception {
        // Reads from the getKeyStorePath file, while the cluster keystore is read from the
        // getTomcatKeyStorePath file.
        logger.info("Updating default cluster keystore from local file");
        byte[] defaultKeystore = java.nio.file.Files.readAllBytes(FileManager.getUnsafeFileInApplication(FIPS.getInstance().getKeyStorePath()).toPath());
        sslCertificateReader.saveDefaultClusterKeystoreBlob(defaultKeystore);
    }

    /**
     * Updates the cluster keystore with the keystore saved at the tomcat keystore path
     */
    private void updateClusterKeystoreFromLocalFile(boolean updateCustomStatus) throws Exception, IOException {
        // With true, the custom status is recomputed from whether the custom certificate file
        // exists and stored together with the bytes; with false, only the bytes are updated and
        // the stored status is left to the DAO.
        if (updateCustomStatus) {
            boolean isCustom = FileManager.getUnsafeFileInApplication(IInstallationNames.SSL_CUSTOM_CERTIFICATE).exists(); // read status of keystore file
            sslCertificateReader.saveClusterKeystoreBlob(java.nio.file.Files.readAllBytes(FileManager.getUnsafeFileInApplication(FIPS.getInstance().getTomcatKeyStorePath()).toPath()), isCustom);
        } else {
            sslCertificateReader.updateClusterKeystoreBlob(java.nio.file.Files.readAllBytes(FileManager.getUnsafeFileInApplication(FIPS.getInstance().getTomcatKeyStorePath()).toPath()));
        }
    }

    private void notifyListenersOnCertificateUpdate() {
        // One delayed task is scheduled per listener on the current scheduler; a
        // restartTasksExecutor call before the delay ends drops any notification still pending.
        for (ISslCertificateChangedListener listener : sslChangedListeners) {
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onSslCertificateChanged();
                    } catch (Throwable e) {
                        logger.error("Error notifying '" + listener.getClass().getName() + "' on certificate update event", e);
                        restartLoginsight();
                    }
                }
            }, sslCertConfig.getCertificateChangedNotificationDelayMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * shutdownNow interrupts a running task and cancels pending ones, including delayed listener
     * notifications; waiting is capped at five seconds and an interrupt ends the wait without
     * error.
     */
    protected void restartTasksExecutor() {
        if (null != scheduledExecutorService) {
            scheduledExecutorService.shutdownNow();
            try {
                scheduledExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        // One thread means the periodic checks and notifications never run at the same time as
        // each other.
        scheduledExecutorService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("SslCertificateManagerScheduler"));
    }

    private void restartLoginsight() {
        logger.info("Restarting loginsight");
        // The restart script lives under sbin in the application directory.
        String restartCmd = FileManager.getUnsafeFileInApplication(FileUtils.join("sbin", "restart-command.py")).getAbsolutePath();
        ExternalProcessExecutor externalProcessExecutor = new ExternalProcessExecutor(false, new MaskedCommand(restartCmd), true, false);
        try {
            // A failure to start or run the restart is only logged, so the listener task ends
            // normally.
            externalProcessExecutor.run(null);
        } catch (ProcessExecutionFailure e) {
            logger.error("Error restarting loginsight", e);
        }
    }
}
