/*
 * Turns cluster membership and connectivity events into system alert notifications. sendAlert
 * first asks the upgrade service whether an upgrade is running and drops the event if one is.
 * Otherwise it dispatches on the event type to one builder per event. Each builder formats a
 * message containing an HTML link to the primary node, wraps it in a SystemAlert built from the
 * notifier's current configuration, and hands it to the same notifier. A ConfigurationHolder, fed
 * through configure and reconfigure, supplies the service registry section for node-count limits
 * and the UI section for the primary node link. Both sections are read at alert time, with
 * fallbacks when a section has not arrived.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.ServiceRegistryConfig;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.IAlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.upgrade.UpgradeService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Per-instance state is only the notifier and the configuration holder. Every send reads
 * configuration afresh, so a reconfiguration takes effect on the next alert without rebuilding
 * this object.
 */
public class ClusterManagementAlertsSender implements IClusterManagementAlertsSender, Configurable {

    private static final Logger logger = CustomLogger.getLogger(ClusterManagementAlertsSender.class);

    /**
     * Substituted into every message template. Several templates use it more than once, so each
     * argument list repeats it in exactly the positions where the template's %s placeholders
     * expect it; reordering text means reordering arguments.
     */
    private static final String PRODUCT_NAME = "VMware Aria Operations for Logs";

    /**
     * Plays two roles for every alert: it supplies the configuration passed to
     * SystemAlert.createFromConfiguration, and it delivers the finished alert.
     */
    private final IAlertNotifier alertNotifier;
    /**
     * Filled only through configure and reconfigure. Before that, getConfiguration throws
     * MissingConfigurationException, which the node-count and link helpers catch and replace with
     * fallbacks instead of failing the alert.
     */
    private final ConfigurationHolder configurationHolder = new ConfigurationHolder();

