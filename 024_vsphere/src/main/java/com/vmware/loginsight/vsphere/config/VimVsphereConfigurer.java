/*
 * Finds the hosts behind a vSphere server through the VIM API and adds or removes this node as a
 * remote syslog target on each one. The request handlers (getHosts, configureHosts,
 * getVcenterAboutInfo) run their work inside withSafeConnection, which turns connection failures
 * into an Output holding a translatable error key. Host listing fills Host objects through the
 * reflective hostProps table, then derives version flags, runs the static validators and reads the
 * current syslog option. Configuration runs one Callable per connected supported host on a fixed
 * thread pool; each merges our target into the host's syslog option, then refreshes the firewall
 * and reloads syslog. Settings from reconfigure are held in instance fields that later calls read.
 */
package com.vmware.loginsight.vsphere.config;

import com.google.common.base.Function;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereConfigurerConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.vsphere.client.Properties;
import com.vmware.loginsight.vsphere.client.SOAPClient;
import com.vmware.loginsight.vsphere.client.VimClient;
import com.vmware.loginsight.vsphere.client.VimObject;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VimPortType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.logging.log4j.Logger;

/**
 * Implementation of the IVsphereConfigurer that uses VIM, the vSphere API.
 */
public class VimVsphereConfigurer implements IVsphereConfigurer {

   @Override
   public void reconfigure(VsphereConfigurerConfig vConfig, LogImporterConfig lConfig, VsphereConfig vSphereConfig,
                           DistributedConfig distributedConfig) {
      // Each config object may be null; a null one leaves the matching settings unchanged, so a
      // partial update keeps the earlier values.
      if (vConfig != null) {
         concurrency = vConfig.getConcurrency();
      }
      if (lConfig != null) {
         // TCP and UDP both map to the single plain syslog port; only SSL has its own port.
         localSyslogPorts.put(Transport.SSL, lConfig.getSyslogSslPort());
         localSyslogPorts.put(Transport.TCP, lConfig.getSyslogPort());
         localSyslogPorts.put(Transport.UDP, lConfig.getSyslogPort());
      }
      if (vSphereConfig != null) {
         verifySslCert = vSphereConfig.isVerifySslCertificate();
      }
      if (distributedConfig != null) {
         try {
            // If the master daemon cannot be resolved, the previous default target, possibly null,
            // stays in place.
            defaultTarget = distributedConfig.getMasterDaemon().getHost();
         } catch (DistributedConfigException x) {
            // Keep the current default target.
         }
      }
   }

   /**
    * Multiplied by the processor count to size the configuration thread pool, so 1 means one
    * thread per processor.
    */
   private int concurrency = 1;
   private boolean verifySslCert = true; // whether to verify the vSphere
                                         // server's SSL certificate
   private String defaultTarget = null;
   /**
    * Starts with each transport's protocol default and is replaced by the log importer's ports on
    * reconfigure.
    */
   private Map<Transport, Integer> localSyslogPorts = defaultSyslogPorts();


   /**
    * Builds one entry for every Transport value, so lookups by transport never miss before the
    * first reconfigure.
    */
   private static Map<Transport, Integer> defaultSyslogPorts() {
      Map<Transport, Integer> map = new TinyMap<Transport, Integer>();
      for (Transport transport: Transport.values()) {
         map.put(transport, SyslogProtocol.forTransport(transport).getDefaultPort());
      }
      return map;
   }


   /**
    * A null target means this node (or the master daemon) receives the logs; otherwise the request
    * names the address explicitly.
    */
   String getHost(SyslogTarget target) {
      return ((target == null) ? getDefaultTargetHost() : target.getAddress());
   }


   private String getDefaultTargetHost() {
      if (!StringUtils.empty(defaultTarget)) {
         return defaultTarget;
      }
      return getLocalAddress();
   }


   /**
    * Prefers the appliance host name, falls back to the current host's IP, and fails hard only
    * when both are empty.
    */
   private String getLocalAddress() {
      String host = VirtualApplianceUtils.getHostName();
      if (StringUtils.empty(host))
         host = NetUtils.getIPForCurrentHost();
      if (StringUtils.empty(host))
         throw new RuntimeException("Can't get host");
      return host;
   }


   /**
    * With no explicit target the locally configured ports apply; with a target, UDP and any
    * unlisted transport share the target's UDP port.
    */
   int getSyslogPort(Transport transport, SyslogTarget target) {
      if (target == null) {
         return localSyslogPorts.get(transport);
      }
      switch (transport) {
         case SSL:
            return target.getSyslogSslPort();
         case TCP:
            return target.getSyslogTcpPort();
         case UDP:
         default:
            return target.getSyslogUdpPort();
      }
   }


