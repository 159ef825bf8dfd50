/*
 * Runs a log forwarder that ships in a separate jar under the installation root and drives it only
 * through reflection. A static initializer loads the jar in its own class loader and looks up
 * three static entry points once. If any lookup fails, they stay null, and start and stop then
 * just log an error. start gathers cluster details from the distributed config and the channel DTO
 * into an argument array, then hands it to the forwarder. It then starts the host with a local
 * service URI and a callback that produces headers. The entry points are static and invoked with a
 * null receiver, so every instance drives the same host.
 */
package com.vmware.loginsight.cloud;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.CloudChannelDTO;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.lib.CustomLogger;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;

public class CloudChannel {
    private static final Logger logger = CustomLogger.getLogger(CloudChannel.class);

    private static final String CLOUD_CHANNEL_JAR_DIRECTORY_NAME = "uber";
    private static final String CLOUD_CHANNEL_JAR_NAME = "log-forwarder-5.0.13.jar";
    private static final String CLOUD_CHANNEL_DEFAULT_ARG_CLUSTER_NAME = "unknown-log-insight";
    private static final String CLOUD_CHANNEL_DEFAULT_ARG_PROXY_ID = "unknown-proxy-id";
    private static final String CLOUD_CHANNEL_DEFAULT_ARG_PROXY_NAME = "unknown-proxy-name";
    private static final String CLOUD_CHANNEL_DEFAULT_ARG_VERSION = "unknown-version";
    private static final String LI_SERVICE_URI = "http://localhost:9000";

    /**
     * These method handles are shared by all instances and set only in the static initializer;
     * hostIsReady requires all three to be non-null.
     */
    private static Method processCloudChannelArgs = null;
    private static Method startCloudChannelHost = null;
    private static Method stopCloudChannelHost = null;
    /**
     * Replaced during static setup by the detected node address, falling back to "localhost".
     * start then uses it as both bind address and host name, and as the fallback for the cluster
     * and proxy names.
     */
    public static String DESTINATION_HOST = "localhost";
    public final int destinationPort = 6101;

    // Loads the log forwarder from its jar and resolves its entry points reflectively.
    static {
        try {
            URLClassLoader lfhClassLoader = new URLClassLoader(new URL[]{
                new URL("file://" +
                    FileManager.getUnsafeLocationInInstallationRoot(
                        FileUtils.join("application", CLOUD_CHANNEL_JAR_DIRECTORY_NAME, CLOUD_CHANNEL_JAR_NAME)))
            });
            // Passing true initializes the loaded classes at once, so an exception from their
            // setup surfaces inside this try.
            Class LogForwarderUtils = Class.forName("com.vmware.log.forwarder.utils.LogForwarderUtils", true, lfhClassLoader);
            Class LogForwarderHost  = Class.forName("com.vmware.log.forwarder.host.LogForwarderHost", true, lfhClassLoader);

            processCloudChannelArgs = LogForwarderUtils.getMethod("processLogForwarderArgs", String[].class);
            startCloudChannelHost = LogForwarderHost.getMethod("start", URI.class, Function.class);
            stopCloudChannelHost = LogForwarderHost.getMethod("stop");
            // Only reached after all three lookups succeed; if anything earlier throws,
            // DESTINATION_HOST keeps "localhost".
            DESTINATION_HOST = NetUtils.findNodeAddress().orElse("localhost");
        } catch (Exception e) {
            // On an Exception the class still loads with the handles left unresolved, and each
            // later start or stop call only logs and returns.
            logger.error("Cloud channel functionality won't be available: ", e);
        }
    }

    private CloudChannelDTO cloudChannelDTO;
    private DistributedConfig distributedConfig;

    public CloudChannel(CloudChannelDTO channelDTO, DistributedConfig distributedConfig) {
        this.cloudChannelDTO = channelDTO;
        this.distributedConfig = distributedConfig;
    }

    public CloudChannelDTO getChannelDto() {
        return cloudChannelDTO;
    }

