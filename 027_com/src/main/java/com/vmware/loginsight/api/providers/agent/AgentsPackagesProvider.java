/*
 * Serves agent install packages kept in the application's agent directory: it indexes them by
 * package type, picks the package an agent should update to, streams package files for download,
 * and accepts uploads and deletions. A lazily created singleton holds the index, a map from each
 * package type to a set sorted newest version first. One directory scan fills the index on first
 * use; after that only storeNewPackage and deletePackageByName change it. Lookups go through
 * getAvailableAgentsByType, and most public methods turn failures into ApiProvidersException with
 * an HTTP status. Downloads pass through handleParallelDownload, which caps open streams, and the
 * global auto-update flag is read and written through the collection-agents configuration.
 */
package com.vmware.loginsight.api.providers.agent;

import com.google.common.io.Files;
import com.google.common.net.InetAddresses;
import com.vmware.loginsight.agents.AgentStatusData;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.commons.AgentsPackageType;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.environment.InvalidApplicationDirException;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.expr.VersionVal;
import com.vmware.loginsight.config.CollectionAgentsConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * The index sets are ConcurrentSkipListSet instances, so readers that don't synchronize, such as
 * getAgentInfo, can iterate them while the synchronized methods storeNewPackage or
 * deletePackageByName change them. The constructor and the instance field are protected, so a
 * subclass can replace the shared object.
 */
public class AgentsPackagesProvider {
    