   /**
    * Result holder for VIM calls: success is decided only by the error being null, so a failure
    * must always carry a non-null error key.
    */
   protected static class Output<T> {

      private final T t;
      private final String error;
      private final Exception exception;


      public Output(T t) {
         this(t, null, null);
      }


      public Output(String error, Exception exception) {
         this(null, error, exception);
      }


      private Output(T t, String error, Exception exception) {
         this.t = t;
         this.error = error;
         this.exception = exception;
      }


      public boolean isSuccess() {
         return error == null;
      }


      public T getOutput() {
         return t;
      }


      public String getError() {
         return error;
      }


      public Exception getException() {
         return exception;
      }

   }


   /**
    * Runs the consumer on a connection opened by VimClient and never lets an Exception escape.
    * Catch clauses are checked top to bottom, so certificate problems and bad logins get their own
    * error keys, while web service errors and all other exceptions map to the generic
    * cannot-connect key. Every failure is logged with the context before a failed Output is
    * returned.
    */
   protected <T> Output<T> withSafeConnection(String context,
                                              Credentials credentials,
                                              VimClient.Consumer<T> consumer,
                                              boolean verifySslCert,
                                              VimClient client) {
      String error = null;
      Exception exception = null;
      try {
         return new Output<T>(VimClient.withConnection(credentials, consumer, verifySslCert, client));
      } catch (CustomCertificateException e) {
         error = I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.certificateNotTrusted");
         exception = e;
      } catch (WebServiceException e) {
         error = I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.cannotConnect");
         exception = e;
      } catch (InvalidLoginFaultMsg e) {
         error = I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.invalidUsernameOrPassword");
         exception = e;
      } catch (Exception e) {
         error = I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.cannotConnect");
         exception = e;
      }
      logger.error("While " + context + ": " + error + " - " + exception);
      return new Output<T>(error, exception);
   }


   @Override
   public GetVsphereHostsResponse getHosts(GetVsphereHostsRequest request) {
      // The target host is resolved first so that each listed host can be marked configured when
      // its syslog option already points at that host; validation messages are never suppressed
      // here.
      Output<List<Host>> output = getHosts(request.getCredentials(), getHost(request.getTarget()), false);
      GetVsphereHostsResponse response = new GetVsphereHostsResponse();
      if (output.isSuccess()) {
         response.setHosts(output.getOutput());
      } else {
         response.setError(output.getError());
      }
      return response;
   }

   @Override
   public VcenterAboutInfoResponse getVcenterAboutInfo(Credentials credential) {
      // Returns null on any connection or VIM failure; the cause has already been logged by
      // withSafeConnection.
      Output<AboutInfo> output = getAboutInfo(credential);
      if (output.isSuccess()) {
         return new VcenterAboutInfoResponse(output.getOutput());
      }
      return null;
   }
   private Output<AboutInfo> getAboutInfo(Credentials credentials) {
      VimClient vclient = new VimClient();
      return withSafeConnection("getting about info", credentials, client -> (client.getAboutInfo()), verifySslCert, vclient);
   }

   /**
    * Each host system becomes a Host, added to the list before its fields are filled, so a host
    * that fails partway is still returned with an error attached. The steps must stay in this
    * order: versions must be derived before validation reads isPre5, and populateConfigured skips
    * hosts that validation marked unsupported. Host systems are fetched through getHostSystems
    * over its own connection, while the option reads use this consumer's client.
    */
   private Output<List<Host>> getHosts(final Credentials credentials, 
         final String targetHost,
         final boolean suppressValidationErrors) {
      VimClient client = new VimClient();
      return withSafeConnection("getting hosts", credentials, new VimClient.Consumer<List<Host>>() {
         @Override
         public List<Host> consume(VimClient client) {
            List<Host> hosts = new LinkedList<Host>();
            for (VimObject hostSystem : getHostSystems(credentials)) {
               Host host = null;
               try {
                  host = new Host();
                  hosts.add(host);
                  setHostProperties(host, hostSystem.getProperties());
                  host.setVimName(hostSystem.getName());
                  populateVersions(host);
                  validateHost(host, suppressValidationErrors);
                  populateConfigured(host, client, targetHost);
               } catch (Exception x) {
                  logger.warn("Exception while getting host " + hostSystem.getName() + ": " + exceptionDetails(x));
                  if (host != null && (host.isConnected() || !suppressValidationErrors))
                     addError(host, explainException(x));
               }
            }
            return hosts;
         }
      }, verifySslCert, client);
   }

