/*
 * Keeps one process-wide registry of vCenter sessions keyed by configuration id. Sessions are
 * created and logged in through createSession or getOrCreateSession and closed through
 * removeSession. updateSessions reconciles the registry with configuration: it first removes
 * sessions whose ids no longer exist, then creates, re-credentials or keeps one session per
 * configured entry. Mutating methods synchronize on the single instance; getSession, getSessions
 * and getSessionFor do not.
 */
package com.vmware.log.forwarder.vsphere.client;

import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.dto.VsphereLogForwarderConfig;
import com.vmware.vim25.VimService;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCSessionFactory {
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   /**
    * Created lazily on the first getInstance call; the private constructor leaves that as the only
    * way to get an instance.
    */
   private static VCSessionFactory instance;
   private Map<String, VCSession> sessions = new HashMap<>();

   private VCSessionFactory() {}

   public static synchronized VCSessionFactory getInstance() {
      if (instance == null) {
         instance = new VCSessionFactory();
      }
      return instance;
   }

   /**
    * Returns the live map, so callers see the factory's current state and can change it.
    */
   public Map<String, VCSession> getSessions() {
      return sessions;
   }

   public VCSession getSession(String id) {
      return sessions.get(id);
   }

   public synchronized VCSession createSession(String id, String host, String username, String password) {
      logger.info(String.format("Creating new VC session for hostname - %s, with id - %s", host, id));
      VCSession vcSession = new VCSession(id, host, username, password, new VimService());
      // The session is stored even when login fails; its connectionError then says why.
      vcSession.login();

      sessions.put(id, vcSession);
      return vcSession;
   }

   public synchronized VCSession getOrCreateSession(String id, String host, String username, String password) {
      VCSession vcSession = getSession(id);
      if (vcSession == null) {
         vcSession = createSession(id, host, username, password);
      }
      return vcSession;
   }

   public synchronized void removeSession(String id) {
      VCSession vcSession = sessions.get(id);
      sessions.remove(id); //remember to remove entry from map even if close fails
      if (vcSession != null) {
         try {
            logger.info("Removing VC session for host name {}, id {}", vcSession.getHost(), vcSession.getId());
            vcSession.close();
         } catch (Exception ex) {
            logger.error("Error while destroying session for host " + vcSession.getHost(), ex);
         }
      }
   }

   public synchronized void updateSessions(VsphereLogForwarderConfig vsphereConfig) {
      Set<String> vcIds = LogForwarderData.getExistingVcIds();

      // Ids are collected first so removeSession does not change the key set while it is being
      // streamed.
      Set<String> deletedIds = sessions.keySet().stream().filter(id -> !vcIds.contains(id)).collect(Collectors.toSet());
      deletedIds.stream().forEach(id -> removeSession(id));

      // With no configuration, only the removals above take effect.
      if (vsphereConfig == null || CollectionUtils.isEmpty(vsphereConfig.vsphereConfigs)) return;
      for (VsphereConfigDto configDto : vsphereConfig.vsphereConfigs) {
         // Three cases per entry: a missing session is created, a changed host or credentials
         // reconnects the existing session, and identical values leave it untouched.
         VCSession vcSession = sessions.get(configDto.id);
         if (vcSession == null) {
            createSession(configDto.id, configDto.hostname, configDto.username, configDto.password);
         } else if (!vcSession.credentialsMatch(configDto.hostname, configDto.username, configDto.password)) {
            logger.info("Updating credentials for VC id " + configDto.id);
            vcSession.updateCredentials(configDto.hostname, configDto.username, configDto.password);
         } else {
            logger.info("VC session for host {} already exist", configDto.hostname);
         }
      }
   }

   /**
    * Returns the first session whose host and credentials match, or null; with several matches the
    * pick follows HashMap iteration order.
    */
   public VCSession getSessionFor(String host, String username, String password) {
      Collection<VCSession> sessions = getSessions().values();
      for (VCSession vcSession : sessions) {
         if (vcSession.credentialsMatch(host, username, password)) {
            return vcSession;
         }
      }
      return null;
   }
}