    private static final Logger logger = CustomLogger.getLogger(AgentsPackagesProvider.class);
    private static String DEFAUL_INTERNAL_ERROR_MESSAGE = "Failed to process request.";
    private static String DISABLED_MESSAGE = "Agent auto-updates are disabled.";
    private static final List<String> GENERAL_SECTIONS = Arrays.asList(
        "server", "logging", "storage", "update"
    );
    /**
     * Finds major.minor.patch-build anywhere in a file name, e.g. "...-3.3.0-4332067.eng.msi"
     * gives groups 3, 3, 0 and 4332067. The trailing empty group makes groupCount five, so the
     * groupCount checks below hold whenever find succeeds.
     */
    private final Pattern versionPattern = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)\\-([0-9]+)()");
    private static final String UNNUMBERED = "(UNNUMBERED)";

    /**
     * One set per AgentsPackageType once loaded; an empty map means the directory has not been
     * scanned yet. Each set is ordered by agentInfoComparator and treats entries with equal
     * versions as duplicates, so adding a second file with the same version leaves the set
     * unchanged.
     */
    private final Map<AgentsPackageType, Set<AgentInfo>> agentVersions = new EnumMap<>(AgentsPackageType.class);

    protected static AgentsPackagesProvider instance = null;

    /**
     * Synchronized on the class so concurrent first callers cannot create two instances.
     */
    public static synchronized AgentsPackagesProvider getInstance() {

        if (null == instance) {
            instance = new AgentsPackagesProvider();
        }

        return instance;
    }

    private static final int DEFAULT_PARALLEL_DOWNLOAD_LIMIT = 10;
    
    /**
     * Streams handed out by handleParallelDownload. Closed streams stay here until they are
     * pruned, which happens only when the set reaches the limit.
     */
    private final Set<DownloadInputStream> parallelDownloadsSet = Collections.synchronizedSet(new HashSet<>());

    /**
     * Shared MD5 digest for package hashes. It stays null if the JVM has no MD5, and then
     * getAgentInfoFromFile logs the failure and leaves the hash unset.
     */
    static MessageDigest md = null;
    static {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Cannot get md5 digest", e);
        }
    }
    
    /**
     * The arguments to compareVersions are swapped so sorted sets put the highest version first;
     * iterator().next() on an index set therefore yields the newest package.
     */
    private static Comparator<AgentInfo> agentInfoComparator = new Comparator<AgentInfo>() {
        @Override
        public int compare(AgentInfo o1, AgentInfo o2) {
            String version1 = o1.getVersion();
            String version2 = o2.getVersion();
            return compareVersions(version2, version1);
        }
    };

    protected AgentsPackagesProvider() {
    }

    /**
     * Returns the newest package of the requested type only when it is newer than the caller's
     * version. The request's OS, version, IP and FQDN are first checked against the agent-class
     * auto-update setting. A disabled setting, an unknown or empty package type, or no newer
     * version all end in NotFoundException.
     */
    public AgentInfo getNewerAgentInfo(AgentsUpdateRequest req) throws ApiProvidersException, NotFoundException {

        // InetAddresses.forString accepts only a literal IP address and throws
        // IllegalArgumentException for anything else, such as a host name.
        AgentStatusData agentStatusData = new AgentStatusData(null, req.getOs(), req.getVersion(), InetAddresses.forString(req.getIP()), req.getFQDN());
        if (!getConfig().isAgentClassAutoUpdateEnabled(agentStatusData)) {
            throw new NotFoundException(DISABLED_MESSAGE);
        }

        String requestVersion = req.getVersion();
        // Replace '(UNNUMBERED)' with a zero build number.
        int idx = requestVersion.toUpperCase().indexOf(UNNUMBERED);
        if (idx > -1) {
            requestVersion = requestVersion.substring(0, idx) + "0";
        }
        AgentInfo latestInfo = getAvailableAgentsByType(req.getPackageType()).iterator().next();
        // The stored version wins only when compareVersions yields exactly 1 against the request
        // version; an equal version falls through to the not-available error.
        if (compareVersions(latestInfo.getVersion(), requestVersion) == 1) {
            return latestInfo;
        }

        throw new NotFoundException("New versions are not available.");
    }

    public AgentInfo getAgentInfo(AgentsUpdateRequest req) throws ApiProvidersException {

        return getAgentInfo(req.getPackageType(), req.getOs(), req.getOsVersion(), req.getOsBitness(), req.getVersion());
    }

    /**
     * With a version, returns the stored entry whose version string equals it exactly; when
     * StringUtils.notEmpty rejects the version, returns the newest entry. An unknown type, an
     * empty index or an unmatched version all end in a NOT_FOUND ApiProvidersException.
     */
    public AgentInfo getAgentInfo(String packageType, String os, String osVerion, Integer osBitness, String version)
            throws ApiProvidersException{

        try {
            Set<AgentInfo> agentInfos = getAvailableAgentsByType(packageType);

            if (StringUtils.notEmpty(version)) {
                for (AgentInfo agentInfo : agentInfos) {
                    if (version.equals(agentInfo.getVersion())) {
                        return agentInfo;
                    }
                }
            } else {
                return agentInfos.iterator().next();
            }
        } catch (NotFoundException ex) {
            logger.warn("No package information available", ex);
        }
        throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "Couldn't find agent information by provided parameters.");
    }

    /**
     * Serves a name only if it is listed, case-insensitively, in the index for the type given by
     * its extension and also exists in the agent directory. An unsupported extension, an
     * unreadable directory or an unknown name give NOT_FOUND, and a full download set gives
     * SERVICE_UNAVAILABLE from handleParallelDownload.
     */
    public DownloadInputStream getAgentFile(String agentName) throws ApiProvidersException {

        try {
            String extension = FileUtils.getExtension(agentName);
            AgentsPackageType packageType = AgentsPackageType.getByValue(extension);
            
            // get never returns null here, because getAgentPackages creates a set for every type
            // before it scans.
            Iterator<AgentInfo> iter = getAgentPackages().get(packageType).iterator();
            while (iter.hasNext()) {
                AgentInfo info = iter.next();
                if (info.getFileName().equalsIgnoreCase(agentName)) {
                    File agentDir = FileManager.getFileInApplication(IInstallationNames.AGENT_DIR);
                    // The directory is listed again so the stream opens the file actually present
                    // on disk under its own name.
                    for (File file : agentDir.listFiles()) {
                        if (file.getName().equalsIgnoreCase(agentName)) {
                            return handleParallelDownload(file);
                        }
                    }
                }
            }
        } catch (FileNotFoundException | InvalidApplicationDirException | NotFoundException e) {
            logger.warn("No package available", e);
        }
        throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, "No such agent found.");
    }
  
    /**
     * Validates the upload name, checks that the destination stays inside the agent directory,
     * then moves the temporary file there and adds its entry, with hash and size, to the index.
     * This method, deletePackageByName and the loader all synchronize on this object, so index and
     * directory change together.
     */
    public synchronized void storeNewPackage(String newPackageName, File newPackage) throws ApiProvidersException {

        AgentsPackageType type = validateNewPackage(newPackageName);
        File fileToStore = resolveAgentPackageFile(newPackageName);

        try {
            // commons-io moveFile throws an IOException when the destination already exists or the
            // move fails; that is reported as INTERNAL_ERROR.
            org.apache.commons.io.FileUtils.moveFile(newPackage, fileToStore);

            AgentInfo agentInfo = getAgentInfoFromFile(fileToStore);
            Set<AgentInfo> packageVersions = getAgentPackages().get(type);
            packageVersions.add(agentInfo);
            return;

        } catch (NotFoundException | IOException e) {
            String error = "Could not save the new package to agents dir.";
            logger.error(error, e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, error);
        }
    }

    /**
     * Removes a package file and its index entry, and refuses with FORBIDDEN when it is the last
     * package of its type. The entry is found through getAgentInfo with a version rebuilt from the
     * name, so a version not in the index fails with NOT_FOUND before anything is deleted. An
     * unknown extension or a name with no parseable version reaches the catch below as
     * BAD_REQUEST.
     */
    public synchronized void deletePackageByName(String fileName) throws ApiProvidersException {
        try {
            // fileName will be in the format
            // VMware-Log-Insight-Agent-3.3.0-4332067.eng.msi
            String extension = FileUtils.getExtension(fileName);
            AgentsPackageType type = AgentsPackageType.getByValue(extension);
            File packageFile = resolveAgentPackageFile(fileName);

            // For the example name above, extractVersionFromFileName yields "3.3.0.4332067".
            AgentInfo agentInfo = getAgentInfo(extension, null, null, null, extractVersionFromFileName(fileName));

            if (getAvailableAgentsByType(extension).size() <= 1) {
                throw new ApiProvidersException(HttpResponseCode.FORBIDDEN,
                                                "Can't delete the last package of provided type.");
            }

            boolean success = org.apache.commons.io.FileUtils
                .deleteQuietly(packageFile);

            // If the immediate delete fails, deletion is scheduled for JVM exit and the index
            // entry is still removed below. Only a failure to schedule aborts, with
            // INTERNAL_ERROR, and then the entry stays in the index.
            if (!success) {
                logger.warn("Couldn't delete agent package: " + fileName);

                try {
                    org.apache.commons.io.FileUtils.forceDeleteOnExit(packageFile);
                } catch (IOException e) {
                    logger.error("Couldn't delete agent package on exit: " + fileName, e);
                    throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Failed to delete agent package");
                }
            }

            Set<AgentInfo> packageVersions = getAgentPackages().get(type);
            packageVersions.remove(agentInfo);
        } catch (NotFoundException e) {
            logger.warn("Attempt to delete unsupported agent package type.", e);
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Unsupported agent package type.");
        }
    }

    /**
     * Validates the request, sets the global auto-update flag on the configuration object and
     * persists it through ApiProvidersHelper.saveConfig.
     */
    public void enableAutoUpdate(AgentsAutoUpdateRequest request) throws ApiProvidersException {

        request.validateRequest();
        CollectionAgentsConfig agentsConfig = getConfig();
        agentsConfig.setAgentAutoUpdateEnabled(request.getEnable());

        ApiProvidersHelper.saveConfig(agentsConfig);
    }

    public AgentsAutoUpdateResponse isAutoUpdateEnabled() throws ApiProvidersException {

        CollectionAgentsConfig agentsConfig = getConfig();
        AgentsAutoUpdateResponse response = new AgentsAutoUpdateResponse(agentsConfig.isAgentAutoUpdateEnabled());

        return response;
    }

    /**
     * A missing configuration is logged and reported to the caller only as a generic
     * INTERNAL_ERROR.
     */
    protected CollectionAgentsConfig getConfig() throws ApiProvidersException {
        try {
            return APIConfigManager.getInstance().getCollectionAgentConfig();
        } catch (MissingConfigurationException ex) {
            logger.error("Failed to get configuration.", ex);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, DEFAUL_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Throws NotFoundException with the same message for an unknown type string and for a type
     * with no stored packages. Callers can therefore rely on a non-empty set whose first element
     * is the newest.
     */
    private Set<AgentInfo> getAvailableAgentsByType(String packageType) throws NotFoundException {

        String notFoundMessage = "Couldn't get agents by given type: " + packageType;

        AgentsPackageType type;
        try {
            type = AgentsPackageType.getByValue(packageType);
        } catch (NotFoundException e) {
            throw new NotFoundException(notFoundMessage);
        }

        Set<AgentInfo> availablePackages = getAgentPackages().get(type);

        if (null == availablePackages || availablePackages.isEmpty()) {
            throw new NotFoundException(notFoundMessage);
        }
        return availablePackages;
    }

    /**
     * On first use, creates an empty set for every type, then scans the agent directory for names
     * that start, case-insensitively, with VMware-Log-Insight-Agent. Each name with a known
     * extension and a parseable version is added. The sets exist before the scan, so the map is
     * non-empty afterwards even if the directory could not be read, and a failed scan is not
     * retried on later calls.
     */
    private synchronized Map<AgentsPackageType, Set<AgentInfo>> getAgentPackages() {
        if (!agentVersions.isEmpty()) {
            return agentVersions;
        }

        try {
            initAgentPackagesMap();
            File agentDir = FileManager.getFileInApplication(IInstallationNames.AGENT_DIR);
            for (File file : agentDir.listFiles()) {
                String fileName = file.getName();
                if (fileName.toLowerCase().startsWith("VMware-Log-Insight-Agent".toLowerCase())) {
                    String extension = FileUtils.getExtension(fileName);
                    
                    try {
                        AgentsPackageType packageType = AgentsPackageType.getByValue(extension);
                        AgentInfo info = getAgentInfoFromFile(file);
                        agentVersions.get(packageType).add(info);
                    } catch (NotFoundException e) {
                        // Files with an unknown extension or no parseable version are skipped with
                        // only an info log.
                        logger.info(String.format("Ignoring file %s found in %s", fileName, agentDir.getPath()));
                    }
                }
            }
        } catch (FileNotFoundException | InvalidApplicationDirException e) {
            logger.error("Couldn't get agents packages. ", e);
        }

        return agentVersions;
    }
    
    private void initAgentPackagesMap() {
        for (AgentsPackageType packageType : AgentsPackageType.values()) {
            Set<AgentInfo> values = new ConcurrentSkipListSet<AgentInfo>(agentInfoComparator);
            agentVersions.put(packageType, values);
        }
    }

    /**
     * Builds an entry from the version parts of the name, then reads the whole file into memory
     * for its MD5 hex digest and records its length. Any hashing failure, including a null digest,
     * is logged and the entry is returned without a hash. A name without a version throws
     * NotFoundException.
     */
    private AgentInfo getAgentInfoFromFile(File file) throws NotFoundException {
        String fileName = file.getName();
        Matcher matcher = versionPattern.matcher(fileName);
        if (matcher.find() && matcher.groupCount() == 5) {
            AgentInfo info = new AgentInfo(matcher.group(1),
                                           matcher.group(2),
                                           matcher.group(3),
                                           matcher.group(4),
                                           fileName);
            try {
                byte[] bytes = Files.toByteArray(file);
                String fileHash = StringUtils.byteArrayToHexString(md.digest(bytes));
                info.setFileHash(fileHash);
            } catch (Exception e) {
                logger.warn("Could not generate hash for file: " + fileName, e);
            }
            info.setFileSize(file.length());
            return info;
        }
        throw new NotFoundException("Couldn't extract version from given name: " + fileName);
    }

    /**
     * Rebuilds a dotted four-part version from the name, e.g. "...-4.5.1-1234.rpm" gives
     * "4.5.1.1234". A name with no match throws NotFoundException.
     */
    private String extractVersionFromFileName(String fileName) throws NotFoundException{
        Matcher matcher = versionPattern.matcher(fileName);
        if (matcher.find() && matcher.groupCount() == 5) {
            return String.format("%s.%s.%s.%s", matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
        }
        throw new NotFoundException("Couldn't extract version from given name: " + fileName);
    }

    /**
     * Resolves the name under application/<agent dir>, relative to the working directory, and
     * accepts it only if its canonical parent is exactly the canonical agent directory. "../x.msi"
     * resolves into the application directory and is rejected, as are names with a subdirectory
     * and paths that cannot be canonicalized; all give BAD_REQUEST.
     */
    private File resolveAgentPackageFile(String fileName) throws ApiProvidersException {
        File agentDir = new File("application", IInstallationNames.AGENT_DIR);
        File file = new File(FileUtils.join("application", IInstallationNames.AGENT_DIR, fileName));
        try {
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(agentDir.getCanonicalFile())) {
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid agent package name.");
            }
        } catch (IOException e) {
            logger.warn("Could not resolve agent package path: " + fileName, e);
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Invalid agent package name.");
        }
        return file;
    }

    private static int compareVersions(final String version, final String anotherVersion) {

        return new VersionVal(version).compareTo(new VersionVal(anotherVersion));
    }

    /**
     * The nested tries report an unknown extension, then an unparseable version, each as
     * BAD_REQUEST. An empty index for the type accepts any parseable version. Otherwise the upload
     * must be strictly newer than the newest stored version, so re-uploading that same version is
     * rejected.
     */
    private AgentsPackageType validateNewPackage(String packageName) throws ApiProvidersException {

        try {
            String extension = FileUtils.getExtension(packageName);
            AgentsPackageType type = AgentsPackageType.getByValue(extension);

            try {
                String packageVersion = extractVersionFromFileName(packageName);
                try {
                    AgentInfo latestInfo = getAvailableAgentsByType(extension).iterator().next();
                    if (compareVersions(packageVersion, latestInfo.getVersion()) > 0) {
                        return type;
                    }
                } catch (NotFoundException ignore) {
                    return type;
                }
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,
                                                "Server's version is newer than provided package's version.");
            } catch (NotFoundException e) {
                logger.warn("Attempt to upload agent package with unsupported version.",
                            e);
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,
                                                "Could not extract version from given package or not supported version.");
            }
        } catch (NotFoundException e) {
            logger.warn("Attempt to upload unsupported agent package type.", e);
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "Unsupported agent package type.");
        }
    }

    /**
     * Caps open download streams at the configured limit, 10 by default. Closed streams are pruned
     * only once the set is full: with limit 10, ten registered and three closed, pruning leaves
     * seven and the new stream makes eight. The check and add both run under the set's lock, so
     * two requests cannot both take the last slot.
     */
    protected DownloadInputStream handleParallelDownload(File file) throws ApiProvidersException, FileNotFoundException {
        synchronized (parallelDownloadsSet) {
            if (parallelDownloadsSet.size() >= getParallelDownloadsLimit()) {
                Iterator<DownloadInputStream> iterator = parallelDownloadsSet.iterator();
                while (iterator.hasNext()) {
                    DownloadInputStream inputStream = iterator.next();
                    if (inputStream.isClosed()) {
                        iterator.remove();
                    }
                }
            }

            if (parallelDownloadsSet.size() < getParallelDownloadsLimit()) {
                DownloadInputStream stream = new DownloadInputStream(file);
                parallelDownloadsSet.add(stream);
                return stream;
            }
        }
        throw new ApiProvidersException(HttpResponseCode.SERVICE_UNAVAILABLE, "Simultaneous downloads limit exceeded.");
    }

    /**
     * Any failure while reading the configuration, not only a missing one, falls back to
     * DEFAULT_PARALLEL_DOWNLOAD_LIMIT.
     */
    protected Integer getParallelDownloadsLimit() {
        try {
            return getConfig().getParallelDownloadLimit();
        } catch (Exception ignore) {
            return DEFAULT_PARALLEL_DOWNLOAD_LIMIT;
        }
    }

    /**
     * An inner class, so each stream is tied to the provider instance. It adds only a closed flag,
     * which handleParallelDownload reads to free download slots.
     */
    public class DownloadInputStream extends FileInputStream {

        /**
         * Volatile because the thread that closes the download writes it and whichever thread
         * prunes the set reads it.
         */
        private volatile boolean isClosed = false;

        public DownloadInputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void close() throws IOException {
            // The flag is set only after super.close() returns, so a close that throws keeps the
            // stream counted against the limit.
            super.close();
            this.isClosed = true;
        }

        public boolean isClosed() {
            return isClosed;
        }
    }

}
