/*
 * Response object with public fields describing one vSphere credential together with its live
 * collection status. Both constructors copy the credential's fields, look up the connection status
 * for the hostname, and read the verify-SSL flag from the config, falling back to false when the
 * config is missing. They then turn the status pair's message keys into text through I18nUtil. The
 * three-argument constructor also builds a details map holding any non-empty warning and info.
 */
package com.vmware.loginsight.api.v2.providers.vSphere;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.scheduled.ScheduledPluginService;
import com.vmware.loginsight.vsphere.events.VimEventMonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class VsphereResponse {
    private static final Logger logger = CustomLogger.getLogger(VsphereResponse.class);

    public String hostname;
    public String username;
    /**
     * Neither constructor assigns this, so it always stays null.
     */
    public String password;
    public Boolean esxiHostsConfigured;
    public Boolean passwordSet;
    public String syslogProtocol;
    public String target;
    public Boolean vsphereEventsEnabled;
    public boolean configureNewEsxiHostsAutomatically;
    public String collectionStatus;
    public String collectionStatusDetails;
    public UUID uuid;
    public String userTags;
    /**
     * Set only by the three-argument constructor; the one-argument constructor leaves it null.
     */
    public Map<String,String> details;

    public VsphereResponse(VsphereCredential credential){
        this.hostname = credential.getHostname();
        this.username = credential.getUsername();
        this.esxiHostsConfigured = credential.getEsxiHostsWereConfigured();
        // The credential must carry a syslog protocol or this throws; VsphereProvider sets a
        // default before building a response.
        this.syslogProtocol = credential.getSyslogProtocol().name();
        this.target = credential.getTarget();
        this.passwordSet = credential.getPasswordIsSet();
        this.vsphereEventsEnabled = credential.getVsphereEventsEnabled();
        this.configureNewEsxiHostsAutomatically = credential.getConfigureNewEsxiHostsAutomatically();
        this.uuid = credential.getUuid();
        this.userTags = credential.getUserTags();
        VimEventMonitor.vSphereConnectionStatus vcConnectionStatus = ScheduledPluginService.getVsphereConnectionStatus(hostname);
        // False stands in whenever the vSphere config cannot be read.
        Boolean verifySslCertificate = false;
        try {
            verifySslCertificate = APIConfigManager.getInstance().getVsphereConfig().isVerifySslCertificate();
        } catch (MissingConfigurationException ex) {
            logger.warn("Error getting vSphere configuration to check verify-ssl-certificate flag value", ex);
        }
        // The first element is the message key for the status and the second the key for its
        // details.
        Pair<String,String> status = ScheduledPluginService.getVSphereConnectionStatusInfo(vcConnectionStatus, this.hostname, verifySslCertificate);
        collectionStatus = I18nUtil.getMessage(status.getFirst());
        collectionStatusDetails = I18nUtil.getMessage(status.getSecond());
        // Empty details text is normalized to null, so readers test only for null.
        if (collectionStatusDetails == null || collectionStatusDetails.isEmpty()) {
            collectionStatusDetails = null;
        }
    }

    /**
     * Warning and info must not be null, because isEmpty is called on each.
     */
    public VsphereResponse(VsphereCredential credential, String warning, String info) {
        this.hostname = credential.getHostname();
        this.username = credential.getUsername();
        this.esxiHostsConfigured = credential.getEsxiHostsWereConfigured();
        this.syslogProtocol = credential.getSyslogProtocol().name();
        this.target = credential.getTarget();
        this.passwordSet = credential.getPasswordIsSet();
        this.vsphereEventsEnabled = credential.getVsphereEventsEnabled();
        this.configureNewEsxiHostsAutomatically = credential.getConfigureNewEsxiHostsAutomatically();
        this.uuid = credential.getUuid();
        this.userTags = credential.getUserTags();
        VimEventMonitor.vSphereConnectionStatus vcConnectionStatus = ScheduledPluginService.getVsphereConnectionStatus(hostname);
        Boolean verifySslCertificate = false;
        try {
            verifySslCertificate = APIConfigManager.getInstance().getVsphereConfig().isVerifySslCertificate();
        } catch (MissingConfigurationException ex) {
            logger.warn("Error getting vSphere configuration to check verify-ssl-certificate flag value", ex);
        }
        Pair<String,String> status = ScheduledPluginService.getVSphereConnectionStatusInfo(vcConnectionStatus, this.hostname, verifySslCertificate);
        collectionStatus = I18nUtil.getMessage(status.getFirst());
        collectionStatusDetails = I18nUtil.getMessage(status.getSecond());
        if (collectionStatusDetails == null || collectionStatusDetails.isEmpty()) {
            collectionStatusDetails = null;
        }

        // Only non-empty entries are stored. For example, warning "" with info "ok" yields
        // {info=ok}, and two empty strings yield an empty map.
        this.details = new HashMap<>();
        if (!warning.isEmpty()) this.details.put("warning", warning);
        if (!info.isEmpty()) this.details.put("info", info);
    }

}
