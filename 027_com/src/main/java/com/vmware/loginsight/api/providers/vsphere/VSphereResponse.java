/*
 * Wraps one or several vSphere server configurations for a response, each converted from a stored
 * VsphereCredential. The nested SerializedVSphereConfiguration copies the credential's fields,
 * then looks up the live connection status from ScheduledPluginService and turns the status pair
 * into localized message text. serialized applies that conversion to a whole list, so every
 * element triggers its own status lookup. Which outer field is set depends on the constructor
 * used, and the other stays null.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.scheduled.ScheduledPluginService;
import com.vmware.loginsight.vsphere.events.VimEventMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class VSphereResponse {

   private static final Logger logger = CustomLogger.getLogger(VSphereResponse.class);

   private List<SerializedVSphereConfiguration> vCenterServers;
   private SerializedVSphereConfiguration vCenterServer;

   public VSphereResponse() {

   }

   public VSphereResponse(List<SerializedVSphereConfiguration> vCenterServers) {
      setVCenterServers(vCenterServers);
   }

   public VSphereResponse(SerializedVSphereConfiguration vCenterServer) {
      setVCenterServer(vCenterServer);
   }

   public List<SerializedVSphereConfiguration> getVCenterServers() {
      return this.vCenterServers;
   }

   public void setVCenterServers(List<SerializedVSphereConfiguration> vCenterServers) {
      this.vCenterServers = vCenterServers;
   }

   public SerializedVSphereConfiguration getVCenterServer() {
      return this.vCenterServer;
   }

   public void setVCenterServer(SerializedVSphereConfiguration vCenterServer) {
      this.vCenterServer = vCenterServer;
   }

   /**
    * Public fields are read directly. The credential constructor never fills password, so it stays
    * null unless it is assigned elsewhere.
    */
   public static class SerializedVSphereConfiguration {
      public String hostname;
      public String username;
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

      public SerializedVSphereConfiguration() {
      }

      public SerializedVSphereConfiguration(VsphereCredential credential) {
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
         VimEventMonitor.vSphereConnectionStatus vcConnectionStatus = ScheduledPluginService
               .getVsphereConnectionStatus(this.hostname);
         // Falls back to false when the vSphere config is missing. The status lookup still runs,
         // and the failure is only logged as a warning.
         Boolean verifySslCertificate = false;
         try {
            verifySslCertificate = APIConfigManager.getInstance().getVsphereConfig().isVerifySslCertificate();
         } catch (MissingConfigurationException ex) {
            logger.warn("Error getting vSphere configuration to check verify-ssl-certificate flag value", ex);
         }
         // The pair holds two message keys, the first for the short status and the second for its
         // details, each resolved through I18nUtil.
         Pair<String, String> status = ScheduledPluginService.getVSphereConnectionStatusInfo(
            vcConnectionStatus,
            this.hostname,
            verifySslCertificate
         );
         this.collectionStatus = I18nUtil.getMessage(status.getFirst());
         this.collectionStatusDetails = I18nUtil.getMessage(status.getSecond());
         // Turns an empty detail message into null, so a status without details carries null
         // instead of an empty string.
         if (this.collectionStatusDetails == null || this.collectionStatusDetails.isEmpty()) {
            this.collectionStatusDetails = null;
         }
      }

      /**
       * Keeps input order and presizes the result, and an empty list gives an empty list. Each
       * element goes through the credential constructor, with its own status lookup.
       */
      public static List<SerializedVSphereConfiguration> serialized(List<VsphereCredential> credentials) {
         List<SerializedVSphereConfiguration> serializedCredentials = new ArrayList<SerializedVSphereConfiguration>(credentials.size());
         for (VsphereCredential credential : credentials) {
            serializedCredentials.add(new SerializedVSphereConfiguration(credential));
         }
         return serializedCredentials;
      }
   }
}