    public synchronized void start() throws Exception {
        // Returns normally rather than throwing, so a caller such as launchChannel still gets back
        // a constructed channel.
        if (!hostIsReady()) {
            logger.error("Cloud channel connection has not been initialized correctly. Restart the service.");
            return;
        }

        // Each default survives only until its assignment below runs. If getMasterDaemon throws,
        // all four stay as defaults; if the version lookup throws, the first three are already
        // set.
        String argClusterName = CLOUD_CHANNEL_DEFAULT_ARG_CLUSTER_NAME;
        String argProxyId = CLOUD_CHANNEL_DEFAULT_ARG_PROXY_ID;
        String argProxyName = CLOUD_CHANNEL_DEFAULT_ARG_PROXY_NAME;
        String argVersion = CLOUD_CHANNEL_DEFAULT_ARG_VERSION;

        String cloudCacheLocation = FileUtils.join(FileManager.unsafeDataLocation(), "cloud");
        String hostName = DESTINATION_HOST;

        try {
            // Throwing here sends a missing config down the same fallback path as a failed lookup.
            if (this.distributedConfig == null) {
                throw new Exception("No proper distributed configuration was specified.");
            }

            DaemonInfo currentNode = this.distributedConfig.getDaemonForCurrentHost();
            DaemonInfo primaryNode = this.distributedConfig.getMasterDaemon();

            argClusterName = (primaryNode.getHost() != null) ? primaryNode.getHost() : hostName;
            // Joins the two node tokens, e.g. primary token "a1" and current token "b2" give
            // "a1:b2".
            argProxyId = String.format("%s:%s", primaryNode.getToken(), currentNode.getToken());
            argProxyName = (currentNode.getHost() != null) ? currentNode.getHost() : hostName;
            argVersion = Version.getDefaultInstance().version();
        } catch (Exception e) {
            logger.warn("Falling back to default values for some cloud channel arguments.", e);
        }

        logger.info("argClusterName" + argClusterName);
        logger.info("argProxyId" + argProxyId);
        logger.info("argProxyName" + argProxyName);
        logger.info("argVersion" + argVersion);
        // The same hostName value fills both --bindAddress and --hostName. Only a node that
        // isPrimary reports enables bidirectional communication.
        final String[] args = new String[]{
            "--profile=log-insight",
            "--clusterName=" + argClusterName,
            "--proxyId=" + argProxyId,
            "--proxyName=" + argProxyName,
            "--version=" + argVersion,
            "--bindAddress=" + hostName,
            "--port=" + destinationPort,
            "--hostName=" + hostName,
            "--autoInitializeConfig=true",
            "--lemansServerUrl=" + cloudChannelDTO.getCloudUrl(),
            "--lemansAccessKey=" + cloudChannelDTO.getCloudKey(),
            "--addFwderIdInEvent=false",
            "--lemansClientDiskBackedQueueLocation=" + cloudCacheLocation,
            isPrimary() ? "--disableBidirectionalCommunication=false" : "--disableBidirectionalCommunication=true",
            "--enableVertx=true"
        };

        // Both credentials derive from the channel id: the user name is API_USERNAME_PREFIX
        // followed by the id, and the password is the id itself.
        String apiUserName = String.format("%s%s", CloudChannelDTO.API_USERNAME_PREFIX, cloudChannelDTO.getId());
        String apiPassword = cloudChannelDTO.getId();

        try {
            // The array is wrapped in Object[] so invoke passes the String[] as the one parameter
            // instead of spreading it as varargs. Arguments must be processed before start is
            // called.
            processCloudChannelArgs.invoke(null, new Object[]{args});
            startCloudChannelHost.invoke(null,
                new URI(LI_SERVICE_URI),
                new LISaaSHttpRequestCorrector(apiUserName, apiPassword)
            );
        } catch (Throwable e) {
            // Any failure, including the InvocationTargetException from the reflective call, is
            // rethrown as a checked Exception.
            throw new Exception("Failed to start cloud channel host: ", e);
        }
    }

    /**
     * stop uses no instance state, so any instance, even a freshly built one, stops the shared
     * host.
     */
    public synchronized void stop() {
        if (!hostIsReady()) {
            logger.error("Cloud channel connection functionality has not been initialized correctly. Restart the service.");
            return;
        }

        try {
            stopCloudChannelHost.invoke(null);
        } catch (Throwable e) {
            // Stop failures are only logged, so callers continue as if the host had stopped.
            logger.warn("Problems while stopping cloud channel host: ", e);
        }
    }

    private static boolean hostIsReady() {
        return processCloudChannelArgs != null && startCloudChannelHost != null && stopCloudChannelHost != null;
    }

    /**
     * A missing config or a failed node lookup counts as primary, which enables bidirectional
     * communication.
     */
    private boolean isPrimary() {
        if (distributedConfig == null) {
            return true;
        }
        try {
            return distributedConfig.getDaemonForCurrentHost().getIsMaster();
        } catch (DistributedConfigException e) {
            return true;
        }
    }
}
