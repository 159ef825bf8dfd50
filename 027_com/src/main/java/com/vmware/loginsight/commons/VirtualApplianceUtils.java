/*
 * Detects the runtime environment and works out this node's hostname and an internal-network flag,
 * keeping each result in static fields or a cache. isVirtualAppliance checks for a fixed
 * executable path, and isDockerContainer checks the DOCKER system property. getHostName relies on
 * both: on an appliance it runs the hostname script, in Docker it reads DOCKER_HOSTNAME, and
 * otherwise it settles on an empty string. isInternalCluster keeps one reachability result under a
 * single key for an hour, so the network probe reruns only after that entry expires.
 */
package com.vmware.loginsight.commons;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class VirtualApplianceUtils {
    protected static final Logger logger = CustomLogger.getLogger(VirtualApplianceUtils.class);
    
    // Caches the result of the internal network check
    protected static Cache<String, Boolean> internalStatusCache;
    protected static final int INTERNAL_STATUS_CACHE_MINUTES = 60;
    protected static final int INTERNAL_STATUS_CHECK_TIMEOUT_MILLIS = 2000;
    protected static final String INTERNAL_STATUS_CACHE_KEY = "isInternal";

    /**
     * Null means not yet determined. The empty string is the settled value after a failure, so a
     * failed lookup is not retried on later calls.
     */
    private static volatile String hostname = null;
    private static Boolean isVirtualAppliance = null;
    private static Boolean isDockerContainer = null;

    public static boolean isVirtualAppliance() {

        synchronized (VirtualApplianceUtils.class) {
            if (isVirtualAppliance == null) {
                String path = FileUtils.join("usr", "lib", "loginsight", "application", "bin", "loginsight");
                // The relative path is prefixed with the separator, so the check looks for an
                // absolute path under usr/lib/loginsight starting at the filesystem root.
                isVirtualAppliance = new File(java.io.File.separatorChar + path).exists();
            }
        }
        return isVirtualAppliance;
    }

    public static boolean isDockerContainer() {

        if (isDockerContainer == null) {
            // Only the presence of DOCKER matters here; its value is only logged.
            isDockerContainer = System.getProperty("DOCKER") != null;
            if (isDockerContainer) {
                logger.info("Docker container: " + System.getProperty("DOCKER"));
            }
        }

        return isDockerContainer;
    }

    public static String getHostName() {
        if (hostname == null) {
            if (isVirtualAppliance()) {
                try {
                    File script = FileManager.getFileInApplication(IInstallationNames.HOSTNAME_SCRIPT);
                    MaskedCommand command = new MaskedCommand(script.getAbsolutePath());
                    ProcessExecutorUtils.ProcessExecutorResult result = ProcessExecutorUtils.executeProcess(command);
                    // A non-zero exit or empty output is turned into an exception, so it takes the
                    // same catch path as a launch failure and leaves hostname as an empty string.
                    if ((result.exitCode != 0) || !StringUtils.notEmpty(result.stdOut)) {
                        throw new Exception(result.toString());
                    }

                    // Setup this Node ip-address
                    hostname = NetUtils.canonicalizeIp(result.stdOut);
                    logger.info("Hostname set to: " + hostname);
                } catch (Exception ex) {
                    hostname = "";
                    logger.error("Failed to get hostname", ex);
                }
            } else if (isDockerContainer()) {
                hostname = System.getProperty("DOCKER_HOSTNAME");
                if (hostname == null) {
                    hostname = "";
                }
                logger.info("Docker HostName: " + hostname);
            } else {
                hostname = "";
                logger.warn("Unable to get hostname: not running in virtual appliance");
            }
        }

        return hostname;
    }

    /**
     * Check for resources that are only available inside of the private network.
     * <br><br>
     * <p>For now just check whether LOL is accessible.</p>
     * 
     * @return true if we have some kind of internal access. false otherwise
     */
    public static boolean isInternalCluster() {
        if (internalStatusCache == null) {
            internalStatusCache = Caffeine.newBuilder()
                    .expireAfterWrite(INTERNAL_STATUS_CACHE_MINUTES, TimeUnit.MINUTES)
                    .build();
        }
        // The loader turns the probe outcome into a Boolean, and the cached value is returned
        // until 60 minutes after it was written.
        return internalStatusCache.get(INTERNAL_STATUS_CACHE_KEY, k -> isLolAvailable() ? true : false);
    }

    private static boolean isLolAvailable() {
        try {
            // If this call returns normally, the host counts as reachable. Any exception,
            // including one raised when the 2000 ms timeout is hit, counts as unreachable.
            UrlConnectionManager.checkHostReachable("internal-status.example", 443, INTERNAL_STATUS_CHECK_TIMEOUT_MILLIS);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
