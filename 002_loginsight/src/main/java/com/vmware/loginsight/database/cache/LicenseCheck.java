/*
 * Keeps a cache of stored license keys, checks each key against the DLF files through
 * LicenseChecker, and rolls the results into one system-wide license state and capacity limits.
 * readLicenseKey reloads the cache only when the stored keys change. updateLicenseState adds up
 * the counts of ACTIVE licenses and picks the overall state, and getSystemLicenseState builds a
 * snapshot from that. Adding or removing a key writes to the database first and then refreshes the
 * cache. A scheduled watchdog refreshes the state every hour and raises expiry alerts. configure
 * must run before any state method, because those methods read licenseConfig.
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

public class LicenseCheck implements Configurable, ILicenseCapabilities {
    private static final Logger logger = CustomLogger.getLogger(LicenseCheck.class);

    /**
     * Process-wide holder for one LicenseCheck. Nothing in this class sets it, so getInstance
     * returns null until some caller uses setInstance.
     */
    private static LicenseCheck instance = null;

    public static void setInstance(LicenseCheck licenseCheck) {
        instance = licenseCheck;
    }

    public static LicenseCheck getInstance() {
        return instance;
    }

    /**
     * Order matters: getLicenseType tries the entries in list order and returns the first one that
     * accepts a key. So 4.0 entries found on disk win over the 3.x entries, then the 2.x entries,
     * then the limited entry added last.
     */
    private static List<DlfEntry> DLF_ENTRIES = new ArrayList<>();
    private static final String DLF_ID = "VMware vCenter Log Insight";
    private static final String DLF_2_VERSION = "2.0";
    private static final String DLF_3_VERSION = "3.0";
    private static final String DLF_4_VERSION = "4.0";
    /**
     * Root directory whose subdirectories hold the 4.0 DLF files, one subdirectory per license
     * type.
     */
    private static final File DLF_HOME_DIR = FileManager.getUnsafeFileInApplication(FileUtils.join(IInstallationNames.DLF_PATH_4_0));

    static {
        // populate Log Insight 4.0 entries
        if (DLF_HOME_DIR.list() != null) {
            // Each subdirectory name must exactly match a LicenseType constant name, because
            // valueOf throws for any other name, and here that would make class initialization
            // fail. Every file inside a subdirectory becomes a 4.0 entry of that type.
            for (String DLF_DIR_PATH : DLF_HOME_DIR.list()) {
                File DLF_DIR = new File(FileManager.getUnsafeFileInApplication(FileUtils.join(IInstallationNames.DLF_PATH_4_0, DLF_DIR_PATH)).getAbsolutePath());
                if (DLF_DIR.list() != null) {
                    final LicenseType licenseType = LicenseType.valueOf(DLF_DIR_PATH);
                    for (final String dlfName : DLF_DIR.list()) {
                        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_4_VERSION, FileUtils.join(IInstallationNames.DLF_PATH_4_0, DLF_DIR_PATH, dlfName), licenseType));
                    }
                }
            }
        }

        // populate Log Insight 3.x entries
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_3_VERSION, IInstallationNames.LICENSE_DLF_3_OSI, LicenseType.OSI));
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_3_VERSION, IInstallationNames.LICENSE_DLF_3_CPU, LicenseType.CPU));
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_3_VERSION, IInstallationNames.LICENSE_DLF_3_TAP, LicenseType.TAP));

        // populate Log Insight 2.x entries
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_2_VERSION, IInstallationNames.LICENSE_DLF_OSI, LicenseType.OSI));
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_2_VERSION, IInstallationNames.LICENSE_DLF_CPU, LicenseType.CPU));
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_2_VERSION, IInstallationNames.LICENSE_DLF_TAP, LicenseType.TAP));

        //populate Log Insight 3.x limited entry
        DLF_ENTRIES.add(new DlfEntry(DLF_ID, DLF_3_VERSION, IInstallationNames.LICENSE_DLF_LI_LIMITED, LicenseType.VC));

    }

    /**
     * A count of zero means "no limit" in every count and max field below, not "none allowed".
     */
    protected static final int UNLIMITED_COUNT = 0;

    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    private static final long ONE_WEEK_MILLIS = TimeUnit.DAYS.toMillis(7);
    /**
     * A "month" is a fixed 30 days here. It is used as the look-ahead window for about-to-expire
     * alerts.
     */
    private static final long ONE_MONTH_MILLIS = TimeUnit.DAYS.toMillis(30);

    /**
     * The first watchdog run waits five minutes after startLicenseCheckDaemon, and each later run
     * starts one hour after the previous one finishes.
     */
    private static final long LICENSE_CHECK_START_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static final long LICENSE_CHECK_PERIOD_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections.singleton((Class<? extends IConfigSectionHandler>) LicenseConfig.class);
    /**
     * createDate of the newest stored license seen at the last reload, or 0 when none were stored.
     * licensesUpdated compares against it.
     */
    private long lastUpdateTimestamp;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("LicenseChecker"));

    /**
     * The max fields are recomputed by updateLicenseState as sums over active licenses, and
     * getSystemLicenseState may raise them further. maxCpus and maxCores are doubles because CCU
     * counts add fractional CPUs.
     */
    private long maxOsis = 0;
    private double maxCpus = 0;
    private double maxCores = 0;
    /**
     * These has-flags are reset and set again on every updateLicenseState call, based only on
     * ACTIVE licenses.
     */
    private boolean hasOsi = false;
    private boolean hasCpu = false;
    private boolean hasCore = false;
    private boolean hasTap = false;

    /**
     * Last overall state computed by updateLicenseState. It stays null until that method has run
     * once.
     */
    private LicenseStateEnum licenseStateEnum;

    public LicenseStateEnum getLicenseStateEnum() {
        return licenseStateEnum;
    }

    public long getMaxOsis() {
        return maxOsis;
    }

    public int getMaxCpus() {
        // Rounds up, so a fractional 12.5 CPUs from CCU licenses is reported as 13.
        return (int) Math.ceil(maxCpus);
    }

    public int getMaxCores() {
        return (int) Math.ceil(maxCores);
    }

    /**
     * Cache of checked licenses keyed by their database id. readLicenseKey replaces the whole map
     * on reload, while add and remove change it in place.
     */
    private ConcurrentHashMap<UUID, LicenseSummary> licenses = new ConcurrentHashMap<UUID, LicenseSummary>();

    private LicenseConfig licenseConfig;

    private IConfigurationProvider configurationProvider;

    /**
     * Static, so config saves are serialized across all LicenseCheck instances, not just this one.
     */
    private static final Object setConfigMutex = new Object();

    public LicenseCheck(IConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    /**
     * Goes through getSystemLicenseState, so each call rereads the stored licenses and queries OSI
     * usage.
     */
    public boolean isLicensedFor(SystemLicenseState.LicenseCapability capability) {
        final SystemLicenseState systemLicenseState = getSystemLicenseState();
        return systemLicenseState.isLicensedFor(capability);
    }

    /**
     * Sets the standard license version in the current config and saves it. An error is thrown
     * only when the result reports an error and has no failed-workers set; a result that lists
     * failed workers is not treated as a failure here.
     */
    protected void updateSetStandard() throws Exception {
        synchronized (setConfigMutex) {
            List<IConfigSectionHandler> configsToSave = new ArrayList<>();

            logger.info("Setting is standard: true");
            licenseConfig.setVersion(LicenseVersion.STANDARD.configValue());
            configsToSave.add(licenseConfig);

            SetConfigResult result = setConfigOnStandalone(configsToSave);
            if (result.isSetError() && !result.isSetFailedWorkers()) {
                logger.error("Failed to save configs on master.");
                throw new Exception("Failed to save configs on master");
            }
        }
    }

    /**
     * Turns the given config sections into XML with no base reader and sends them as a single
     * SetConfigRequest through the configuration provider.
     */
    private SetConfigResult setConfigOnStandalone(List<IConfigSectionHandler> configs) throws Exception {
        String configBlob = ConfigWriter.generateConfigXml(configs,
                (Reader) null, false);
        SetConfigRequest r = new SetConfigRequest().setConfigBlob(configBlob).setConfigGeneration(-42);
        return this.configurationProvider.setConfig(r);
    }

    public void startLicenseCheckDaemon() {
        // The watchdog holds this instance and calls it from the scheduler's single named thread,
        // so its calls compete for this object's monitor with API calls.
        scheduler.scheduleWithFixedDelay(new LicenseWatchdog(this),
                LICENSE_CHECK_START_DELAY_MILLIS,
                LICENSE_CHECK_PERIOD_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    private String getFileUrl(String path) {
        return "file://" + FileManager.getUnsafeFileInApplication(path).getAbsolutePath();
    }

    /**
     * Reloads the cache from the database only when licensesUpdated reports a change. Every stored
     * key is then checked again against the DLF files, using its stored createDate. A Cassandra
     * error is logged and the old cache is kept.
     */
    private synchronized void readLicenseKey() {
        LicenseDAO licenseDAO = new LicenseDAO(false);
        try {
            List<LicenseDO> licenseDOs = licenseDAO.loadAllLicenses();
            if (licensesUpdated(licenseDOs)) {
                licenses = new ConcurrentHashMap<>();
                Calendar createDate = Calendar.getInstance();
                for (LicenseDO license : licenseDOs) {
                    createDate.setTimeInMillis(license.createDate);
                    // checkLicense throws no checked exceptions; a bad key is stored with ERROR or
                    // EXPIRED state instead of being left out.
                    licenses.put(license.id, checkLicense(license.key, createDate));
                }
            }
        } catch (CassandraException e) {
            logger.error("Exception while reading license keys from Cassandra: " + e.getMessage(), e);
        }
    }

    /**
     * Reports a change when the newest createDate differs from the last one seen, or when the
     * cached and stored counts differ. Example: stored dates 100 and 250 with last seen 250 and
     * two cached entries gives no reload. After the key dated 100 is deleted the max is still 250,
     * but the counts are 2 against 1, so it reloads. An empty list gives a max of 0.
     */
    private boolean licensesUpdated(List<LicenseDO> licenseDOs) {
        long maxTimestamp = licenseDOs.isEmpty() ? 0 : licenseDOs.stream().max(Comparator.comparing(LicenseDO::getCreateDate)).get().getCreateDate();
        if (lastUpdateTimestamp != maxTimestamp) {
            // The timestamp is updated as a side effect, so a second call with the same list
            // returns false unless the counts still differ.
            lastUpdateTimestamp = maxTimestamp;
            return true;
        }
        return licenses.size() != licenseDOs.size();
    }

    private synchronized LicenseState addLicenseKey(String licenseKey, boolean startup) throws CassandraException, LicenseException {
        // Refreshes the cache first, so the duplicate check and later map updates start from
        // stored data.
        updateLicenseState();

        // The startup flag is passed straight to the DAO constructor; the public overload always
        // passes false.
        LicenseDAO licenseDAO = new LicenseDAO(startup);
        LicenseSummary ls = checkLicense(licenseKey, Calendar.getInstance());

        // A key that resolves to the VC entry is always refused: it is marked ERROR with the
        // serial-number message and then fails the ACTIVE check below.
        if (ls.getLicenseType().equals(LicenseType.VC)) {
            String messageKey = "com.vmware.loginsight.database.cache.LicenseCheck.SerialNumException";

            ls.setLicenseStateEnum(LicenseStateEnum.ERROR);
            ls.setLicenseErrorMessage(I18nUtil.getMessage(messageKey));
            ls.setLicenseErrorMessageKey(I18nUtil.encodeKey(messageKey));
        }

        // The duplicate check compares exact key strings against the stored keys, not the cache,
        // and runs before the state checks. So a key that is both stored and expired raises
        // LicenseExistsException.
        Set<String> existingKeys = new TinySet<String>();
        licenseDAO.loadAllLicenses().forEach(licenseDO -> {
            existingKeys.add(licenseDO.key);
        });
        if (existingKeys.contains(licenseKey)) {
            throw new LicenseExistsException("License already exists");
        }
        // Expired keys get their own exception type, and every other non-ACTIVE state raises a
        // generic LicenseException that carries the localized message and key.
        if (ls.getLicenseStateEnum().equals(LicenseStateEnum.EXPIRED)) {
            throw new LicenseExpiredException("License has expired");
        }
        if (!ls.getLicenseStateEnum().equals(LicenseStateEnum.ACTIVE)) {
            throw new LicenseException(ls.getLicenseErrorMessage(), ls.getLicenseErrorMessageKey());
        }

        // Only keys that passed every check reach the database. The new id is also put into the
        // cache so the caller gets it back right away.
        UUID id = licenseDAO.saveLicense(licenseKey);
        licenses.put(id, ls);

        LicenseState licenseState = ls.toLicenseState();
        licenseState.setId(id);

        // The second refresh recomputes the totals and overall state with the new license
        // included.
        updateLicenseState();

        return licenseState;
    }


    public LicenseState addLicenseKey(String licenseKey) throws CassandraException, LicenseException {
        return addLicenseKey(licenseKey, false);
    }

    public synchronized LicenseState removeLicenseKey(UUID licenseId) throws CassandraException, LicenseException {
        updateLicenseState();

        // Membership is checked against the cache, which the refresh above has just synced with
        // the database.
        if (!licenses.containsKey(licenseId)) {
            throw new LicenseException("Could not remove nonexistent license key");
        }

        LicenseDAO licenseDAO = new LicenseDAO(false);
        licenseDAO.deleteLicenseById(licenseId);
        String key = licenses.remove(licenseId).getLicenseKey();
        // The removed key is checked again so the caller gets its full details. Its status is then
        // overridden to DELETED, whatever the check returned.
        LicenseState licenseState = checkLicense(key, Calendar.getInstance()).toLicenseState();
        licenseState.setId(licenseId);
        licenseState.setStatus(LicenseStateEnum.DELETED.getDisplayName());

        updateLicenseState();

        return licenseState;
    }

    /**
     * Builds a snapshot after a fresh updateLicenseState. Note that it also changes the shared max
     * fields and may mark cached summaries EXPIRED.
     */
    public synchronized SystemLicenseState getSystemLicenseState() {
        boolean isCpuUnlimited = false;
        boolean isCoreUnlimited = false;
        boolean isOsiUnlimited = false;
        LicenseStateEnum licenseStateEnum = updateLicenseState();
        SystemLicenseState systemLicenseState = new SystemLicenseState();
        systemLicenseState.licenseState = licenseStateEnum;
        Map<UUID, LicenseState> licenseStates = new HashMap<>();
        for (Map.Entry<UUID, LicenseSummary> entry : licenses.entrySet()) {
            LicenseSummary ls = entry.getValue();
            LicenseState licenseState = ls.toLicenseState();
            licenseState.setId(entry.getKey());
            licenseStates.put(entry.getKey(), licenseState);

            // Each license's own counts are compared with the summed totals that
            // updateLicenseState left in the max fields, so the larger value wins. Any license
            // whose count reads 0 makes that dimension unlimited, as applied after the loop.
            long cpuCount = licenseState.getCpuCount();
            long coreCount = licenseState.getCoreCount();
            long osiCount = licenseState.getOsiCount();

            if (cpuCount == 0) {
                isCpuUnlimited = true;
            }
            if (coreCount == 0) {
                isCoreUnlimited = true;
            }
            if (osiCount == 0) {
                isOsiUnlimited = true;
            }

            maxCpus = cpuCount > maxCpus ? cpuCount : maxCpus;
            maxCores = coreCount > maxCores ? coreCount : maxCores;
            maxOsis = osiCount > maxOsis ? osiCount : maxOsis;

            // Marks a cached summary EXPIRED once its real expiration date has passed. The default
            // "no expiry" date is excluded so permanent licenses are never flagged. The change is
            // made on the cached object, so later updateLicenseState calls stop counting that
            // license.
            if (ls.getLicenseExpirationDate() != null
                    && !ls.getLicenseExpirationDate().equals(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE)
                    && ls.getLicenseExpirationDate().getTimeInMillis() < System.currentTimeMillis()) {
                ls.setLicenseErrorMessage(
                        I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
            }
        }
        // Unlimited overrides any numeric maximum. Example: licenses with CPU counts 4 and 0 give
        // maxCpus 0 here, not 4.
        maxCpus = isCpuUnlimited ? UNLIMITED_COUNT : maxCpus;
        maxCores = isCoreUnlimited ? UNLIMITED_COUNT : maxCores;
        maxOsis = isOsiUnlimited ? UNLIMITED_COUNT : maxOsis;
        systemLicenseState.setLicenses(licenseStates);
        systemLicenseState.setMaxCpus(getMaxCpus());
        systemLicenseState.setMaxCores(getMaxCores());
        systemLicenseState.setMaxOsis(maxOsis);
        systemLicenseState.setHasCpu(hasCpu);
        systemLicenseState.setHasOsi(hasOsi);
        systemLicenseState.setHasCore(hasCore);
        systemLicenseState.setHasTap(hasTap);
        OsiDAO osiDao = new OsiDAO();
        try {
            // OSI usage comes from the monthly histogram ending now. If reading it fails the
            // average is set to -1, and the rest of the snapshot is still returned.
            OsiHistogram osiHistogram = osiDao.getHistogramByMonth(System.currentTimeMillis(), 3);
            systemLicenseState.setAverageOsiUsage(osiHistogram.average());
        } catch (CassandraException e) {
            logger.error("Cannot retrieve license OSI usage", e);
            systemLicenseState.setAverageOsiUsage(-1L);
        }
        return systemLicenseState;
    }

    /**
     * Recomputes capacity and overall state from the ACTIVE licenses in the freshly read cache.
     * Licenses in any other state are only logged.
     */
    public synchronized LicenseStateEnum updateLicenseState() {
        readLicenseKey();
        int osis = 0;
        int cores = 0;
        int cpus = 0;
        double ccus = 0;
        boolean osisUnlimited = false;
        boolean cpusUnlimited = false;
        boolean coresUnlimited = false;
        boolean atLeastOneActive = false;

        // The has-flags start false on every call, so a license that has become inactive drops its
        // capability at once.
        hasCpu = false;
        hasCore = false;
        hasTap = false;
        hasOsi = false;
        boolean standard = false;
        for (LicenseSummary ls : licenses.values()) {
            if (ls.getLicenseStateEnum().equals(LicenseStateEnum.ACTIVE)) {
                LicenseType licenseType = ls.getLicenseType();
                // Each VC license adds a fixed 25 OSIs. Once a count-0 license of a kind has set
                // the unlimited flag, later licenses of that kind stop adding.
                switch (licenseType) {
                case VC:
                    hasOsi = true;
                    osis += 25;
                    break;
                case CPU:
                case NSX_CPU:
                case NSX_CCU:
                    hasCpu = true;
                    standard = true;
                    if (!cpusUnlimited) {
                        if (ls.getCount() == 0) {
                            cpus = UNLIMITED_COUNT;
                            cpusUnlimited = true;
                        } else {
                            // CCU counts are kept apart and converted after the loop. Example: CPU
                            // 8 plus NSX_CCU 100 gives maxCpus 8 + 100 × 0.02 = 10.
                            if (licenseType.equals(LicenseType.NSX_CCU)) {
                                ccus += ls.getCount();
                            } else {
                                cpus += ls.getCount();
                            }
                        }
                    }
                    break;
                case OSI:
                case NSX_TERM:
                    hasOsi = true;
                    standard = true;
                    if (!osisUnlimited) {
                        if (ls.getCount() == 0) {
                            osis = UNLIMITED_COUNT;
                            osisUnlimited = true;
                        } else {
                            // Each NSX_TERM unit is worth 25 OSIs, so a count of 4 adds 100. A
                            // plain OSI license adds its count as is.
                            if (licenseType.equals(LicenseType.NSX_TERM)) {
                                osis += ls.getCount() * 25;
                            } else {
                                osis += ls.getCount();
                            }
                        }
                    }
                    break;
                case TAP:
                    hasTap = true;
                    standard = true;
                    break;
                case CORE:
                    hasCore = true;
                    standard = true;
                    if (!coresUnlimited) {
                        if (ls.getCount() == 0) {
                            coresUnlimited = true;
                            cores = UNLIMITED_COUNT;
                        } else {
                            cores = cores + ls.getCount();
                        }
                    }
                    break;
                // A suite hybrid license makes OSIs and CPUs unlimited together, whatever order it
                // appears in the map.
                case SUITE_HYBRID:
                    hasOsi = true;
                    hasCpu = true;
                    standard = true;
                    osis = UNLIMITED_COUNT;
                    osisUnlimited = true;
                    cpus = UNLIMITED_COUNT;
                    cpusUnlimited = true;
                    break;
                default:
                    break;
                }

                // An active NSX_INVALID license does not count toward the active state. An active
                // license that hits the default branch still does.
                if (!licenseType.equals(LicenseType.NSX_INVALID)) {
                    atLeastOneActive = true;
                }
            }

            // The log adds the license type only when a configuration message was set, which
            // happens for keys that passed checkSerial.
            String quantityString = "";
            if (!StringUtils.empty(ls.getLicenseConfigurationMessage())) {
                quantityString = (", Quantity: " + ls.getLicenseType());
            }

            logger.info(String.format("Checking license state : %s%s", ls.getLicenseStateEnum(), quantityString));
        }
        maxCpus = cpus;
        // Adds the CCU contribution to the already summed CPU count, so maxCpus can end up
        // fractional.
        maxCpus += ccus * 0.02;
        maxCores = cores;
        maxOsis = osis;

        logger.info("Checking license state: max cpus: " + maxCpus);
        logger.info("Checking license state: max cores: " + maxCores);
        logger.info("Checking license state: max osis: " + maxOsis);

        // A standard license forces the standard version into the saved config. A failed save is
        // logged and does not stop the state calculation.
        if (standard && !licenseConfig.isStandardEnabled()) {
            try {
                updateSetStandard();
            } catch (Exception e) {
                logger.error("could not update license, " + e.getMessage(), e);
            }
        }

        // With active licenses that are all non-standard types such as VC, the result is LIMITED
        // while the config is not in standard mode, and ERROR once it is. With no qualifying
        // active license the state is UNINITIALIZED.
        if (atLeastOneActive) { // One of licenses is ACTIVE
            if (standard) { // New license
                licenseStateEnum = LicenseStateEnum.ACTIVE;
            } else {
                // Old standard setting is used only while there are no standard licenses
                if (!licenseConfig.isStandardEnabled()) {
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
     * Tries every DLF entry in order and returns the first one whose checkSerial accepts the key.
     * A DLFException also returns that entry at once, leaving checkLicense's second checkSerial
     * call to report the failure. Only a SerialNumException moves on to the next entry.
     */
    public DlfEntry getLicenseType(String licenseKey) throws LicenseException {
        LicenseChecker licenseChecker = new LicenseChecker();
        Exception firstException = null;

        for (DlfEntry entry : DLF_ENTRIES) {
            try {
                final String location = getFileUrl(entry.location);
                licenseChecker.checkSerial(licenseKey, entry.version, entry.id, location);
                return entry;
            } catch (final DLFException e) {
                logger.error("Error processing DLF at " + entry.location, e);
                return entry;
            } catch (SerialNumException e) {
                // the first SerialNumException should be returned if all checkSerial calls
                // fail.
                if (firstException == null) {
                    firstException = e;
                }
            }
        }

        // When every entry rejects the key, the first SerialNumException is wrapped, so its
        // message describes the highest-priority entry.
        throw new LicenseException(firstException.getMessage(), firstException);
    }

    /**
     * Builds a summary for one key: it resolves the DLF entry, runs checkSerial against it, fills
     * in the expiration and count, and sets the final state. Errors are recorded in the summary
     * rather than thrown.
     */
    private LicenseSummary checkLicense(String licenseKey, Calendar createdDate) {
        LicenseChecker licenseChecker = new LicenseChecker();
        LicenseAttributes attribs = null;
        LicenseSummary ls = new LicenseSummary();
        ls.setLicenseKey(licenseKey);
        ls.setLicenseCreatedDate(createdDate);

        // An empty key gives an UNINITIALIZED summary with the default expiration and no type
        // lookup.
        if (StringUtils.empty(licenseKey)) {
            ls.setLicenseStateEnum(LicenseStateEnum.UNINITIALIZED);
            ls.setLicenseErrorMessage("");
            ls.setLicenseExpirationDate(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE);
            ls.setLicenseConfigurationMessage("");
            return ls;
        }

        DlfEntry entry = null;
        try {
            entry = getLicenseType(licenseKey);
            ls.setLicenseType(entry.licenseType);
        } catch (LicenseException e) {
            String messageKey = "com.vmware.loginsight.database.cache.LicenseCheck.GenericErrorCode";
            String errorMessage = I18nUtil.getMessage(messageKey);
            String errorMessageEncodedKey = I18nUtil.encodeKey(messageKey);

            // The generic error message is kept unless the cause is a known exception type. A DLF
            // error code is added to the message and to the encoded key as its argument.
            if (e.getCause() instanceof DLFException) {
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
            attribs = licenseChecker.checkSerial(licenseKey, entry.version, entry.id, getFileUrl(entry.location));

            // For VC keys the expiration is 60 days after the 4.7 cluster upgrade started, or the
            // key's own expiration if that is earlier. Example: upgrade started at day T and the
            // key expires at T+30, so the expiration is T+30. With no key expiration it is T+60.
            if (ls.getLicenseType().equals(LicenseType.VC)) { //store expiration date for our 4.7 upgrade (if applicable).
                logger.info("vCenter license");
                UpgradeDAO upgrade = new UpgradeDAO("");
                Calendar expirationDate = attribs.getExpirationDate();
                Long upgradeDate = null;

                try {
                    UpgradeDAO.ClusterUpgradeStatus cluster47UpgradeStatus = upgrade.getCluster47UpgradeStatus();

                    upgradeDate = cluster47UpgradeStatus.getStartedTimestamp();
                    expirationDate = Calendar.getInstance();

                    expirationDate.setTimeInMillis(upgradeDate + 60 * ONE_DAY_MILLIS);

                    if (attribs.getExpirationDate() != null &&
                            attribs.getExpirationDate().getTimeInMillis() < expirationDate.getTimeInMillis()) {
                        expirationDate = attribs.getExpirationDate();
                    }

                    ls.setLicenseExpirationDate(expirationDate);

                    // The greater-than-zero check skips a zero timestamp, so only a real past date
                    // marks the key EXPIRED here.
                    if (ls.getLicenseExpirationDate() != null && ls.getLicenseExpirationDate().getTimeInMillis() > 0 && ls.getLicenseExpirationDate().getTimeInMillis() < System.currentTimeMillis()) {
                        ls.setLicenseErrorMessage(
                                I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                        ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
                    }

                } catch (UpgradeException | CassandraException e) {
                    // If the upgrade history cannot be read, the VC key keeps only its own
                    // expiration date.
                    logger.error("Failed to retrieve cluster upgrade history." +
                                    "Setting vCenter license expiration date according to license key",
                            e);
                    ls.setLicenseExpirationDate(attribs.getExpirationDate());
                }

            } else {
                ls.setLicenseExpirationDate(attribs.getExpirationDate());
            }

            // A missing expiration becomes the default date, which the rest of this class treats
            // as permanent.
            if (ls.getLicenseExpirationDate() == null) {
                ls.setLicenseExpirationDate(LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE);
            }
            if (attribs.getCount() == 0) {
                ls.setCount(0);
            } else {
                ls.setCount(attribs.getCount());
            }
            String countString = ls.getCount() == 0 ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.unlimited")
                    : String.valueOf(ls.getCount());
            // The singular message is used only for a count of exactly 1. Count 0 shows the
            // localized "unlimited" text in the plural message.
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
            // DLF error code 4 is treated as an expired key, and every other code as an error with
            // the exception's own message.
            if (e.getErrorCode() == 4) {
                ls.setLicenseErrorMessage(
                        I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
            } else {
                ls.setLicenseErrorMessage(e.getMessage());
                ls.setLicenseStateEnum(LicenseStateEnum.ERROR);
            }
        }

        // attribs is non-null only when checkSerial succeeded. That result then decides ACTIVE or
        // EXPIRED and clears the error message, unless the VC branch has already set EXPIRED.
        if (attribs != null && ls.getLicenseStateEnum() != LicenseStateEnum.EXPIRED) {
            if (attribs.isExpired()) {
                ls.setLicenseErrorMessage(
                        I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpired"));
                ls.setLicenseStateEnum(LicenseStateEnum.EXPIRED);
            } else {
                ls.setLicenseErrorMessage("");
                ls.setLicenseStateEnum(LicenseStateEnum.ACTIVE);
            }
        }
        return ls;
    }

    /**
     * Raises an alert for every expired license and for every active license
     * that expires within one month. Called hourly by the license watchdog.
     */
    private synchronized void alertIfNeededForLicenseExpiry() {
        // now is read once, so every license in one pass is compared with the same deadline, now
        // plus 30 days.
        final long now = System.currentTimeMillis();
        final long expirationAlertDeadline = now + ONE_MONTH_MILLIS;

        for (LicenseSummary ls : licenses.values()) {
            // Each license has its own try block, so one bad summary is logged and does not stop
            // alerts for the rest.
            try {
                final String licenseDetails = getLicenseDetailString(ls);
                boolean expired = ls.getLicenseStateEnum() == LicenseStateEnum.EXPIRED;
                if (expired) {
                    logger.info("LicenseAlertCheck: License Expired, " + licenseDetails);
                    raiseLicenseExpiredAlert(ls);
                } else {
                    // Licenses with the default expiration never count as about to expire, and
                    // neither do non-ACTIVE ones such as ERROR.
                    final long expiration = ls.getLicenseExpirationDate().getTimeInMillis();
                    boolean aboutToExpire = (ls.getLicenseStateEnum() == LicenseStateEnum.ACTIVE &&
                            expiration != LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE.getTimeInMillis() &&
                            expiration < expirationAlertDeadline);
                    if (aboutToExpire) {
                        logger.info("LicenseAlertCheck: License About to Expire, " + licenseDetails);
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
     * The alert name carries the key in brackets, so each expired license raises its own alert,
     * with one day as its period. When a host name is known, the license page text becomes an HTML
     * link to that host's admin license page.
     */
    private void raiseLicenseExpiredAlert(LicenseSummary ls) {
        String licenseKey = ls.getLicenseKey();
        String serverName = VirtualApplianceUtils.getHostName();
        String licensePage = I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.formatLicensingAdministration", "Log Insight");
        licensePage = StringUtils.empty(serverName) ? licensePage
                : "<a href='" + StringUtils.escapeHtml("http://" + serverName + "/admin/license") + "'>" + licensePage
                + "</a>";
        final String msg = String
                .format(I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseExpiredMessage"),
                        "Log Insight", getLicenseDetailString(ls), "Log Insight", licensePage);
        AlertNotifier.getSharedInstance().sendAlertNotification(
                SystemAlert.createFromConfiguration(
                        AlertNotifier.getSharedInstance().currentConfigurations(),
                        SystemAlertsEnum.LICENSE_EXPIRED_ALERT.getSystemAlertName() + "[" + licenseKey + "]",
                        msg, false, ONE_DAY_MILLIS));
    }

    private void raiseLicenseAboutToExpireAlert(LicenseSummary ls, long expirationTime) {
        String licenseKey = ls.getLicenseKey();
        // Example: 10 days left gives a one-week period, and 3 days left gives a one-day period.
        final long suppressionPeriod = (expirationTime > ONE_WEEK_MILLIS) ? ONE_WEEK_MILLIS : ONE_DAY_MILLIS;
        String serverName = VirtualApplianceUtils.getHostName();
        String licensePage = I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.formatLicensingAdministration", "Log Insight");
        licensePage = StringUtils.empty(serverName) ? licensePage
                : "<a href='" + StringUtils.escapeHtml("http://" + serverName + "/admin/license") + "'>" + licensePage
                + "</a>";
        // The remaining time is turned into seconds and formatted as a readable range for the
        // message.
        final String msg = String.format(
                I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseAboutToExpireMessage"),
                "Log Insight", getLicenseDetailString(ls),
                StringUtils
                        .formatSecondsToTimeRange(TimeUnit.MILLISECONDS.toSeconds(expirationTime)),
                licensePage, "Log Insight");
        AlertNotifier.getSharedInstance().sendAlertNotification(
                SystemAlert.createFromConfiguration(
                        AlertNotifier.getSharedInstance().currentConfigurations(),
                        SystemAlertsEnum.LICENSE_EXPIRING_SOON_ALERT.getSystemAlertName() + "["
                                + licenseKey + "]",
                        msg, false, suppressionPeriod));
    }

    /**
     * Active licenses show their expiration (the localized "permanent" text for the default date,
     * otherwise yyyy-MM-dd in the default time zone). Inactive licenses use a shorter message with
     * no expiration. It expects a non-null expiration date and license type.
     */
    protected static String getLicenseDetailString(LicenseSummary ls) {
        String licenseKey = ls.getLicenseKey();
        String countString = ls.getCount() == 0 ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.unlimited")
                : String.valueOf(ls.getCount());
        boolean isActive = ls.getLicenseStateEnum() == LicenseStateEnum.ACTIVE;
        final long expiration = ls.getLicenseExpirationDate().getTimeInMillis();
        SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String expires = expiration == LicenseSummary.DEFAULT_LICENSE_EXPIRATION_DATE.getTimeInMillis() ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.permanent")
                : timestampFormatter.format(expiration);
        String licenseDetails = isActive
                ? I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.activeLicenseDetails", licenseKey,
                ls.getLicenseStateEnum().getDisplayName(),
                expires, ls.getLicenseType().getDisplayName(), countString)
                : I18nUtil.getMessage("com.vmware.loginsight.database.cache.LicenseCheck.licenseDetails", licenseKey,
                ls.getLicenseStateEnum().getDisplayName(), ls.getLicenseType().getDisplayName(),
                countString);

        return licenseDetails;
    }


    /**
     * Scheduled task that refreshes the license state and then checks for expiry alerts.
     */
    private static class LicenseWatchdog implements Runnable {
        private LicenseCheck licenseCheck;

        public LicenseWatchdog(LicenseCheck licenseCheck) {
            this.licenseCheck = licenseCheck;
        }

        /**
         * The refresh runs first so the alerts see the current cache. An exception escaping run
         * would stop all later runs under scheduleWithFixedDelay.
         */
        @Override
        public void run() {
            this.licenseCheck.updateLicenseState();
            this.licenseCheck.alertIfNeededForLicenseExpiry();
        }
    }

    /**
     * One DLF file that a key can be checked against: its identifier, version, path relative to
     * the application, and the license type it grants.
     */
    public static class DlfEntry {
        String id;
        String version;
        String location;
        LicenseType licenseType;

        public DlfEntry(String id, String version, String location, LicenseType licenseType) {
            this.id = id;
            this.version = version;
            this.location = location;
            this.licenseType = licenseType;
        }

        @Override
        public String toString() {
            return this.id + ", " + this.version + ", " + this.location + ", " + this.licenseType;
        }
    }

    /**
     * Requires a LicenseConfig section and throws MissingConfigurationException without one. This
     * must happen before any state method runs, since they read licenseConfig.
     */
    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        LicenseConfig licenseConfig = ConfigurationHolder.getConfiguration(configs, LicenseConfig.class);
        if (licenseConfig == null) {
            throw new MissingConfigurationException(LicenseConfig.class);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Configuring LicenseConfig to '" + licenseConfig + "'");
        }
        this.licenseConfig = licenseConfig;
    }

    /**
     * A dry run changes nothing. Otherwise the config is replaced only when a new section is
     * present and differs from the current one, and the method always returns false. It expects
     * configure to have set licenseConfig already.
     */
    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {
        if (dryRun) {
            return false;
        }
        LicenseConfig licenseConfig = ConfigurationHolder.getConfiguration(configs, LicenseConfig.class);
        if ((null != licenseConfig) && !this.licenseConfig.equals(licenseConfig)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Reconfiguring LicenseConfig to '" + licenseConfig + "'");
            }
            this.licenseConfig = licenseConfig;
        }

        return false;
    }

    /**
     * Returns the fixed set holding only LicenseConfig, so only that section is handed to
     * configure and reconfigure.
     */
    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }
}