   /**
    * Lists every HostSystem under the root folder with only the properties named in hostProps; a
    * failure is logged and rethrown as a RuntimeException.
    */
   private List<VimObject> getHostSystems(final Credentials credentials) {
      VimClient client = new VimClient();
      Output<List<VimObject>> output = withSafeConnection("getting host systems", credentials, new VimClient.Consumer<List<VimObject>>() {
         @Override
         public List<VimObject> consume(VimClient client) throws Exception {
            return client.getObjects(client.getServiceContent().getRootFolder(), HOST_SYSTEM, hostProps.keySet());
         }
      }, verifySslCert, client);
      if (!output.isSuccess())
         throw fail(output.getError(), output.getException());
      return output.getOutput();
   }

   /* This map relates a property of a HostSystem that we are interested in, and
   * the method we can use to set that property on a Host object. */
   private static final Map<String, Pair<Method, Function<Object, ?>>> hostProps
       = new HashMap<String, Pair<Method, Function<Object, ?>>>();

   /**
    * Run in list order by validateHost; any one of them can mark a host unsupported.
    */
   private static List<Validator> validators;

   /**
    * Ten minutes times three, that is 1800 seconds, for the whole batch of host configurers in
    * invokeAll.
    */
   private static final long CONFIGURE_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(10) * 3;

   /**
    * Advanced option path read and written when the host's major version is below 5; SYSLOG_PATH_5
    * is used otherwise.
    */
   static final String SYSLOG_PATH_PRE5  = "setting[\"Syslog.Remote.Hostname\"]";
   static final String SYSLOG_PATH_5     = "setting[\"Syslog.global.logHost\"]";
   private static final String HOST_SYSTEM      = "HostSystem";

   private static Logger logger;


   static {
      try {
         hostProps.put("name", getHostMethod("setHost"));
         hostProps.put("config.product.name", getHostMethod("setOs"));
         hostProps.put("config.product.version", getHostMethod("setVersion"));
         hostProps.put("config.product.build", getHostMethod("setBuild"));
         // The connection state enum becomes true only when its value is exactly "connected";
         // every other state counts as disconnected.
         hostProps.put("runtime.connectionState", getHostMethod("setConnected", Boolean.TYPE, new Function<Object, Boolean>() {
              @Override public Boolean apply(Object hscs) {
                  return ((HostSystemConnectionState) hscs).value().equals("connected");
              }
         }));
      } catch (Exception x) {
         // A missing Host setter makes class initialisation fail, so the configurer cannot be
         // loaded at all.
         throw fail("creating host properties", x);
      }
      validators = Arrays.asList(new Validator[] {
         new Validator() {
            @Override
            public void validate(Host host, boolean suppressError) {
               // Flags hosts whose product name is exactly "VMware ESX"; a null OS counts as
               // valid.
               error(host,
                     (host.getOs() == null) ? false : host.getOs().equals("VMware ESX"),
                     "Log Insight does not support ESX.  Consider upgrading to ESXi, or see "
                     + syslogKBURL(host) + " for manual configuration.",
                     suppressError);
            }
         },
         new Validator() {
            @Override
            public void validate(Host host, boolean suppressError) {
               // Relies on populateVersions having already set the pre-5 flag.
               error(host,
                     host.isPre5(),
                     "Log Insight supports only ESXi 5.x and greater. "
                     + "Consider upgrading to a newer version of ESXi, or see "
                     + syslogKBURL(host) + " for manual configuration.",
                     suppressError);
            }
         }
      });

      logger = CustomLogger.getLogger(VimVsphereConfigurer.class);
   }


   /**
    * Plain properties are passed to a String setter, converted with toString.
    */
   private static Pair<Method, Function<Object, ?>> getHostMethod(String methodName) throws Exception {
      return getHostMethod(methodName, String.class, new Function<Object, String>() {
         @Override
         public String apply(Object obj) {
            return obj.toString();
         }
      });
   }


   /**
    * Looks up a public Host method taking exactly one argClass parameter; getMethod throws
    * NoSuchMethodException if none exists.
    */
   private static <T> Pair<Method, Function<Object, ?>> getHostMethod(String methodName, Class<T> argClass, Function<Object, T> transformer) throws Exception {
      @SuppressWarnings("rawtypes") Class[] argClasses = { argClass };
      return new Pair<Method, Function<Object, ?>>(Host.class.getMethod(methodName, argClasses), transformer);
   }


   /**
    * Every property returned by the VIM query is applied; they all come from hostProps keys, so
    * each one has a setter entry.
    */
   private void setHostProperties(Host host, Properties properties) throws Exception {
      for (Map.Entry<String, Object> e: properties.entrySet()) {
         setHostProperty(host, e.getKey(), e.getValue());
      }
   }


