/*
 * Validates license keys against DLF product files, caches the result for every key stored in the
 * database, and derives the system-wide license capabilities from that cache. At class load, a
 * static block builds an ordered list of DLF entries: 4.0 files discovered on disk first, then
 * fixed 3.0 and 2.0 files. readLicenseKey reloads the cache only when the stored set of licenses
 * appears to have changed, or when a cached key is in the ERROR state. updateLicenseState then
 * aggregates the cache into the max CPU, core and OSI counts and the overall state. A scheduled
 * watchdog repeats that refresh every hour and raises expiry alerts. configure must supply a
 * LicenseConfig before any state update runs.
 */
package com.vmware.loginsight.database.cache;

import com.vmware.licensecheck.DLFException;
import com.vmware.licensecheck.LicenseAttributes;
import com.vmware.licensecheck.LicenseChecker;
import com.vmware.licensecheck.SerialNumException;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.OsiHistogram;
import com.vmware.loginsight.commons.enums.ILicenseCapabilities;
import com.vmware.loginsight.commons.enums.LicenseStateEnum;
import com.vmware.loginsight.commons.enums.LicenseType;
import com.vmware.loginsight.commons.enums.LicenseVersion;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.license.LicenseState;
import com.vmware.loginsight.commons.license.LicenseSummary;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.commons.license.exceptions.LicenseException;
import com.vmware.loginsight.commons.license.exceptions.LicenseExistsException;
import com.vmware.loginsight.commons.license.exceptions.LicenseExpiredException;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.IConfigurationProvider;
import com.vmware.loginsight.config.LicenseConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.database.dao.EntitlementDAO;
import com.vmware.loginsight.database.dao.LicenseDAO;
import com.vmware.loginsight.database.dao.LicenseDO;
import com.vmware.loginsight.database.dao.OsiDAO;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;
import com.vmware.loginsight.database.dao.upgrade.UpgradeException;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;

import java.io.File;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * LicenseCheck class provides functionality to validate the license key as well as identify which version or type of
 * license the specified one is.
 */
public class LicenseCheck implements Configurable, ILicenseCapabilities {
    /**
     * Log4j Logger object.
     */
    private static final Logger logger = CustomLogger.getLogger(LicenseCheck.class);

    /**
     * The singleton object.
     */
    private static LicenseCheck instance = null;

    /**
     * Sets the singleton object for LicenseCheck.
     */
    public static void setInstance(LicenseCheck licenseCheck) {
        // Plain static assignment with no synchronization, so callers must set the instance before
        // other threads call getInstance.
        instance = licenseCheck;
    }

    /**
     * Returns the singleton object.
     *
     * @return the LicenseCheck singleton object
     */
    public static LicenseCheck getInstance() {
        // Returns null until setInstance has been called.
        return instance;
    }

    /**
     * DlfEntry is a class that holds all attributes of a single VMware Digitally Licensed File product.
     */
    public static class DlfEntry {
        /**
         * The product ID.
         */
        String id;
        /**
         * The version that the product relates to.
         */
        String version;
        /**
         * Path to the DLF file (file name included).
         */
        String location;
        /**
         * Type reported for any key that this entry's DLF file accepts; for 4.0 entries it comes
         * from the name of the subdirectory holding the file.
         */
        LicenseType licenseType;

        /**
         * Plain value holder; getLicenseType only reads these fields and never changes them.
         */
        public DlfEntry(String id, String version, String location, LicenseType licenseType) {
            this.id = id;
            this.version = version;
            this.location = location;
            this.licenseType = licenseType;
        }

        /**
         * Used when listing the entries in log output.
         */
        @Override
        public String toString() {
            return id + ", " + version + ", " + location + ", " + licenseType;
        }
    }

    /**
     * List of VMware Digitally Licensed File products, versions and locations that will be used to identify the
     * specified product license key type.
     */
    private static List<DlfEntry> DLF_ENTRIES = new ArrayList<>();
    /**
     * VMware Digitally Licensed File product.
     */
    private static final String DLF_ID = "VMware vCenter Log Insight";
    /**
     * LI 2.0 version.
     */
    private static final String DLF_2_VERSION = "2.0";
    /**
     * LI 3.0 version.
     */
    private static final String DLF_3_VERSION = "3.0";
    /**
     * LI 4.0 version.
     */
    private static final String DLF_4_VERSION = "4.0";
    /**
     * Directory holding one subdirectory of 4.0 DLF files per license type.
     */
    private static final File DLF_HOME_DIR = FileManager.getUnsafeFileInApplication(FileUtils.join(IInstallationNames.DLF_PATH_4_0));
    /**
     * A count of zero means "no limit" throughout this class, both in decoded keys and in the
     * aggregated max values.
     */
    protected static final int UNLIMITED_COUNT = 0;

    /**
     * Suppression period for expired alerts, and for about-to-expire alerts when a week or less
     * remains.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * About-to-expire alerts with more than this much time left are suppressed for a week instead
     * of a day.
     */
    private static final long ONE_WEEK_MILLIS = TimeUnit.DAYS.toMillis(7);
    /**
     * Licenses expiring within this window of now get an about-to-expire alert.
     */
    private static final long ONE_MONTH_MILLIS = TimeUnit.DAYS.toMillis(30);

    /**
     * The license validation scheduler will first execute 5 minutes after the initialization.
     */
    private static final long LICENSE_CHECK_START_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Because the watchdog uses a fixed delay, this hour is counted from the end of one run to the
     * start of the next.
     */
    private static final long LICENSE_CHECK_PERIOD_MILLIS = TimeUnit.HOURS.toMillis(1);

    /**
     * A key equal to this constant is reported as ERROR by checkLicense without consulting any DLF
     * file.
     */
    private static final String INVALID_LICENSE_KEY = "4J2TK-DE092-082W1-0A822-2XMLP";

    /**
     * Number of consecutive reads that found an invalid license key.
     */
    private static int incorrectLicenseKeyAttempts = 0;