    /**
     * Registers interest in the two sections before any configure call, so sectionsInterestedIn
     * already reports them to whatever delivers configuration. The notifier is stored as given and
     * is first used when an alert is raised.
     */
    public ClusterManagementAlertsSender(IAlertNotifier alertNotifier) {
        configurationHolder.addSectionInterestedByItself(ServiceRegistryConfig.class);
        configurationHolder.addSectionInterestedByItself(LogUiConfig.class);
        this.alertNotifier = alertNotifier;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // Delegates to the holder so the sections registered in the constructor become readable by
        // maxNodesSupported, maxNodesAllowed and masterNodeHrefURL.
        configurationHolder.configure(configs);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // Passes dryRun through unchanged and returns the holder's result, so this class adds no
        // validation of its own.
        return configurationHolder.reconfigure(configs, dryRun);
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        // Answers from the holder, whose interests were set in the constructor.
        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * Entry point for every event. The upgrade check runs first. If it throws, only a warning is
     * logged and the alert is still sent, so a failing check never suppresses alerts. Most events
     * use both node infos. MASTER_ADDRESS_CHANGED uses only masterInfo, and an event type without
     * a case reaches default and produces nothing.
     */
    @Override
    public void sendAlert(ClusterManagementEventType eventType, StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {
        try {
            if (isUpgradeInProgress()) {
                // If there is a cluster upgrade currently in progress, do not send any alerts
                logger.info("Not sending cluster management related system notifications '" + eventType + "' since there is an upgrade in progress");
                return;
            }
        } catch (Exception e) {
            logger.warn("Error checking cluster upgrade status");
        }

        // One case per event type, each calling exactly one builder. A new event type needs its
        // own case here; otherwise it falls to default and is dropped without a log line.
        switch (eventType) {

            case WORKER_MEMBERSHIP_REQUEST_RECEIVED:
                raiseWorkerMembershipRequestedAlert(masterInfo, workerInfo);
                break;

            case WORKER_MEMBERSHIP_REQUEST_APPROVED:
                raiseWorkerMembershipApprovedAlert(masterInfo, workerInfo);
                break;

            case WORKER_MEMBERSHIP_REQUEST_DENIED:
                raiseWorkerMembershipDeniedAlert(masterInfo, workerInfo);
                break;

            case WORKER_MEMBERSHIP_REVOKED:
                raiseWorkerMembershipRevokedAlert(masterInfo, workerInfo);
                break;

            case SUPPORTED_CLUSTER_NODE_COUNT_EXCEEDED:
                raiseSupportedClusterNodeCountExceededAlert(masterInfo, workerInfo);
                break;

            case ALLOWED_CLUSTER_NODE_COUNT_EXCEEDED:
                raiseAllowedClusterNodeCountExceededAlert(masterInfo, workerInfo);
                break;

            case WORKER_CONNECTED:
                raiseWorkerConnectedAlert(masterInfo, workerInfo);
                break;

            case WORKER_DISCONNECTED:
                raiseWorkerDisconnectedAlert(masterInfo, workerInfo);
                break;

            case UNKNOWN_WORKER_JOIN_REJECTED:
                raiseUnknownWorkerJoinRejectedAlert(masterInfo, workerInfo);
                break;

            case WORKER_MAINTENANCE_STARTED:
                raiseWorkerMaintenanceStartedAlert(masterInfo, workerInfo);
                break;

            case WORKER_MAINTENANCE_ENDED:
                raiseWorkerMaintenanceEndedAlert(masterInfo, workerInfo);
                break;

            case MASTER_DISCONNECTED:
                raiseMasterDisconnectedAlert(masterInfo, workerInfo);
                break;

            case MASTER_CONNECTED:
                raiseMasterConnectedAlert(masterInfo, workerInfo);
                break;

            case MASTER_ADDRESS_CHANGED:
                // Only this case ignores workerInfo. The alert is attributed to the primary node's
                // own info.
                raiseMasterAddressChangedAlert(masterInfo);
                break;

            default:
                // DO NOTHING
                break;
        }
    }

    /**
     * Protected and kept separate so a subclass can replace the singleton lookup. Any exception it
     * throws is the one sendAlert catches and logs before continuing to send.
     */
    protected boolean isUpgradeInProgress() throws Exception {
        return UpgradeService.getInstance().isUpgradeInProgress();
    }

    /**
     * Five placeholders, filled in order: name, name, name, the primary link from
     * masterNodeHrefURL, and the primary's token. workerInfo, the node asking to join, is passed
     * as the alert's node info.
     */
    private void raiseWorkerMembershipRequestedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.WORKER_MEMBERSHIP_REQUEST_RECEIVED_ALERT.getSystemAlertName();

        String alertMsg = String.format("%s has received a membership request from a worker node.\n\n" +
                        "Action is required in order to approve the new worker node. Visit %s to approve or deny this request.\n\n" +
                        "The %s primary node (Host: %s, Node Identifier: %s) has received a membership request from a " +
                        "worker node. In order to admit this worker node into the cluster, the administrator " +
                        "should approve this request. If this request originated from an unknown/untrusted machine, the administrator should deny this request.",
                PRODUCT_NAME, PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        // The notifier's configuration is fetched at each call. The trailing 0L is passed here and
        // in most builders, while the connect and disconnect builders call the four-argument form.
        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Same shape as the request alert, with four placeholders: name, name, primary link, token.
     * workerInfo again identifies the node.
     */
    private void raiseWorkerMembershipApprovedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.WORKER_MEMBERSHIP_REQUEST_APPROVED_ALERT.getSystemAlertName();

        String alertMsg = String.format("Membership to the %s cluster has been approved by an administrator for a new worker node.\n\n" +
                        "The %s primary node (Host: %s, Node Identifier: %s) reports that a " +
                        "membership request has been approved for the worker node. This node will be incorporated" +
                        " into the cluster. Subsequently, it will start ingesting incoming messages and serving queries.",
                PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Five placeholders. The final PRODUCT_NAME fills the %s inside the closing sentence about
     * requesting to join again, after the token.
     */
    private void raiseWorkerMembershipDeniedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.WORKER_MEMBERSHIP_REQUEST_DENIED_ALERT.getSystemAlertName();

        String alertMsg = String.format("Membership to the %s cluster has been denied by an administrator for a new worker node.\n\n" +
                        "The %s primary node (Host: %s, Node Identifier: %s) reports that " +
                        "membership request has been denied for the worker node. This node will not be incorporated into the cluster, and therefore will not be able to ingest incoming messages or serve queries. If the membership was denied in error, " +
                        "the admin can place the request to join the %s cluster from the worker and subsequently accept the request at the primary node.",
                PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken(), PRODUCT_NAME);

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Four placeholders: name, name, primary link, token. Raised after an administrator removes
     * the worker, whose info is attached.
     */
    private void raiseWorkerMembershipRevokedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {
        String alertId = SystemAlertsEnum.WORKER_MEMBERSHIP_REVOKED_ALERT.getSystemAlertName();

        String alertMsg = String.format("%s cluster membership for a worker node has been revoked by an administrator.\n\n" +
                "The %s primary node (Host: %s, Node Identifier: %s) " +
                "reports the worker node has had its membership revoked by the administrator. " +
                "This worker is no longer a part of the cluster, and therefore will not be able " +
                "to ingest incoming messages or serve queries.", PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * The count shown comes from maxNodesSupported at send time, so it reflects the latest
     * registry section or the fallback. An int given to %s prints in decimal, for example 18 when
     * no section is configured. Six placeholders; the last PRODUCT_NAME closes the performance
     * sentence.
     */
    private void raiseSupportedClusterNodeCountExceededAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.SUPPORTED_CLUSTER_NODE_COUNT_EXCEEDED_ALERT.getSystemAlertName();

        String alertMsg = String.format("To preserve performance, it's recommended to reduce" +
                " the number of worker nodes. The number of worker nodes in the %s cluster has exceeded the maximum supported count due to a new worker node.\n\n" +
                        "The %s primary node (Host: %s, Node Identifier: %s) reports that the " +
                        "administrator has added more nodes to the cluster than the maximum supported node count (%s). " +
                        "The administrator is advised to remove worker nodes from the cluster until the total node count is equal " +
                        "to or less than the maximum supported nodes in a cluster. If not removed, the %s performance may be deteriorated.",
                PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken(), maxNodesSupported(), PRODUCT_NAME);

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Six placeholders: name three times, primary link, token, then maxNodesAllowed. With no
     * registry section configured, the limit reads 24.
     */
    private void raiseAllowedClusterNodeCountExceededAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.ALLOWED_CLUSTER_NODE_COUNT_EXCEEDED_ALERT.getSystemAlertName();

        String alertMsg = String.format("Additional nodes cannot be added to the %s cluster. The number of nodes in the %s cluster has exceeded the maximum allowed count due to a new worker node.\n\n" +
                        "The %s primary node (Host: %s, Node Identifier: %s) reports that " +
                        "the administrator has attempted to add more nodes to the cluster than the maximum allowed node count (%s). " +
                        "The attempt to add worker node has been therefore denied.",
                PRODUCT_NAME, PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken(), maxNodesAllowed());

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Reads the supported limit on every call rather than caching it, so a reconfigured limit
     * appears in the next message. Returns 18 only when the holder has no ServiceRegistryConfig.
     */
    private int maxNodesSupported() {
        try {
            ServiceRegistryConfig config = configurationHolder.getConfiguration(ServiceRegistryConfig.class);
            return config.getMaxSupportedNodes();
        } catch (MissingConfigurationException e) {
            return 18;
        }
    }

    /**
     * Same lookup pattern as maxNodesSupported, for the allowed limit, with 24 returned only when
     * the section is absent.
     */
    private int maxNodesAllowed() {
        try {
            ServiceRegistryConfig config = configurationHolder.getConfiguration(ServiceRegistryConfig.class);
            return config.getMaxAllowedNodes();
        } catch (MissingConfigurationException e) {
            return 24;
        }
    }

    /**
     * Uses the four-argument createFromConfiguration, without the trailing 0L. The worker
     * disconnect and the primary connect and disconnect builders share this form.
     */
    private void raiseWorkerConnectedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.WORKER_CONNECTED_ALERT.getSystemAlertName();

        String alertMsg = String.format("A worker node has reconnected to the %s primary node.\n\n" +
                "The %s primary node (Host: %s, Node Identifier: %s) " +
                "reports that worker node has reconnected back to the primary node and is now active in the cluster.",
                PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Four placeholders, like the connect alert. It is raised by the primary about a worker that
     * was connected before, and workerInfo identifies that worker.
     */
    private void raiseWorkerDisconnectedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.WORKER_DISCONNECTED_ALERT.getSystemAlertName();

        String alertMsg = String.format("A previously connected worker node has disconnected from the %s cluster.\n\n" +
                "The %s primary node (Host: %s, Node Identifier: %s) " +
                "reports that the previously connected worker node is now inactive in the cluster.",
                PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Eight placeholders, and three of them refer to hosts in different ways. The primary link may
     * come from the UI configuration. The worker link is always built from workerInfo's host by
     * toHrefURL. The last placeholder is the primary's host string as given, with no anchor around
     * it.
     */
    private void raiseUnknownWorkerJoinRejectedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.UNKNOWN_WORKER_JOIN_REJECTED_ALERT.getSystemAlertName();

        String alertMsg = String.format("Action may be required. A request to join the %s cluster has " +
                        "been rejected by the %s primary node." +
                        "The %s primary node (Host: %s, Node Identifier: %s) reports " +
                        "that a request to join the cluster for worker node has been rejected because the node is " +
                        "unknown to the master. If this is a valid node and should be added to the " +
                        "cluster, log in to the worker node, and remove all files in the folder " +
                        "/storage/core/loginsight/config/, and start loginsight service on the " +
                        "worker node again. The node can then be added back to the %s cluster by " +
                        "logging in to the worker node UI at %s and going through the setup " +
                        "wizard to join the existing installation at %s.",
                PRODUCT_NAME, PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()),
                masterInfo.getToken(), PRODUCT_NAME, toHrefURL(workerInfo.getHost()), masterInfo.getHost());

        // Uses the 0L form. workerInfo is the rejected node, even though it is unknown to the
        // primary.
        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }


    /**
     * Only three placeholders, with PRODUCT_NAME used once: name, primary link, token.
     */
    private void raiseWorkerMaintenanceStartedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {
        String alertId = SystemAlertsEnum.WORKER_MAINTENANCE_STARTED_ALERT.getSystemAlertName();

        String alertMsg = String.format("A worker node has entered into maintenance mode.\n\n" +
                "The %s primary node (Host: %s, Node Identifier: %s) " +
                "reports that worker node has entered into maintenance mode. The administrator will have to explicitly " +
                "remove the node from maintenance mode before it can receive configuration changes and serve queries. This node" +
                " may not be able to accept incoming log messages during the time of maintenance. If an external load balancer is configured to distribute " +
                "messages among workers, the administrator should remove this node from the pool of nodes receiving incoming log messages.", PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Mirrors the maintenance-started builder with the same three placeholders. Only the alert id
     * and wording differ.
     */
    private void raiseWorkerMaintenanceEndedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {
        String alertId = SystemAlertsEnum.WORKER_MAINTENANCE_ENDED_ALERT.getSystemAlertName();

        String alertMsg = String.format("A worker node has returned to service after having " +
                "been in maintenance mode.\n\n" +
                "The %s primary node (Host: %s, Node Identifier: %s) " +
                "reports that worker node has finished maintenance and exited maintenance mode. " +
                "The node will resume receiving configuration changes and serving queries. The node is also now ready to " +
                "start receiving incoming log messages. If an external load balancer is configured to distribute " +
                "messages among workers, the administrator should add this node back to the pool of nodes receiving incoming messages.", PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo, 0L);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Raised from a worker about the primary. workerInfo identifies the reporting node, and
     * masterInfo supplies the host and token shown. When a LogUiConfig section is present,
     * masterNodeHrefURL builds the link from the host running this code rather than from
     * masterInfo's host.
     */
    private void raiseMasterDisconnectedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.MASTER_DISCONNECTED_ALERT.getSystemAlertName();

        String alertMsg = String.format("The worker node sending this alert was unable to contact " +
                "the primary node. You may receive duplicate notifications for this alert. \n\n" +                      "The %s worker node reports that primary node (Host:%s, Node Identifier:%s) " +
                "is unreachable. This might indicate that the primary node has failed, and may need to be restarted.\n\n" +
                "If the primary node has failed, it will need to be brought back online. " +
                "Without the primary node the cluster cannot be configured, users cannot log in, and " +
                "queries cannot be submitted until it is back online. Messages will continue " +
                "to be ingested at worker nodes and will not be lost.\n\n" +
                "Warning: You might receive many such alerts because many workers might detect the primary failure independently and raise notifications.", PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        // Four-argument form. Several workers may each send this for the same outage, as the
        // message itself warns.
        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo);

        alertNotifier.sendAlertNotification(alert);
    }

    /**
     * Four placeholders: name, name, primary link, token. workerInfo is the reporting worker.
     */
    private void raiseMasterConnectedAlert(StrataNodeInfo masterInfo, StrataNodeInfo workerInfo) {

        String alertId = SystemAlertsEnum.MASTER_CONNECTED_ALERT.getSystemAlertName();

        String alertMsg = String.format("The %s worker node is now connected to the primary node.\n\n" +
                "The %s worker node reports that " +
                "it is now connected to the primary node (Host:%s, Node Identifier:%s). No further action is required.",
                PRODUCT_NAME, PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken());

        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, workerInfo);

        alertNotifier.sendAlertNotification(alert);

    }

    /**
     * Public, unlike the other builders, so it can be called directly with only the primary's
     * info. The address list is gathered from this host's interfaces at call time, not taken from
     * masterInfo.
     */
    public void raiseMasterAddressChangedAlert(StrataNodeInfo masterInfo) {

        List<String> currentAddresses = new ArrayList<>();
        // Passing Inet4Address.class restricts the listing to IPv4 addresses. Each one is kept in
        // its textual form, so two interfaces produce "A, B" after the comma-and-space join below.
        for (InetAddress address : NetUtils.filterInetAddresses(NetUtils.getRealInetAddresses(), Inet4Address.class)) {
            currentAddresses.add(address.getHostAddress());
        }

        String alertId = SystemAlertsEnum.MASTER_ADDRESS_CHANGED_ALERT.getSystemAlertName();

        // Five placeholders: name, primary link, token, name again, then the joined address list.
        String alertMsg = String.format("The %s primary node (Host: %s, Node Identifier:%s) was configured with a different address. " +
                "This usually means that the IP address has changed unexpectedly. " +
                "A possible cause is that you are using DHCP for the primary in your cluster. " +
                "%s requires the primary node to be configured with a fully qualified domain name. " +
                "The primary node may be reachable at the following addresses: %s.",
                PRODUCT_NAME, masterNodeHrefURL(masterInfo.getHost()), masterInfo.getToken(),
                PRODUCT_NAME, StringUtils.join(currentAddresses, ", "));

        // masterInfo, not a worker, is the node info attached to this alert.
        SystemAlert alert = SystemAlert.createFromConfiguration(alertNotifier.currentConfigurations(),
                alertId, alertMsg, masterInfo);

        alertNotifier.sendAlertNotification(alert);

    }

    private String masterNodeHrefURL(String masterName) {

        // Null means "not resolved yet". The fallback block tests it, so leaving it unset after a
        // failure is what moves control to the next step.
        String url = null;

        LogUiConfig uiConfig = null;

        // A missing section is logged with its exception and leaves uiConfig null.
        try {
            uiConfig = configurationHolder.getConfiguration(LogUiConfig.class);
        } catch (MissingConfigurationException e) {
            logger.warn("Config not available, using raw master info in url", e);
        }

        // uiConfig is still null when the catch above ran, which skips straight to the masterName
        // fallback.
        if (uiConfig != null) {
            try {
                url = NetUtils.getUrlForCurrentHost(uiConfig, true, true, true);
            } catch (MalformedURLException e) {
                logger.error("Could not get url for current (master) host", e);
            }
        }

        // Reached when the section was missing or when getUrlForCurrentHost threw.
        if (url == null) {
            try {
                url = NetUtils.httpsURL(masterName);
            } catch (MalformedURLException e) {
                logger.error("Could not build url using " + masterName, e);
                url = "https://" + masterName + "/";
            }
        }

        return href(url);
    }

    /**
     * Same two-step fallback as the end of masterNodeHrefURL, but it never consults configuration.
     * It is static because it uses no instance state. It is used only for the worker link in the
     * unknown-worker alert.
     */
    private static String toHrefURL(String name) {

        String url = null;

        try {
            url = NetUtils.httpsURL(name);
        } catch (MalformedURLException e) {
            logger.warn("Could not build url using " + name);
            url = "https://" + name + "/";
        }

        return href(url);
    }


    /**
     * Wraps a URL as an anchor whose target and visible text are the same string.
     */
    private static String href(String url) {
        String escapedServer = StringUtils.escapeHtml(url);
        return "<a href='" + escapedServer + "'>" + escapedServer + "</a>";
    }


}