   private void setHostProperty(Host host, String property, Object value) throws Exception {
      Pair<Method, Function<Object, ?>> pair = hostProps.get(property);
      // Converts the raw VIM value with the pair's function, then invokes the setter reflectively
      // on the host.
      pair.getFirst().invoke(host, pair.getSecond().apply(value));
   }


   private void validateHost(Host host, boolean suppressErrors) {
      // Reset to supported before the validators run so that any validator, not earlier state,
      // decides the final flag.
      host.setSupported(true);
      for (Validator validator: validators) {
         validator.validate(host, suppressErrors);
      }
   }


   private static abstract class Validator {

      public abstract void validate(Host host, boolean suppressError);

      /**
       * An invalid host is always marked unsupported; suppressError only hides the message, never
       * the flag.
       */
      public void error(Host host, boolean invalid, String errorMsg, boolean suppressError) {
         if (invalid) {
            if (!suppressError)
               addError(host, errorMsg);
            host.setSupported(false);
         }
      }
   }


   /**
    * Derives the version flags only when the major version is not set yet. For "4.1.0" the split
    * gives "4", so major is 4, pre5 is true and pre4 is false. A non-numeric first part throws
    * NumberFormatException, which the host loop in getHosts records as that host's error.
    */
   private void populateVersions(Host host) {
      if (!host.isSetMajorVersion() && host.getVersion() != null) {
         String[] splittedVersion = host.getVersion().split("\\.");
         if (splittedVersion.length > 0) {
            short majorVersion = Short.valueOf(splittedVersion[0]);
            host.setMajorVersion(majorVersion);
            host.setPre5(majorVersion < 5);
            host.setPre4(majorVersion < 4);
         }
      }
   }


   /**
    * A host counts as configured only when one of its current syslog targets matches targetHost;
    * its protocol is then taken from that target.
    */
   private void populateConfigured(Host host, VimClient client, String targetHost) {
      if (!host.isSupported())
         return;
      Target target = getCurrentTarget(client, host, targetHost);
      host.setConfigured(target != null);
      if (target != null) {
         host.setProtocol(target.toProtocol());
      }
   }


   @Override
   public ConfigureVsphereHostsResponse configureHosts(ConfigureVsphereHostsRequest request) {
      Output<List<Host>> output = doConfigureHosts(request);
      ConfigureVsphereHostsResponse response = new ConfigureVsphereHostsResponse();
      if (output.isSuccess()) {
         response.setHosts(output.getOutput());
      } else {
         response.setError(output.getError());
      }
      return response;
   }


   /**
    * Steps run in order: resolve the host list (filling VIM names), build our Target from the
    * request, then configure over one connection. An empty host list succeeds without connecting.
    * The nested Output separates connection failure (outer) from configuration failure (inner).
    * Hosts are changed in place, so on a failed result some of them may already be reconfigured.
    */
   public Output<List<Host>> doConfigureHosts(ConfigureVsphereHostsRequest request) {
      Output<List<Host>> output = selectHosts(request);
      if (!output.isSuccess()) {
         return output;
      }
      List<Host> hosts = output.getOutput();
      final Target ourTarget;
      try {
         ourTarget = new Target(this, request);
      } catch (Exception e) {
         return new Output<List<Host>>("Exception while configuring hosts: " + explainException(e), e);
      }
      if (hosts.isEmpty()) {
         return new Output<List<Host>>(hosts);
      }
      // The log context names only the first host of the batch.
      String context = "configuring " + hosts.get(0).getHost() + " (" +
                       hosts.get(0).getOs() + " " + hosts.get(0).getVersion() + ")";
      final List<Callable<Void>> configurers = new ArrayList<Callable<Void>>(hosts.size());
      VimClient client = new VimClient();
      Output<Output<List<Host>>> connectionOutput = withSafeConnection(context, request.getCredentials(), new VimClient.Consumer<Output<List<Host>>>() {
         @Override
         public Output<List<Host>> consume(VimClient client) throws Exception {
            // Fills configurers only for supported, connected hosts; disconnected ones get their
            // errors recorded here instead.
            configureEsxiHosts(client, hosts, configurers, ourTarget, request);

            // For example, concurrency 2 on a 4-processor machine gives an 8-thread pool.
            int nthreads = concurrency * Runtime.getRuntime().availableProcessors();
            ExecutorService threadPool = Executors.newFixedThreadPool(nthreads);
            try {
               // invokeAll cancels tasks still running after the timeout; get on a cancelled
               // future throws CancellationException, caught by the generic handler below. The
               // first failing future ends the loop and the whole batch reports failure.
               List<Future<Void>> results = threadPool.invokeAll(configurers,
                     CONFIGURE_TIMEOUT_SECONDS,
                     TimeUnit.SECONDS);
               for (Future<Void> res: results) {
                  res.get();
               }
            } catch (InterruptedException e) {
               return new Output<List<Host>>("Interrupted while configuring hosts", e);
            } catch (ExecutionException e) {
               // The cause is the exception thrown by the host's Callable, whose message names the
               // host that failed.
               return new Output<List<Host>>("Exception while configuring ESXI hosts: " +
                                             e.getCause().getMessage(),
                                             e);
            } catch (Exception e) {
               return new Output<List<Host>>("Exception while configuring ESXI hosts: " +
                                             e.getMessage(),
                                             e);
            } finally {
               // shutdownNow interrupts any task left over after an early return.
               threadPool.shutdownNow();
            }
            return new Output<List<Host>>(hosts);
         }
      }, verifySslCert, client);
      if (!connectionOutput.isSuccess()) {
         logger.error("Failed to configure ESXi hosts.");
         return new Output<List<Host>>(connectionOutput.getError(), connectionOutput.getException());
      }
      return connectionOutput.getOutput();
   }