    static {
        // A missing 4.0 DLF directory makes list() return null, so no 4.0 entries are added and
        // only the fixed 3.0 and 2.0 entries below remain.
        if (DLF_HOME_DIR.list() != null) {
            // Each subdirectory name must equal a LicenseType constant name, because valueOf below
            // throws for anything else and that would fail class initialization.
            for (String DLF_DIR_PATH : DLF_HOME_DIR.list()) {
                File DLF_DIR = new File(FileManager.getUnsafeFileInApplication(FileUtils.join(IInstallationNames.DLF_PATH_4_0, DLF_DIR_PATH)).getAbsolutePath());
                if (DLF_DIR.list() != null) {
                    LicenseType licenseType = LicenseType.valueOf(DLF_DIR_PATH);
                    for (String dlfName : DLF_DIR.list()) {
                        // Order matters: getLicenseType returns the first entry that accepts a
                        // key, so 4.0 files are tried before all older ones.
                        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_4_VERSION, FileUtils.join(IInstallationNames.DLF_PATH_4_0, DLF_DIR_PATH, dlfName), licenseType));
                    }
                }
            }
        }
        // Fixed 3.0 entries, tried after all discovered 4.0 files.
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_3_VERSION, IInstallationNames.LICENSE_DLF_3_OSI, LicenseType.OSI));
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_3_VERSION, IInstallationNames.LICENSE_DLF_3_CPU, LicenseType.CPU));
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_3_VERSION, IInstallationNames.LICENSE_DLF_3_TAP, LicenseType.TAP));

        // Fixed 2.0 entries, tried after the 3.0 OSI, CPU and TAP files.
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_2_VERSION, IInstallationNames.LICENSE_DLF_OSI, LicenseType.OSI));
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_2_VERSION, IInstallationNames.LICENSE_DLF_CPU, LicenseType.CPU));
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_2_VERSION, IInstallationNames.LICENSE_DLF_TAP, LicenseType.TAP));

        // Added last, so a key is typed VC only if none of the files above accepted it.
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_3_VERSION, IInstallationNames.LICENSE_DLF_LI_LIMITED, LicenseType.VC));

    }

    /**
     * Only LicenseConfig is requested, so configure and reconfigure receive just that section.
     */
    private final Set<Class<? extends IConfigSectionHandler>> configSections =
            Collections.singleton(LicenseConfig.class);

    /**
     * The newest license creation timestamp (or zero) seen when the cache was last loaded.
     */
    private long lastUpdateTimestamp;

    /**
     * Value last computed by updateLicenseState or updateLicenseStateUnlimited; null before the
     * first update.
     */
    public LicenseStateEnum getLicenseStateEnum() {
        return licenseStateEnum;
    }

    /**
     * Aggregated OSI limit, where 0 means unlimited.
     */
    public long getMaxOsis() {
        return maxOsis;
    }

    /**
     * maxCpus can be fractional because NSX_CCU counts add 0.02 each, so it is rounded up: 1.5
     * CPUs reports as 2.
     */
    public int getMaxCpus() {
        return (int) Math.ceil(maxCpus);
    }

    /**
     * Rounded up the same way as getMaxCpus, although core counts are only summed as whole
     * numbers.
     */
    public int getMaxCores() {
        return (int) Math.ceil(maxCores);
    }

    /**
     * A single thread, so watchdog runs never overlap each other; they still share the
     * synchronized methods with callers on other threads.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("LicenseChecker"));

    /**
     * Cache of decoded licenses keyed by database id. readLicenseKey replaces the whole map on
     * reload instead of clearing it, so earlier iterators keep seeing the old map.
     */
    private ConcurrentHashMap<UUID, LicenseSummary> licenses = new ConcurrentHashMap<UUID, LicenseSummary>();

    /**
     * The max and has fields below are rewritten on every updateLicenseState call;
     * getSystemLicenseState also adjusts the max fields.
     */
    private long maxOsis = 0;
    private double maxCpus = 0;
    private double maxCores = 0;
    private boolean hasOsi = false;
    private boolean hasCpu = false;
    private boolean hasCore = false;
    private boolean hasTap = false;
    private LicenseStateEnum licenseStateEnum;

    /**
     * Set by configure and replaced by reconfigure; updateLicenseState dereferences it, so
     * configure must run first.
     */
    private LicenseConfig licenseConfig;

    private IConfigurationProvider configurationProvider;

    /**
     * Static, so config writes from updateSetStandard are serialized across all LicenseCheck
     * instances.
     */
    private static final Object setConfigMutex = new Object();

    public LicenseCheck(IConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    /**
     * Every call runs a full state refresh through getSystemLicenseState, including a database
     * read and the OSI histogram query.
     */
    public boolean isLicensedFor(SystemLicenseState.LicenseCapability capability) {
        SystemLicenseState systemLicenseState = getSystemLicenseState();
        return systemLicenseState.isLicensedFor(capability);
    }

    /**
     * Persists the STANDARD license version to configuration; called from updateLicenseState once
     * any standard-type license is active.
     */
    protected void updateSetStandard() throws Exception {
        synchronized (setConfigMutex) {
            List<IConfigSectionHandler> configsToSave = new ArrayList<>();
            logger.info("Setting is standard: true");
            licenseConfig.setVersion(LicenseVersion.STANDARD.configValue());
            configsToSave.add(licenseConfig);
            SetConfigResult result = setConfigOnStandalone(configsToSave);
            // Only an error with no failed workers is treated as fatal; the caller in
            // updateLicenseState only logs the exception.
            if (result.isSetError() && !result.isSetFailedWorkers()) {
                logger.error("Failed to save configs on master.");
                throw new Exception("Failed to save configs on master");
            }
        }
    }

    private SetConfigResult setConfigOnStandalone(List<IConfigSectionHandler> configs) throws Exception {
        // Serializes only the given sections into a config XML blob and sends it through the
        // configuration provider.
        String configBlob = ConfigWriter.generateConfigXml(configs, (Reader)null, false);
        SetConfigRequest r = new SetConfigRequest().setConfigBlob(configBlob).setConfigGeneration(-42);

        return configurationProvider.setConfig(r);
    }

    /**
     * Scheduled thread that runs every hour and processes license key updates and license key expiration events.
     */
    private static class LicenseWatchdog implements Runnable {
        private LicenseCheck licenseCheck;

        public LicenseWatchdog(LicenseCheck licenseCheck) {
            this.licenseCheck = licenseCheck;
        }

        /**
         * Runs every hour, reads the license key, updates the system license state, and sends out appropriate alerts
         * when a license is about to expire, or has expired.
         */
        public void run() {
            // The refresh must come first, because the alert check reads the license cache that
            // this call reloads.
            licenseCheck.updateLicenseState();
            licenseCheck.alertIfNeededForLicenseExpiry();
        }
    }

    /**
     * Starts a new thread to poll periodically DB for license key changes.
     */
    public void startLicenseCheckDaemon() {
        // The first run happens five minutes after this call; later runs start one hour after the
        // previous run finishes.
        scheduler.scheduleWithFixedDelay(new LicenseWatchdog(this), LICENSE_CHECK_START_DELAY_MILLIS, LICENSE_CHECK_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    private String getFileUrl(String path) {
        // Builds the file URL form that LicenseChecker.checkSerial expects, from the
        // application-relative DLF path.
        return "file://" + FileManager.getUnsafeFileInApplication(path).getAbsolutePath();
    }

    /**
     * Reads license keys from the database and caches all of them.
     */
    private synchronized void readLicenseKey() {
        // A new DAO is created on each call; the false flag is the non-startup mode, the same
        // value addLicenseKey(String) passes.
        LicenseDAO licenseDAO = new LicenseDAO(false);
        try {
            List<LicenseDO> licenseDOs = licenseDAO.loadAllLicenses();
            // Short-circuit order: when licensesUpdated is true, anyInvalidLicenseKey is not
            // called, so the invalid-key counter is neither incremented nor reset on that pass.
            if (licensesUpdated(licenseDOs) || anyInvalidLicenseKey()) {
                licenses = new ConcurrentHashMap<UUID, LicenseSummary>();
                // One Calendar is reused for every row and reset from each row's stored creation
                // time before checkLicense is called.
                Calendar createDate = Calendar.getInstance();
                for (LicenseDO license : licenseDOs) {
                    createDate.setTimeInMillis(license.createDate);
                    licenses.put(license.id, checkLicense(license.key, createDate));
                }
            }
        } catch (CassandraException e) {
            // On a read failure the previous cache stays in place, and updateLicenseState goes on
            // with the old values.
            logger.error("Exception while reading license keys from Cassandra: " + e.getMessage(), e);
        }
    }

    /**
     * Detects a change by comparing the newest creation time, or 0 when there are no rows, with
     * the value recorded at the last reload, and it records the new value as a side effect. When
     * the newest time is unchanged, a change in row count still counts: with 3 cached licenses,
     * deleting an older one leaves the max time the same but gives 2 rows, so the result is true.
     */
    private boolean licensesUpdated(List<LicenseDO> licenseDOs) {
        long maxTimestamp =
                licenseDOs.isEmpty() ? 0 : licenseDOs.stream().max(Comparator.comparing(LicenseDO::getCreateDate)).get().getCreateDate();
        if (lastUpdateTimestamp != maxTimestamp) {
            lastUpdateTimestamp = maxTimestamp;
            return true;
        } else {
            return licenses.size() != licenseDOs.size();
        }
    }

    /**
     * Any cached ERROR entry forces a full reload on every poll, so a transient validation failure
     * is retried each time. The static counter counts such consecutive polls and warns from the
     * third one onward; it resets to 0 on the first poll without errors.
     */
    private boolean anyInvalidLicenseKey() {
        boolean anyInvalidLicenseKey =
                licenses.values().stream().anyMatch(licenseSummary -> licenseSummary.getLicenseStateEnum().equals(LicenseStateEnum.ERROR));
        if (anyInvalidLicenseKey) {
            if (++incorrectLicenseKeyAttempts > 2) {
                logger.warn("Incorrect license usage detected.");
            }
            return true;
        } else {
            incorrectLicenseKeyAttempts = 0;
            return false;
        }
    }

    /**
     * Adds a new license key, if valid, to the Cassandra database.
     *
     * @param licenseKey the license key to store
     * @param startup    true when called for license migration during startup
     * @return the LicenseState of the added license key
     * @throws CassandraException thrown when failed to store the new license key in the database
     * @throws LicenseException   thrown when the new license key already exists, has expired or was detected as
     *                            invalid
     */
    private synchronized LicenseState addLicenseKey(String licenseKey, boolean startup)
            throws CassandraException, LicenseException {
        // Refreshes the cache first, so the duplicate check and later state update work from
        // current database contents.
        updateLicenseState();
        LicenseDAO licenseDAO = new LicenseDAO(startup);
        LicenseSummary ls = checkLicense(licenseKey, Calendar.getInstance());

        // Keys typed VC are forced to ERROR here, so the state check below always rejects them
        // with a LicenseException.
        if (LicenseType.VC.equals(ls.getLicenseType())) {
            String messageKey = "com.vmware.loginsight.database.cache.LicenseCheck.SerialNumException";
            ls.setLicenseStateEnum(LicenseStateEnum.ERROR);
            ls.setLicenseErrorMessage(I18nUtil.getMessage(messageKey));
            ls.setLicenseErrorMessageKey(I18nUtil.encodeKey(messageKey));
        }

        // Duplicates are detected by exact key string equality against all stored rows, not
        // against the cache.
        Set<String> existingKeys = new TinySet<>();
        licenseDAO.loadAllLicenses().forEach((licenseDO) -> {
            existingKeys.add(licenseDO.key);
        });
        // The duplicate check runs before the state checks, so a stored key is reported as
        // existing even if it is also expired or invalid.
        if (existingKeys.contains(licenseKey)) {
            throw new LicenseExistsException("License already exists");
        }
        if (ls.getLicenseStateEnum().equals(LicenseStateEnum.EXPIRED)) {
            throw new LicenseExpiredException("License has expired");
        } else if (!ls.getLicenseStateEnum().equals(LicenseStateEnum.ACTIVE)) {
            throw new LicenseException(ls.getLicenseErrorMessage(), ls.getLicenseErrorMessageKey());
        }


        // The key is saved only after it has passed every check. The cache entry is added under
        // the id returned by the DAO, so the update below reloads with the new row already stored.
        UUID id = licenseDAO.saveLicense(licenseKey);
        licenses.put(id, ls);
        LicenseState licenseState = ls.toLicenseState();
        licenseState.setId(id);
        updateLicenseState();
        return licenseState;
    }

    public LicenseState addLicenseKey(String licenseKey) throws CassandraException, LicenseException {
        return addLicenseKey(licenseKey, false);
    }

    /**
     * The id must be in the refreshed cache; otherwise a LicenseException is thrown before
     * anything is deleted.
     */
    public synchronized LicenseState removeLicenseKey(UUID licenseId) throws CassandraException, LicenseException {
        updateLicenseState();
        if (!licenses.containsKey(licenseId)) {
            throw new LicenseException("Could not remove nonexistent license key");
        }
        LicenseDAO licenseDAO = new LicenseDAO(false);
        licenseDAO.deleteLicenseById(licenseId);
        // The key is taken from the cache and validated again after deletion, so the returned
        // state shows its current decoded details with the status overwritten as DELETED.
        String key = licenses.remove(licenseId).getLicenseKey();
        LicenseState licenseState = checkLicense(key, Calendar.getInstance()).toLicenseState();
        licenseState.setId(licenseId);
        licenseState.setStatus(LicenseStateEnum.DELETED.getDisplayName());
        updateLicenseState();
        return licenseState;
    }

    /**
     * Builds the system state used when isUnlimitedLicensed is true. It still lists every cached
     * key, but all capabilities are set and every limit is UNLIMITED_COUNT, whatever the
     * individual keys say.
     */
    private synchronized SystemLicenseState getUnlimitedLicensedState() {
        SystemLicenseState systemLicenseState = new SystemLicenseState();
        // This call also reloads the cache from the database before the loop below reads it.
        systemLicenseState.licenseState = updateLicenseState();
        Map<UUID, LicenseState> licenseStates = new HashMap<>();
        for (Map.Entry<UUID, LicenseSummary> entry : licenses.entrySet()) {
            LicenseSummary ls = entry.getValue();
            LicenseState licenseState = ls.toLicenseState();
            licenseState.setId(entry.getKey());
            licenseStates.put(entry.getKey(), licenseState);
            // A summary past its expiration date, other than the default date used for permanent
            // keys, is marked EXPIRED in the cache. Its LicenseState was already converted above,
            // so the mark is only seen through the cached summary.
            if (ls.getLicenseExpirationDate() != null &&
                    !ls.getLicenseExpirationDate().equals(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE) &&
                    ls.getLicenseExpirationDate().getTimeInMillis() < System.currentTimeMillis()) {
                ls.setLicenseErrorMessage(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
            }
        }
        systemLicenseState.setLicenses(licenseStates);
        systemLicenseState.setMaxCpus(UNLIMITED_COUNT);
        systemLicenseState.setMaxCores(UNLIMITED_COUNT);
        systemLicenseState.setMaxOsis(UNLIMITED_COUNT);
        systemLicenseState.setHasCpu(true);
        systemLicenseState.setHasOsi(true);
        systemLicenseState.setHasCore(true);
        systemLicenseState.setHasTap(true);
        OsiDAO osiDao = new OsiDAO();
        try {
            // getHistogramByMonth is called with the current time and a count of 3, and its
            // average is reported; -1 in the catch below marks the usage as unavailable.
            OsiHistogram osiHistogram = osiDao.getHistogramByMonth(System.currentTimeMillis(), 3);
            systemLicenseState.setAverageOsiUsage(osiHistogram.average());
        } catch (CassandraException e) {
            logger.error("Cannot retrieve license OSI usage", e);
            systemLicenseState.setAverageOsiUsage(-1);
        }
        return systemLicenseState;
    }

    public synchronized SystemLicenseState getSystemLicenseState() {
        // Refreshes the cache and the aggregated fields before they are read below.
        LicenseStateEnum licenseStateEnum = updateLicenseState();
        // The unlimited check runs after the refresh, so it sees the reloaded license cache.
        if (isUnlimitedLicensed()) {
            return getUnlimitedLicensedState();
        }
        boolean isCpuUnlimited = false;
        boolean isCoreUnlimited = false;
        boolean isOsiUnlimited = false;
        SystemLicenseState systemLicenseState = new SystemLicenseState();
        systemLicenseState.licenseState = licenseStateEnum;
        Map<UUID, LicenseState> licenseStates = new HashMap<>();
        for (Map.Entry<UUID, LicenseSummary> entry : licenses.entrySet()) {
            LicenseSummary ls = entry.getValue();
            LicenseState licenseState = ls.toLicenseState();
            licenseState.setId(entry.getKey());
            licenseStates.put(entry.getKey(), licenseState);
            long cpuCount = licenseState.getCpuCount();
            long coreCount = licenseState.getCoreCount();
            long osiCount = licenseState.getOsiCount();
            // A count of 0 in any single license makes that whole dimension unlimited for the
            // system.
            if (cpuCount == 0) {
                isCpuUnlimited = true;
            }
            if (coreCount == 0) {
                isCoreUnlimited = true;
            }
            if (osiCount == 0) {
                isOsiUnlimited = true;
            }
            // The max fields start from the values updateLicenseState just summed, and each is
            // raised only when one license's count is larger, so a sum of 150 from counts 50 and
            // 100 stays 150.
            maxCpus = cpuCount > maxCpus ? cpuCount : maxCpus;
            maxCores = coreCount > maxCores ? coreCount : maxCores;
            maxOsis = osiCount > maxOsis ? osiCount : maxOsis;

            // Same in-place EXPIRED marking as in getUnlimitedLicensedState, using the default
            // date to mean a permanent key.
            if (ls.getLicenseExpirationDate() != null &&
                    !ls.getLicenseExpirationDate().equals(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE) &&
                    ls.getLicenseExpirationDate().getTimeInMillis() < System.currentTimeMillis()) {

                ls.setLicenseErrorMessage(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
            }
        }
        // The unlimited override is applied after the loop, so an unlimited key wins no matter
        // which order the map yields entries.
        maxCpus = isCpuUnlimited ? UNLIMITED_COUNT : maxCpus;
        maxCores = isCoreUnlimited ? UNLIMITED_COUNT : maxCores;
        maxOsis = isOsiUnlimited ? UNLIMITED_COUNT : maxOsis;
        systemLicenseState.setLicenses(licenseStates);
        // The getters round the double CPU and core values up to whole numbers.
        systemLicenseState.setMaxCpus(getMaxCpus());
        systemLicenseState.setMaxCores(getMaxCores());
        systemLicenseState.setMaxOsis(maxOsis);
        systemLicenseState.setHasCpu(hasCpu);
        systemLicenseState.setHasOsi(hasOsi);
        systemLicenseState.setHasCore(hasCore);
        systemLicenseState.setHasTap(hasTap);
        OsiDAO osiDao = new OsiDAO();
        try {
            OsiHistogram osiHistogram = osiDao.getHistogramByMonth(System.currentTimeMillis(), 3);
            systemLicenseState.setAverageOsiUsage(osiHistogram.average());
        } catch (CassandraException e) {
            logger.error("Cannot retrieve license OSI usage", e);
            systemLicenseState.setAverageOsiUsage(-1);
        }
        return systemLicenseState;
    }

    /**
     * Sets every limit to unlimited and every capability flag on, and makes the state ACTIVE,
     * whatever keys are cached.
     */
    private synchronized LicenseStateEnum updateLicenseStateUnlimited() {
        logger.debug("Setting Log Insight license to unlimited.");

        maxCpus = UNLIMITED_COUNT;
        maxCores = UNLIMITED_COUNT;
        maxOsis = UNLIMITED_COUNT;
        hasCpu = true;
        hasCore = true;
        hasTap = true;
        hasOsi = true;
        licenseStateEnum = LicenseStateEnum.ACTIVE;
        return licenseStateEnum;
    }

    /**
     * Checks whether Log Insight is licensed as part of vCenter.
     * @return true whether Log Insight is vCenter licensed. In detail, this method returns whether the vCenter
     * entitlement is present on the system, otherwise if it's the evaluation period and there's no explicit license key
     * on the system.
     */
    public synchronized boolean isUnlimitedLicensed() {
        // The entitlement is read from the database on every call.
        VCEntitlement entitlement = new EntitlementDAO().readVCEntitlement();
        // The evaluation-period case applies only while the cache holds no keys at all, so adding
        // any key, even an invalid one, ends it; a VC entitlement applies regardless of the cache.
        if (entitlement.isVCEntitled() || (licenses.values().isEmpty() && entitlement.isEvaluationPeriod())) {
            return true;
        }
        return false;
    }

    /**
     * Reloads the cache, then either switches to unlimited mode or rebuilds every limit and
     * capability flag from the ACTIVE cached licenses only. Non-active keys add nothing but are
     * still logged.
     */
    public synchronized LicenseStateEnum updateLicenseState() {
        readLicenseKey();
        if (isUnlimitedLicensed()) {
            return updateLicenseStateUnlimited();
        }
        int osis = 0, cores = 0, cpus = 0;
        double ccus = 0;
        boolean osisUnlimited = false, cpusUnlimited = false, coresUnlimited = false, atLeastOneActive = false;
        // Flags are reset before tallying, so a capability whose only license is gone or no longer
        // active is dropped on this pass.
        hasCpu = false;
        hasCore = false;
        hasTap = false;
        hasOsi = false;
        boolean standard = false;
        for (LicenseSummary ls : licenses.values()) {
            if (ls.getLicenseStateEnum().equals(LicenseStateEnum.ACTIVE)) {
                LicenseType licenseType = ls.getLicenseType();
                switch (licenseType) {
                    case CPU:
                    case NSX_CPU:
                    case NSX_CCU:
                        hasCpu = true;
                        standard = true;
                        // After the first unlimited CPU-type license, no further CPU or CCU counts
                        // are added, so cpus stays 0.
                        if (!cpusUnlimited) {
                            if (ls.getCount() == UNLIMITED_COUNT) {
                                cpusUnlimited = true;
                                cpus = UNLIMITED_COUNT;
                            }
                            else if (licenseType.equals(LicenseType.NSX_CCU)) {
                                ccus += ls.getCount();
                            }
                            else {
                                cpus += ls.getCount();
                            }
                        }
                        break;
                    case OSI:
                    case NSX_TERM:
                        hasOsi = true;
                        standard = true;
                        if (!osisUnlimited) {
                            if (ls.getCount() == UNLIMITED_COUNT) {
                                osisUnlimited = true;
                                osis = UNLIMITED_COUNT;
                            }
                            else if (licenseType.equals(LicenseType.NSX_TERM)) {
                                // each NSX term unit counts as 25 OSIs
                                osis += (ls.getCount() * 25);
                            }
                            else {
                                osis += ls.getCount();
                            }
                        }
                        break;
                    case TAP:
                        hasTap = true;
                        standard = true;
                        break;
                    // VC does not set standard, so a system with only VC licenses active never
                    // counts as standard.
                    case VC:
                        hasOsi = true;
                        // a vCenter license grants 25 OSIs
                        osis += 25;
                        break;
                    // A SUITE_HYBRID license makes OSIs and CPUs unlimited right away and sets the
                    // flags that stop later OSI and CPU licenses from adding counts.
                    case SUITE_HYBRID:
                        hasOsi = true;
                        hasCpu = true;
                        standard = true;
                        osisUnlimited = true;
                        osis = UNLIMITED_COUNT;
                        cpusUnlimited = true;
                        cpus = UNLIMITED_COUNT;
                        break;
                    case CORE:
                        hasCore = true;
                        standard = true;
                        if (!coresUnlimited) {
                            if (ls.getCount() == UNLIMITED_COUNT) {
                                coresUnlimited = true;
                                cores = UNLIMITED_COUNT;
                            }
                            else {
                                cores += ls.getCount();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // NSX_INVALID falls to the default branch and adds nothing; this check also keeps
                // it from counting as an active license.
                if (!licenseType.equals(LicenseType.NSX_INVALID)) {
                    atLeastOneActive = true;
                }
            }
            String quantityString = "";
            if (!StringUtils.empty(ls.getLicenseConfigurationMessage())) {
                quantityString = ", Quantity: " + ls.getLicenseType();
            }
            logger.info(String.format("Checking license state : %s%s", ls.getLicenseStateEnum(), quantityString));
        }
        // Example: a CPU license of 2 plus an NSX_CCU license of 75 gives 2 + 1.5 = 3.5 here,
        // which getMaxCpus reports as 4.
        maxCpus = cpus;
        // NSX CCUs are converted to CPUs at 0.02 CPU each
        maxCpus += (ccus * 0.02);
        maxCores = cores;
        maxOsis = osis;
        logger.info("Checking license state: max cpus: " + maxCpus);
        logger.info("Checking license state: max cores: " + maxCores);
        logger.info("Checking license state: max osis: " + maxOsis);

        // Writes the standard version to configuration the first time any standard license is
        // active. A failure is only logged, so the next hourly run tries again while
        // isStandardEnabled is still false.
        if (standard && !licenseConfig.isStandardEnabled()) {
            try {
                updateSetStandard();
            } catch (Exception e) {
                logger.error("could not update license, " + e.getMessage(), e);
            }
        }

        // Only VC keys active gives LIMITED until the configuration is standard, and ERROR after
        // that. No active keys at all gives UNINITIALIZED.
        if (atLeastOneActive) {
            if (standard) {
                licenseStateEnum = LicenseStateEnum.ACTIVE;
            } else {
                if (!licenseConfig.isStandardEnabled()) { // not yet set
                    licenseStateEnum = LicenseStateEnum.LIMITED;
                } else {
                    licenseStateEnum = LicenseStateEnum.ERROR;
                }
            }
        } else {
            licenseStateEnum = LicenseStateEnum.UNINITIALIZED;
        }
        return licenseStateEnum;

    }

    /**
     * Identifies which the specified VMware Digitally Licensed File product is.
     *
     * @param licenseKey the license key that will be validated and whose type will be retrieved
     * @return the license product version and file
     * @throws LicenseException thrown when no valid configured product version that the license key can be used for is
     *                          identified
     */
    public DlfEntry getLicenseType(String licenseKey) throws LicenseException {
        // Tries DLF entries in list order and returns the first one that accepts the key. A
        // SerialNumException moves on to the next entry and keeps only the first such exception.
        // If every entry rejects the key, that first exception is rethrown inside a
        // LicenseException.
        LicenseChecker licenseChecker = new LicenseChecker();
        Exception firstException = null;
        for (DlfEntry entry : DLF_ENTRIES) {
            try {
                // Each entry's path is turned into a file URL on every attempt.
                String location = getFileUrl(entry.location);
                licenseChecker.checkSerial(licenseKey, entry.version, entry.id, location);
                return entry;
            } catch (DLFException e) { // Do not try to validate with further inspecting the product list validity in case of corrupted dlf
                logger.error("Error processing DLF at " + entry.location, e);
                return entry;
            } catch (SerialNumException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }
        }
        throw new LicenseException(firstException.getMessage(), firstException);
    }

    /**
     * Checks the specified license key according to its product and version and returns the obtained results packed in a
     * {@link LicenseSummary} object.
     *
     * @param licenseKey  the license key to validate
     * @param createdDate the license key creation date
     * @return the validation results
     */
    private LicenseSummary checkLicense(String licenseKey, Calendar createdDate) {
        // Returns a summary that is never null, with a state of UNINITIALIZED for an empty key,
        // ERROR for a failed lookup or rejected key, and EXPIRED or ACTIVE otherwise. The key is
        // checked twice: once through getLicenseType to find its DLF entry, and again here to read
        // its attributes.
        LicenseChecker licenseChecker = new LicenseChecker();
        LicenseAttributes attribs = null;
        LicenseSummary ls = new LicenseSummary();
        ls.setLicenseKey(licenseKey);
        ls.setLicenseCreatedDate(createdDate);
        // An empty key returns early with the default expiration date, so callers can always read
        // an expiration date.
        if (StringUtils.empty(licenseKey)) {
            ls.setLicenseStateEnum(LicenseStateEnum.UNINITIALIZED);
            ls.setLicenseErrorMessage("");
            ls.setLicenseExpirationDate(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE);

            ls.setLicenseConfigurationMessage("");
            return ls;
        }
        if (licenseKey.equals(INVALID_LICENSE_KEY)) {
            ls.setLicenseStateEnum(LicenseStateEnum.ERROR);
            ls.setLicenseErrorMessage(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.invalidLicenseKey"));
            ls.setLicenseExpirationDate(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE);
            ls.setLicenseConfigurationMessage("");
            return ls;
        }
        // Any failure to type the key returns ERROR with a localized message; the cause type picks
        // a specific message when it is a DLFException or SerialNumException.
        DlfEntry entry = null;
        try {
            entry = getLicenseType(licenseKey);
            ls.setLicenseType(entry.licenseType);
        } catch (LicenseException e) {
            String messageKey = "com.vmware.loginsight.database.cache.LicenseCheck.GenericErrorCode";
            String errorMessage = I18nUtil.getMessage(messageKey);
            String errorMessageEncodedKey = I18nUtil.encodeKey(messageKey);

            if (e.getCause() instanceof DLFException) {

                // The DLF error code is put into both the displayed message and the encoded key,
                // so the client can rebuild the localized text.
                long errorCode = ((DLFException) e.getCause()).getErrorCode();
                messageKey = "com.vmware.loginsight.database.cache.LicenseCheck.ErrorCode";
                errorMessage = I18nUtil.getMessage(messageKey, errorCode);
                errorMessageEncodedKey = I18nUtil.encodeKey(messageKey, Long.toString(errorCode));

            } else if (e.getCause() instanceof SerialNumException) {
                messageKey = "com.vmware.loginsight.database.cache.LicenseCheck.SerialNumException";
                errorMessage = I18nUtil.getMessage(messageKey);
                errorMessageEncodedKey = I18nUtil.encodeKey(messageKey);
            }


            ls.setLicenseErrorMessage(errorMessage);
            ls.setLicenseErrorMessageKey(errorMessageEncodedKey);

            ls.setLicenseStateEnum(LicenseStateEnum.ERROR);
            ls.setLicenseExpirationDate(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE);

            ls.setLicenseConfigurationMessage("");
            return ls;
        }
        try {
            // Checks the key again against the entry found above, this time to get its attributes,
            // such as expiration date and count.
            attribs = licenseChecker.checkSerial(licenseKey, entry.version, entry.id, getFileUrl(entry.location));
            if (ls.getLicenseType().equals(LicenseType.VC)) {
                logger.info("vCenter license");
                UpgradeDAO upgrade = new UpgradeDAO("");
                attribs.getExpirationDate();
                // the cluster upgrade extends license validity by 60 days
                try {
                    // Example: an upgrade started at time T with a key that expires at T+30 days
                    // gives T+30 days; a key without an expiration date gives T+60 days.
                    UpgradeDAO.ClusterUpgradeStatus cluster47UpgradeStatus =
                            upgrade.getCluster47UpgradeStatus();
                    Long upgradeDate = cluster47UpgradeStatus.getStartedTimestamp();

                    Calendar expirationDate = Calendar.getInstance();//60 additional days
                    expirationDate.setTimeInMillis(upgradeDate + 60 * ONE_DAY_MILLIS);
                    if (attribs.getExpirationDate() != null &&
                            attribs.getExpirationDate().getTimeInMillis() < expirationDate.getTimeInMillis()) {
                        expirationDate = attribs.getExpirationDate();
                    }
                    ls.setLicenseExpirationDate(expirationDate);
                    // Marks EXPIRED right away when the computed date is positive and already
                    // past; the final block below keeps that state.
                    if (ls.getLicenseExpirationDate() != null &&
                            ls.getLicenseExpirationDate().getTimeInMillis()>0
                            && ls.getLicenseExpirationDate().getTimeInMillis() < System.currentTimeMillis()) {
                        ls.setLicenseErrorMessage(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                        ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
                    }
                } catch (UpgradeException | CassandraException e) {
                    logger.error("Failed to retrieve cluster upgrade history." +
                            "Setting vCenter license expiration date according to license key", e);
                    ls.setLicenseExpirationDate(attribs.getExpirationDate());
                }
            } else {
                ls.setLicenseExpirationDate(attribs.getExpirationDate());
            }
            // A null expiration date becomes the default date, which the alert and detail methods
            // treat as permanent.
            if (ls.getLicenseExpirationDate() == null) {
                ls.setLicenseExpirationDate(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE);
            }
            // The decoded count of 0 is stored as UNLIMITED_COUNT, so later code can compare
            // against that constant.
            if (attribs.getCount() == 0) {
                ls.setCount(UNLIMITED_COUNT);
            } else {
                ls.setCount(attribs.getCount());
            }

            String countString = ls.getCount()
                    == UNLIMITED_COUNT ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.unlimited") : String.valueOf(ls.getCount());
            // The singular message is chosen only for a count of exactly 1; an unlimited count
            // uses the plural form with the unlimited label.
            String licenseConfigurationMessage = ls.getCount() == 1
                    ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseConfigurationMessage", countString)
                    : I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseConfigurationMessageMulti", countString);

            ls.setLicenseConfigurationMessage(licenseConfigurationMessage);
        } catch (SerialNumException e) {
            logger.info(e);
            ls.setLicenseErrorMessage(e.getMessage());
            ls.setLicenseStateEnum(LicenseStateEnum.ERROR);
        } catch (DLFException e) {
            logger.info(e);
            // error code 4 marks an expired license
            if (e.getErrorCode() == 4L) {
                ls.setLicenseErrorMessage(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
            } else {
                ls.setLicenseErrorMessage(e.getMessage());
                ls.setLicenseStateEnum(LicenseStateEnum.ERROR);
            }
        }
        // Any key that decoded without error and is not already EXPIRED ends as ACTIVE or EXPIRED,
        // depending only on attribs.isExpired(). This also clears any earlier error message.
        if (attribs != null && ls.getLicenseStateEnum() != LicenseStateEnum.EXPIRED) {
            if (attribs.isExpired()) {
                ls.setLicenseErrorMessage(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
            } else {
                ls.setLicenseErrorMessage("");
                ls.setLicenseStateEnum(LicenseStateEnum.ACTIVE);
            }
        }
        return ls;
    }

    /**
     * Analyzes the cached license entries at regular intervals and raises alerts when license keys are about to expire
     * or have already expired.
     */
    private synchronized void alertIfNeededForLicenseExpiry() {
        // Uses one time value for the whole pass, so every license is measured against the same
        // thirty-day deadline.
        long now = System.currentTimeMillis();
        long expirationAlertDeadline = now + ONE_MONTH_MILLIS;

        for (LicenseSummary ls : licenses.values()) {
            // Each license has its own try block, so a failure in one, such as a null expiration
            // date, is logged and the others are still checked.
            try {
                String licenseDetails = getLicenseDetailString(ls);

                boolean expired = ls.getLicenseStateEnum() == LicenseStateEnum.EXPIRED;
                if (expired) {
                    logger.info("LicenseAlertCheck: License Expired, " + licenseDetails);
                    raiseLicenseExpiredAlert(ls);
                } else {
                    // Only ACTIVE licenses with a real expiration date inside the window are
                    // reported as about to expire; ERROR and UNINITIALIZED entries are only logged
                    // as OK.
                    long expiration = ls.getLicenseExpirationDate().getTimeInMillis();
                    boolean aboutToExpire = ls.getLicenseStateEnum() == LicenseStateEnum.ACTIVE &&
                            expiration != LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE.getTimeInMillis() &&
                            expiration < expirationAlertDeadline;
                    if (aboutToExpire) {
                        logger.info("LicenseAlertCheck: License About to Expire, " + licenseDetails);
                        // The remaining time, expiration minus now, sets the alert text and the
                        // suppression period.
                        raiseLicenseAboutToExpireAlert(ls, expiration - now);
                    } else {
                        logger.debug("LicenseAlertCheck: License OK, " + licenseDetails);
                    }
                }
            } catch (Exception e) {
                logger.error("Error in LicenseAlertCheck: " + e);
            }
        }
    }


    /**
     * Raises a new license expired alert.
     *
     * @param ls the license to whom the expiration alert refers to
     */
    private void raiseLicenseExpiredAlert(LicenseSummary ls) {
        // The key is appended to the alert name, so each expired key gets its own named alert.
        String licenseKey = ls.getLicenseKey();
        String serverName = VirtualApplianceUtils.getHostName();
        String licensePage = I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.formatLicensingAdministration", "VMware Aria Operations for Logs");
        // Without a host name the page label is plain text; otherwise it becomes an HTML link to
        // the admin license page on that host, with the address escaped.
        licensePage = StringUtils.empty(serverName) ? licensePage :
                "<a href='" + StringUtils.escapeHtml("http://" + serverName + "/admin/license") + "'>" + licensePage + "</a>";

        String msg = String.format(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpiredMessage"),
                "VMware Aria Operations for Logs", getLicenseDetailString(ls), "VMware Aria Operations for Logs", licensePage);
        // Sent on every watchdog run while the license stays expired; a one-day suppression period
        // is passed with the alert.
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert
                .createFromConfiguration(AlertNotifier.getSharedInstance().currentConfigurations(),
                        SystemAlertsEnum.LICENSE_EXPIRED_ALERT.getSystemAlertName() + "[" + licenseKey + "]",
                        msg, false, ONE_DAY_MILLIS));
    }

    /**
     * Raises a new license about to expire alert.
     *
     * @param ls             the license to whom the expiration alert refers to
     * @param expirationTime the time in milliseconds from which the license will expire
     */

    private void raiseLicenseAboutToExpireAlert(LicenseSummary ls, long expirationTime) {
        String licenseKey = ls.getLicenseKey();
        // Example: 20 days left gives a week of suppression, and 3 days left gives one day, so
        // alerts come more often close to expiry.
        long suppressionPeriod = expirationTime > ONE_WEEK_MILLIS ? ONE_WEEK_MILLIS : ONE_DAY_MILLIS;
        String serverName = VirtualApplianceUtils.getHostName();
        String licensePage = I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.formatLicensingAdministration", "VMware Aria Operations for Logs");
        licensePage = StringUtils.empty(serverName) ? licensePage :
                "<a href='" + StringUtils.escapeHtml("http://" + serverName + "/admin/license") + "'>" + licensePage + "</a>";

        String msg = String
                .format(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseAboutToExpireMessage"), "VMware Aria Operations for Logs", getLicenseDetailString(ls),
                        StringUtils.formatSecondsToTimeRange(TimeUnit.MILLISECONDS.toSeconds(expirationTime)),
                        licensePage, "VMware Aria Operations for Logs");
        AlertNotifier.getSharedInstance().sendAlertNotification(SystemAlert
                .createFromConfiguration(AlertNotifier.getSharedInstance().currentConfigurations(),
                        SystemAlertsEnum.LICENSE_EXPIRING_SOON_ALERT.getSystemAlertName() + "[" + licenseKey + "]",
                        msg, false, suppressionPeriod));

    }

    /**
     * Translates a {@link LicenseSummary} object to a string that can be understood and used for logging.
     *
     * @param ls the object to translate
     * @return the translated object as a string
     */
    protected static String getLicenseDetailString(LicenseSummary ls) {
        // Reads the expiration date and license type without null checks, so a summary missing
        // either throws here; alertIfNeededForLicenseExpiry catches that for each license.
        String licenseKey = ls.getLicenseKey();
        String countString = ls.getCount()
                == UNLIMITED_COUNT ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.unlimited") : String.valueOf(ls.getCount());
        boolean isActive = ls.getLicenseStateEnum() == LicenseStateEnum.ACTIVE;
        long expiration = ls.getLicenseExpirationDate().getTimeInMillis();
        // A new formatter on each call, because SimpleDateFormat is not safe to share between
        // threads.
        SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // The default expiration date is shown as the permanent label instead of a date.
        String expires = expiration == LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE.getTimeInMillis()
                ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.permanent")
                : timestampFormatter.format(expiration);

        // Only active licenses show the expiration date; other states use a message without it.
        String licenseDetails =
                isActive ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.activeLicenseDetails", licenseKey,
                        ls.getLicenseStateEnum().getDisplayName(), expires, ls.getLicenseType().getDisplayName(), countString)

                        : I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseDetails", licenseKey,
                                ls.getLicenseStateEnum().getDisplayName(), ls.getLicenseType().getDisplayName(), countString);
        return licenseDetails;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // A missing LicenseConfig section is fatal, because updateLicenseState depends on
        // licenseConfig being set.
        LicenseConfig licenseConfig = ConfigurationHolder.getConfiguration(configs, LicenseConfig.class);
        if (licenseConfig == null) {
            throw new MissingConfigurationException(LicenseConfig.class);
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Configuring LicenseConfig to '" + licenseConfig + "'");
        }
        this.licenseConfig = licenseConfig;
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // A dry run changes nothing, and the method always returns false in every case.
        if (dryRun) {
            return false;
        }

        LicenseConfig licenseConfig = ConfigurationHolder.getConfiguration(configs, LicenseConfig.class);
        // The config is replaced only when the section is present and differs; assumes configure
        // has already set this.licenseConfig.
        if (null != licenseConfig && !this.licenseConfig.equals(licenseConfig)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Reconfiguring LicenseConfig to '" + licenseConfig + "'");
            }
            this.licenseConfig = licenseConfig;
        }
        return false;
    }

    /**
     * Returns the same single-element set on every call.
     */
    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return this.configSections;
    }
}
