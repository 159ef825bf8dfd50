/*
 * Owns one login session to a vCenter server through the JAX-WS vim25 port and tracks whether that
 * session is still usable. login calls connect, which points the port at the host, retrieves the
 * service content and logs in. connect also caches the event manager and property collector and
 * destroys views left in the container view provider. Login failures become a readable
 * connectionError instead of exceptions. isConnected treats a session as live for 30 minutes after
 * its last recorded activity, and getServerTime refreshes that time. sessionIsActive probes the
 * server and closes a dead session, activateInactiveSession logs in again when that probe fails,
 * and close destroys views before logging out.
 */
package com.vmware.log.forwarder.vsphere.client;

import com.sun.xml.ws.developer.JAXWSProperties;
import com.vmware.log.forwarder.vsphere.dto.VsphereURL;
import com.vmware.log.forwarder.vsphere.security.SSLFullTrustManager;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.lang.invoke.MethodHandles;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCSession implements AutoCloseable {
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   private String id;
   /**
    * Host, username and password are replaced only through updateCredentials, which also
    * reconnects.
    */
   private String host;
   private String username;
   private String password;

   /**
    * Its type and value are filled in by connect; getServerTime sends this same reference.
    */
   private ManagedObjectReference serviceInstance = new ManagedObjectReference();
   private VimPortType vimPort;
   private VimService vimService;
   private ServiceContent serviceContent;
   /**
    * Null until a login succeeds; its last active time drives isConnected.
    */
   private UserSession userSession;

   // Cached attributes
   private ManagedObjectReference eventManager;
   /**
    * Copied, with the event manager, from serviceContent on each connect so callers need not fetch
    * them again.
    */
   private ManagedObjectReference propCollectorRef;
   /**
    * Created once per session and kept across reconnects; it holds the container views made
    * through this session.
    */
   private VcenterContainerViewProvider vcenterContainerViewProvider;

   /**
    * Cleared at the start of each login and set only when that attempt fails.
    */
   private String connectionError;

   public VCSession(String id, String host, String username, String password, VimService vimService) {
      this.id = id;
      this.host = host;
      this.username = username;
      this.password = password;
      this.vimService = vimService;

      // Constructing does no network work; the provider gets an empty map of its own and a back
      // reference that it uses for connection checks.
      vcenterContainerViewProvider = new VcenterContainerViewProvider(this, new HashMap<>());
   }

   private synchronized void connect() throws Exception {
      logger.info(String.format("Connecting to vCenter %s with username %s", host, username));

      VsphereURL url = new VsphereURL(host);

      serviceInstance.setType("ServiceInstance");
      serviceInstance.setValue(VsphereConstants.SVC_INST_NAME);

      // The port's request context is set before any call, since every later call reads its
      // endpoint and SSL settings from it.
      vimPort = vimService.getVimPort();
      Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();

      ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toExternalForm());
      // Keeps the HTTP session cookie from login on the port, so later calls run as the logged-in
      // user.
      ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
      // This port accepts any certificate and any host name, whatever the host.
      ctxt.put(JAXWSProperties.HOSTNAME_VERIFIER, new SSLFullTrustManager.FullTrustHostnameVerifier());
      ctxt.put(JAXWSProperties.SSL_SOCKET_FACTORY, SSLFullTrustManager.getSSLSocketFactory());

      serviceContent = vimPort.retrieveServiceContent(serviceInstance);
      // Login must follow retrieveServiceContent because it needs the session manager reference
      // from that content.
      userSession = vimPort.login(serviceContent.getSessionManager(), username, password, null);

      if (serviceContent != null) {
         eventManager = serviceContent.getEventManager();
         propCollectorRef = serviceContent.getPropertyCollector();
      }

      // After a reconnect the provider may still hold views from the previous session; destroying
      // them here empties the cache.
      if (isConnected()) {
         logger.info("Destroying any existing views.");
         boolean allDestroyed = vcenterContainerViewProvider.destroyAllViews();
         if (allDestroyed) {
            logger.info("All views destroyed.");
         } else {
            logger.error("Could not destroy all views.");
         }
      }

      logger.info(String.format("Connected to vCenter host %s", url));
   }

   /**
    * Never throws: each failure is logged and turned into a message in connectionError for callers
    * to show.
    */
   public synchronized void login() {
      try {
         connectionError = null;
         connect();
      } catch (InvalidLocaleFaultMsg | InvalidLoginFaultMsg | RuntimeFaultFaultMsg e) {
         logger.error("vSphere Login failed" + ":" + e.toString() + " for host " + host, e);
         connectionError = "vSphere Login failed: Invalid username or password";
      } catch (UnknownHostException ex) {
         logger.error("vSphere Login failed due to unknown host " + ex.getMessage(), ex);
         connectionError = "Name or service not known";
      } catch (Exception e) {
         logger.error("vSphere Login failed connecting to " + host, e);
         // Transport failures arrive wrapped, so the cause decides the message; for example, a
         // SocketException cause yields Connection reset, and any other cause falls back to the
         // exception's own message.
         if (e.getCause() != null && e.getCause() instanceof NoRouteToHostException) {
            connectionError = "HTTP transport error: No route to host (Host unreachable)";
         } else if (e.getCause() != null && e.getCause() instanceof SocketException) {
            connectionError = "HTTP transport error: Connection reset";
         } else {
            connectionError = e.getMessage();
         }
      }
   }

   /**
    * Logs in again only when the probe in sessionIsActive fails; that probe has already closed the
    * dead session.
    */
   public void activateInactiveSession() {
      if (!sessionIsActive()) {
         login();
      }
   }

   /**
    * A local check with no server call: a last activity at t ms counts as connected while now is
    * below t + 1,800,000 ms.
    */
   public boolean isConnected() {
      if (userSession == null) {
         return false;
      }

      long startTime = userSession.getLastActiveTime().toGregorianCalendar().getTime().getTime();
      long newTime = new Date().getTime();

      if (newTime < startTime + 30 * 60 * 1000) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Views are destroyed before logout because destroying them needs isConnected to still be true.
    */
   @Override
   public synchronized void close() throws Exception {
      logger.info(String.format("Disconnecting from vCenter at %s", host));
      vcenterContainerViewProvider.close();
      if (isConnected()) {
         vimPort.logout(serviceContent.getSessionManager());
      }
      logger.info(String.format("Disconnected from vCenter host %s", host));
   }

   /**
    * Also stores the server time as the session's last active time, which extends the 30-minute
    * window that isConnected uses.
    */
   public long getServerTime() throws RuntimeFaultFaultMsg {
      try {
         XMLGregorianCalendar serverTime = vimPort.currentTime(serviceInstance);
         if (userSession != null) {
            userSession.setLastActiveTime(serverTime);
         }
         return serverTime.toGregorianCalendar().getTimeInMillis();
      } catch (RuntimeFaultFaultMsg e) {
         logger.error("[" + host + "] Caught exception while querying for VC time : ", e);
         throw e;
      }
   }

   /**
    * A successful currentTime call both proves the session and refreshes it; any failure closes
    * the session and reports it inactive.
    */
   public boolean sessionIsActive() {
      if (vimPort == null || serviceContent == null) {
         return false;
      }
      try {
         getServerTime();
         return true;
      } catch (Exception e) {
         logger.info("[" + host + "] The session has been expired");
         try {
            close();
            return false;
         } catch (Exception disconnectingException) {
            logger.error("Failed to disconnect from " + host, disconnectingException);
            return false;
         }
      }
   }

   public boolean credentialsMatch(String host, String username, String password) {
      return this.host.equals(host) && this.username.equals(username) && this.password.equals(password);
   }

   /**
    * Close errors are only logged, so the new values are always stored and a fresh login is always
    * attempted.
    */
   public void updateCredentials(String host, String username, String password) {
      try {
         close();
      } catch (Exception disconnectingException) {
         logger.error("Failed to disconnect from " + this.host, disconnectingException);
      }
      this.host = host;
      this.username = username;
      this.password = password;
      this.login();
   }

   public VimService getVimService() {
      return vimService;
   }

   public ServiceContent getServiceContent() {
      return serviceContent;
   }

   public VimPortType getVimPort() {
      return vimPort;
   }

   public ManagedObjectReference getEventManager() {
      return eventManager;
   }

   public ManagedObjectReference getPropCollectorRef() {
      return propCollectorRef;
   }

   public String getHost() {
      return host;
   }

   public String getId() {
      return id;
   }

   public VcenterContainerViewProvider getVcenterContainerViewProvider() {
      return vcenterContainerViewProvider;
   }

   public String getConnectionError() {
      return connectionError;
   }
}