   /**
    * With allHosts the listing suppresses validation messages when the request only unconfigures.
    * Hosts are then indexed by name; if any host lacks a VIM name, host systems are listed again
    * and matched by their "name" property to fill it in. With duplicate names the later host wins
    * the map slot, and unmatched systems are only logged.
    */
   private Output<List<Host>> selectHosts(ConfigureVsphereHostsRequest request) {
      List<Host> hosts;
      if (request.isAllHosts()) {
         Output<List<Host>> output = getHosts(request.getCredentials(), getHost(request.getTarget()), !request.configure);
         if (!output.isSuccess()) {
            return output;
         }
         hosts = output.getOutput();
      } else {
         hosts = request.isSetHosts() ? request.getHosts() : new ArrayList<Host>(0);
      }
      boolean done = true;
      Map<String, Host> hostsFast = new HashMap<String, Host>();
      for (Host host: hosts) {
         hostsFast.put(host.getHost(), host);
         done &= host.isSetVimName();
      }
      if (!done) {
         for (VimObject hostSystem: getHostSystems(request.getCredentials())) {
            String name = hostSystem.getName();
            Host host = hostsFast.get(String.valueOf(hostSystem.getProperties().get("name")));
            if (host == null) {
               logger.warn("Ignoring unexpected host " + name);
            } else {
               host.setVimName(name);
            }
         }
      }
      return new Output<List<Host>>(hosts);
   }


   /**
    * A null configManager is treated as a disconnected host and stops configuration of that host.
    */
   private HostConfigManager getConfigManager(VimClient client, Host host) {
      HostConfigManager configMgr = null;
      try {
         configMgr = client.getProperty(toHostSystem(host), "configManager");
      } catch (Exception x) {
         throw fail("getting config manager", x);
      }
      if (configMgr == null)
         throw new RuntimeException("Can't configure host because it is disconnected.");
      return configMgr;
   }


   /**
    * A missing option is replaced by a new one with the same key and an empty value, so callers
    * see an empty target list instead of null.
    */
   private OptionValue getSyslogOption(VimClient client, Host host, ManagedObjectReference advancedOptionMgr) {
      String path = host.isPre5() ? SYSLOG_PATH_PRE5 : SYSLOG_PATH_5;
      OptionValue option = null;
      try {
         option = client.getProperty(advancedOptionMgr, path);
      } catch (Exception x) {
         throw fail("getting syslog option", x);
      }
      if (option == null) {
         logger.info("Creating new syslog host option for " + host.getHost() + " (" +
                     host.getOs() + " " + host.getVersion() + ")");
         option = new OptionValue();
         option.setKey(path);
         option.setValue("");
      }
      return option;
   }


   /**
    * On failure the error with the reference text is attached to the host and false is returned,
    * so the caller stops before the firewall and reload steps.
    */
   protected boolean setSyslogOption(Host host, VimPortType vimPort, OptionValue option, ManagedObjectReference advancedOptionMgr) {
      try {
         vimPort.updateOptions(advancedOptionMgr, Arrays.asList(option));
         return true;
      } catch (Exception x) {
         addError(host,
                 I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.syslogConfFailedDetails",
                         syslogKBURL(host), x.getMessage()));
         logger.error(failureMessage("setting syslog option for ESXi host " + host.getHost(), x));
         return false;
      }
   }


   /**
    * A target matches when its host equals targetHost ignoring case or both resolve to the same
    * IP. An unparsable option value is logged and treated as no match, so the host shows as not
    * configured.
    */
   private Target getCurrentTarget(VimClient client, Host host, String targetHost) {
      String targets = String.valueOf(getSyslogOption(client, host, getConfigManager(client, host).getAdvancedOption()).getValue());
      if (StringUtils.notEmpty(targets)) {
         List<Target> tList;
         try {
            tList = Target.parse(targets);
         } catch (MalformedTargetException e) {
            logger.error(failureMessage("Trying to parse current target for ESXi host " + host.getHost(), e));
            return null;
         }
         for (Target target: tList) {
            if (targetHost.equalsIgnoreCase(target.getHost()) || NetUtils.equalIPs(targetHost, target.getHost())) {
               return target;
            }
         }
      }
      return null;
   }


   /**
    * Disconnected hosts get an error only when configuring, or when they were configured before
    * and so would be left pointing at us; earlier errors are cleared first.
    */
   private Boolean configureEsxiHosts(final VimClient client,
                                      List<Host> hosts,
                                      final List<Callable<Void>> configurers,
                                      final Target ourTarget,
                                      final ConfigureVsphereHostsRequest request) {
      for (final Host host: hosts) {
         if (host.isSupported()) {
            if (host.isConnected()) {
               configurers.add(new Callable<Void>() {
                  @Override
                  public Void call() throws Exception {
                     // Runs on a pool thread with the shared client; any failure marks the host
                     // unconfigured and is rethrown with a message naming the host.
                     try {
                        configureHost(client, host, ourTarget, request);
                        return null;
                     }
                     catch (Exception e) {
                        logger.error("Failed to configure ESXi host " + host.getHost());
                        host.setConfigured(false);
                        throw new Exception("Failed to configure ESXi host " + host.getHost());

                     }
                  }
               });
            } else {
               if (request.isConfigure() || host.isConfigured()) {
                  host.setError("");
                  addError(host,
                  I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.hostIsDisconnected"));
               }
               logger.info("Ignoring disconnected host " + host);
            }
         }
      }
      return true;
   }


   /**
    * Merges our target into the host's syslog target list. A listed target conflicts when it names
    * our host but we are unconfiguring or its protocol or port differs, or, on a single-target
    * pre-5 host, whenever it differs from ours. For example, an existing entry for our host over
    * TCP while we ask for UDP on the same port conflicts and is replaced by ours, unless
    * ignoreProtoConflict makes it identical.
    */
   private Boolean configureHost(final VimClient client, final Host host, final Target ourTarget, final ConfigureVsphereHostsRequest request)
         throws MalformedTargetException
   {
      logger.info("Configuring ESXi host " + host.getHost());
      HostConfigManager configMgr = getConfigManager(client, host);
      ManagedObjectReference advancedOptionMgr = configMgr.getAdvancedOption();
      OptionValue option = getSyslogOption(client, host, advancedOptionMgr);
      String sTargets = String.valueOf(option.getValue());
      List<Target> targets = StringUtils.empty(sTargets) ? new LinkedList<Target>() : Target.parse(sTargets);
      List<Target> conflicts = new LinkedList<Target>();
      boolean unconfig = !request.isConfigure();
      boolean found = false;
      boolean pre5 = host.isPre5();
      boolean singleTarget = pre5;
      for (Target target: targets) {
         boolean ourTargetConfigured = ourTarget.getHost().equalsIgnoreCase(target.getHost())
               || NetUtils.equalIPs(ourTarget.getHost(), target.getHost());
         boolean identical = ourTargetConfigured &&
               (request.isIgnoreProtoConflict() || ourTarget.getProtocol() == target.getProtocol()) &&
               ourTarget.getPort() == target.getPort();
         if ((ourTargetConfigured && (unconfig || !identical)) || (singleTarget && !identical)) {
            conflicts.add(target);
         }
         found |= identical;
      }
      final boolean dontWipe = !request.isOverwrite();
      final boolean configured = host.isConfigured();
      boolean onlyUDP = pre5;
      // Pre-5 hosts accept only UDP, so a non-UDP request skips the host with a note and keeps its
      // configured state.
      if (onlyUDP && ourTarget.getProtocol() != SyslogProtocol.UDP && !unconfig) {
         String msg =  I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.skippingHostNote",
               ourTarget.getProtocol().toString());
         if (configured) {
            msg = msg + " " + I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.noteHostLogs", "Log Insight", host.getProtocol().toString());
         }
         addError(host, msg);
         logger.info(host.getHost() + ": " + msg);
         return configured;
      } else if (singleTarget && dontWipe && !unconfig &&
            !configured && !targets.isEmpty()
            ) {
         logger.info("Skipping host " + host.getHost() + " because overwrite = false");
         addError(host, I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.skippingHostTargetDifferent"));
         return configured;
      }
      targets.removeAll(conflicts);
      boolean changed = !conflicts.isEmpty();
      // Our target is appended only when configuring and no identical entry already exists.
      if (!unconfig && !found) {
         targets.add(ourTarget);
         changed = true;
      }
      if (!unconfig) {
         String version = host.getVersion();
         // Specific 5.0.0 and 5.1.0 builds below fixed thresholds get a warning; a non-numeric
         // build string throws and fails this host.
         int build = Integer.parseInt(host.getBuild());
         if ( (version.equals("5.0.0") && build < 914586) ||
               (version.equals("5.1.0") && build < 1065491) ) {
            addWarning(host, I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.knowIssueIfRemoteUnavailable", host.getOs(), version, host.getBuild()));
         }
      }
      String sTargetsNew = StringUtils.join(targets, ",");
      logger.info("Syslog target changes " + (changed ? "" : "not ") + "required for " + host.getHost() +
                 ": unconfig = " + unconfig +
                 " ignoreProtoConflict=" + request.isIgnoreProtoConflict() +
                 "; old targets = " + sTargets +
                 "; our target = " + ourTarget.toString() +
                 " => new targets = " + sTargetsNew);
      if (changed) {
         VimPortType vimPort = client.getVimPort();
         option.setValue(sTargetsNew);
         // A failed write ends the host's configuration with its previous configured state.
         if (!setSyslogOption(host, vimPort, option, advancedOptionMgr)) {
            return configured;
         }
         boolean refreshFirewallSupported = !pre5;
         if (!unconfig) {
            if (refreshFirewallSupported) {
               // A firewall failure adds a warning and throws, failing the host, while a reload
               // failure below only warns.
               refreshFirewall(vimPort, host, configMgr);
            } else {
               addWarning(host, I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.notAllowOpenFirewall",
                     host.getOs(), host.getVersion(), "Log Insight"));
            }
         }
      }
      // alwaysReload forces a syslog reload even when the target list did not change.
      if (changed || request.isAlwaysReload()) {
         boolean reloadSyslogSupported = !pre5;
         if (reloadSyslogSupported) {
            reloadSyslog(host, request.getCredentials());
         } else {
            addWarning(host, I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.notAllowRestartSyslogService",
                 host.getOs(), host.getVersion(), "Log Insight"));
         }
      }
      if (unconfig) {
         host.unsetProtocol();
      } else {
         host.setProtocol(ourTarget.toProtocol());
      }
      host.setConfigured(!unconfig);
      return !unconfig;
   }


   /**
    * Enables the syslog ruleset before refreshing so the new outbound target is allowed through.
    */
   protected void refreshFirewall(VimPortType vimPort, Host host, HostConfigManager configMgr) {
      try {
         ManagedObjectReference firewallSys = configMgr.getFirewallSystem();
         vimPort.enableRuleset(firewallSys, "syslog");
         vimPort.refreshFirewall(firewallSys);
         logger.info("Firewall refreshed on " + host.getHost());
      } catch (Exception x) {
         addWarning(host, I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.couldNotRefreshFirewall"));
         throw fail("refreshing firewall", x);
      }
   }


   /**
    * Picks the manual-configuration reference shown in messages: one for ESX, one for pre-5 hosts,
    * one for all others.
    */
   private static String syslogKBURL(Host host) {
      if (host.getOs() != null && host.getOs().equals("VMware ESX")) {
         return "http://kb.vmware.com/kb/1005030";
      } else if (host.isPre5()) {
         return "http://kb.vmware.com/kb/1016621";
      } else {
         return "http://kb.vmware.com/kb/2003322";
      }
   }


   /**
    * Opens its own SOAP session with the same credentials. The first call fetches the host's
    * managed method executer, whose id the handler captures; the second runs the syslog reload
    * through that executer. Any failure only adds a warning.
    */
   protected void reloadSyslog(Host host, Credentials credentials) {
      try {
         SOAPClient client = new SOAPClient(credentials, verifySslCert);
         client.login();
         SOAPClient.SimpleHandler handler = new SOAPClient.SimpleHandler();
         client.invoke(soapGetExecuter(host), handler);
         client.invoke(soapSyslogReload(handler.value));
         logger.info("Syslog reloaded on " + host.getHost());
      } catch (Exception x) {
         addWarning(host, I18nUtil.encodeKey("com.vmware.loginsight.vsphere.config.VimVsphereConfigurer.couldNotReloadSysLog"));
         logger.warn(failureMessage("reloading syslog", x));
      }
   }


   /**
    * Needs the host's VIM name, which selectHosts or getHosts fills in.
    */
   private String soapGetExecuter(Host host) {
      return "<RetrieveManagedMethodExecuter xmlns='urn:vim25'>" +
             "<_this type='HostSystem'>" + host.getVimName() + "</_this>" +
             "</RetrieveManagedMethodExecuter>";
   }


   private String soapSyslogReload(String executerId) {
      return "<ExecuteSoap xmlns='urn:vim25'>" +
                 "<_this type='ReflectManagedMethodExecuter'>" + executerId + "</_this>" +
                 "<moid xmlns='urn:reflect'>ha-cli-handler-system-syslog</moid>" +
                 "<version xmlns='urn:reflect'>urn:vim25/4.0</version>" +
                 "<method xmlns='urn:reflect'>vim.EsxCLI.system.syslog.Reload</method>" +
             "</ExecuteSoap>";
   }


   private static String failureMessage(String context, Exception cause) {
      StringBuilder s = new StringBuilder(2048);
      s.append("Error while ").append(context);
      if (cause != null) {
         s.append(": ").append(exceptionDetails(cause));
      }
      return s.toString();
   }


   /**
    * Logs the message and returns the exception rather than throwing it, so callers write throw
    * fail(...).
    */
   private static RuntimeException fail(String context, Exception cause) {
      String msg = failureMessage(context, cause);
      logger.error(msg);
      return new RuntimeException(msg);
   }


   /**
    * Falls back to the exception class name when the message is null or empty, so the host always
    * gets some error text.
    */
   private String explainException(Exception x) {
      String e = x.getMessage();
      if (StringUtils.empty(e))
         e = x.getClass().getName();
      return e;
   }


   /**
    * Joins the class name, message, fault details from customDetails and the full stack trace into
    * one log string.
    */
   public static String exceptionDetails(Exception x) {
      StringBuilder s = new StringBuilder(2048);
      s.append(x.getClass().getName()).append(" - ").append(x.getMessage()).append(customDetails(x));
      StringWriter w = new StringWriter();
      x.printStackTrace(new PrintWriter(w));
      s.append(w.toString());
      return s.toString();
   }


   /**
    * Adds the property name for invalid property faults, and each SOAP fault field for SOAP
    * faults. Each accessor has its own try, so a field the fault's SOAP version does not support
    * is skipped alone. Other exception types give an empty string.
    */
   private static String customDetails(Exception x) {
      List<String> details = new LinkedList<String>();
      if (x instanceof InvalidPropertyFaultMsg) {
         InvalidPropertyFaultMsg ipfm = (InvalidPropertyFaultMsg) x;
         details.add(ipfm.getFaultInfo().getName());
      } else if (x instanceof SOAPFaultException) {
         SOAPFault fault = ((SOAPFaultException) x).getFault();
         try {
            details.add("str=" + fault.getFaultString());
         } catch (UnsupportedOperationException e) {
         }
         try {
            details.add("cod=" + fault.getFaultCode());
         } catch (UnsupportedOperationException e) {
         }
         try {
            details.add("act=" + fault.getFaultActor());
         } catch (UnsupportedOperationException e) {
         }
         try {
            details.add("nod=" + fault.getFaultNode());
         } catch (UnsupportedOperationException e) {
         }
         try {
            details.add("rol=" + fault.getFaultRole());
         } catch (UnsupportedOperationException e) {
         }
         try {
            details.add("rea=" + fault.getFaultReasonText(Locale.US));
         } catch (UnsupportedOperationException e) {
         } catch (SOAPException soapException) {
            details.add("xrea=[" + exceptionDetails(soapException) + "]");
         }
         try {
            if (fault.hasDetail()) {
               int i = 0;
               for (Iterator<?> it = fault.getDetail().getDetailEntries(); it.hasNext(); ) {
                  details.add("det[" + i++ + "]=" + it.next());
               }
            }
         } catch (UnsupportedOperationException e) {
         }
      }
      return StringUtils.join(details, "; ");
   }


   /**
    * Builds a HostSystem reference from the host's VIM name alone, so that name must be set before
    * any property read.
    */
   private static ManagedObjectReference toHostSystem(Host host) {
      ManagedObjectReference hostSystem = new ManagedObjectReference();
      hostSystem.setType(HOST_SYSTEM);
      hostSystem.setValue(host.getVimName());
      return hostSystem;
   }


   /**
    * Appends with a space only when the text is not already contained; for example, "A" plus "B"
    * gives "A B", while adding "A" again changes nothing.
    */
   private static void addWarning(Host host, String warning) {
      String w = host.getWarning();
      if (StringUtils.empty(w) || !w.contains(warning)) {
         host.setWarning(w == null ? warning : (w + " " + warning));
      }
   }


   /**
    * Same de-duplicating append as addWarning, applied to the host's error text.
    */
   private static void addError(Host host, String error) {
      String e = host.getError();
      if (StringUtils.empty(e) || !e.contains(error)) {
         host.setError(e == null ? error : (e + " " + error));
      }
   }

}
