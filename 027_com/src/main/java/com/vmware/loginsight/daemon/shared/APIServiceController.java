/*
 * Runs the embedded Play REST API server inside the daemon as a singleton service. start reads the
 * agent, distributed, importer and API server sections and sets the system properties Play and
 * Netty read: ports, bind address, keystore and event loop threads. It then builds a Guice Play
 * application routed through ApiRouter, creates a Netty server, pushes the agent class map and
 * default agent config to AgentManager, registers the server in the service registry and pings it
 * over HTTP. stop undoes the registration, and an SSL certificate change runs stop then start once
 * the server has started. A single-thread scheduler, restarted on each configure, reconfigure and
 * start, periodically deletes old files from java.io.tmpdir.
 */
package com.vmware.loginsight.daemon.shared;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.AgentManager;
import com.google.inject.AbstractModule;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.SystemUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.commons.ssl.ISslCertificateChangedListener;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.CollectionAgentsConfig;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceInstanceType;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

import play.Mode;
import play.api.Application;
import play.core.server.NettyServerProvider;
import play.core.server.Server;
import play.core.server.ServerConfig;
import play.inject.guice.GuiceApplicationBuilder;

import scala.Option;

import controllers.ApiRouter;

public class APIServiceController extends EmbeddedService {
	private static final Logger logger = CustomLogger.getLogger(APIServiceController.class);
	/**
	 * Netty event loop count is eight per processor, so a 4-core host gets 32 threads; it is
	 * passed through play.server.netty.eventLoopThreads.
	 */
	private static final int NUM_NETTY_IO_THREADS = Runtime.getRuntime().availableProcessors() * 8;
	/**
	 * Set only at the end of a successful start and cleared at the end of stop; restartServer
	 * checks it so certificate changes before the first start do nothing.
	 */
	private AtomicBoolean serversStarted = new AtomicBoolean(false);
	private int serverPort = 9000; // default http port
	private int serverSecurePort = 9543; // default https port
	private String apiToken;
	/**
	 * Registry from the latest start, kept so restartServer can run stop and start again with it.
	 */
	private ServiceRegistryClient registry;
	private Server server; // internal play framework server
	private ApiServerConfig serverConfig;
	
	
	
	/**
	 * Null until startTmpCleanupDaemon first runs with cleanup enabled; each restartScheduler
	 * shuts the old executor down before a new one may replace it.
	 */
	private ScheduledExecutorService scheduler = null;
	private static String TMP_CLEANUP_DAEMON_NAME = "/";
	/**
	 * Copied from ApiServerConfig on every configure, reconfigure and start. cleanupInterval is
	 * the delay in seconds between runs, and cleanupExpire is a file age in seconds that
	 * runCleanupTmp turns into milliseconds.
	 */
	private boolean cleanupEnabled;
	private int cleanupExpire;
	private int cleanupInterval;

	/**
	 * Created lazily by getServiceInstance.
	 */
	private static APIServiceController instance;
	
	/**
	 * Registers the four config sections this service reads, installs the shared APIConfigManager
	 * and subscribes to certificate changes.
	 */
	protected APIServiceController() {
		super(APIServiceController.class.getName());
		configurationHolder.addSectionInterestedByItself(CollectionAgentsConfig.class)
			.addSectionInterestedByItself(DistributedConfig.class)
			.addSectionInterestedByItself(LogImporterConfig.class)
			.addSectionInterestedByItself(ApiServerConfig.class);
		// The API providers read their settings through APIConfigManager.getInstance().
		APIConfigManager apiConfigManager = new APIConfigManager();
		configurationHolder.register(apiConfigManager);
		APIConfigManager.setInstance(apiConfigManager);
		// The listener calls restartServer, which runs stop and then start, so the keystore
		// properties are set again; before the first start it only logs.
		SslCertificateManager.getInstance().registerListener(new ISslCertificateChangedListener() {

			@Override
			public void onSslCertificateChanged() throws Exception {
				logger.info("onSslCertificateChanged() - restarting the API server");
				restartServer();
			}
		});
	}

	@Override
	protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {
		// Read before the holder is updated, so the incoming agents section can be compared with
		// the one that was in force.
		CollectionAgentsConfig cac = configurationHolder.getConfiguration(CollectionAgentsConfig.class);
		logger.info("Reconfiguring APIServiceController");
		boolean result = configurationHolder.reconfigure(current, dryRun);
		// A dry run only reports the holder's answer; the cached config, cleanup settings and
		// scheduler are left untouched.
		if (dryRun) {
			return result;
		}

		ApiServerConfig asc = configurationHolder.getConfiguration(ApiServerConfig.class);
		// When present, the cached server config and cleanup settings are refreshed and the
		// scheduler is restarted, even if the values are unchanged.
		if (asc != null) {
			// Update our cached server config
			setServerConfig(asc);
			cleanupEnabled = asc.getCleanupTmpEnabled();
			cleanupExpire = asc.getCleanupTmpExpire();
			cleanupInterval = asc.getCleanupTmpInterval();
			restartScheduler();
		}
		
		CollectionAgentsConfig incoming = ConfigurationHolder.getConfiguration(current, CollectionAgentsConfig.class);
		// Agent settings are pushed to AgentManager only when the incoming section differs from
		// the previous one. Otherwise the method returns false, even if the holder reported a
		// change or the API server section was applied above.
		if(incoming != null && !incoming.equals(cac)) {
			try {
				AgentManager.INSTANCE.setConfiguration(incoming.getClassMap());
			} catch (ParseError e) {
				throw new ConfigurationException(e);
			}
			setAgentDefaultConfig(incoming.getAgentConfigText());
		} else {
			return false;
		}
		
		return result;
	}

	@Override
	protected synchronized void start(ServiceRegistryClient registry) throws Exception {
		this.registry = registry;
		// The providers reach this node's Thrift services through these client pools.
		ThriftStubsRegistry.initDaemon();
		ThriftStubsRegistry.initThriftServices();
		CollectionAgentsConfig agentCfg = configurationHolder.getConfiguration(CollectionAgentsConfig.class);
		DistributedConfig distribCfg = configurationHolder.getConfiguration(DistributedConfig.class);
		LogImporterConfig importerConfig = configurationHolder.getConfiguration(LogImporterConfig.class);
		ApiServerConfig asc = configurationHolder.getConfiguration(ApiServerConfig.class);
		setServerConfig(asc);

		// Requires this host's entry in the distributed config: its token becomes the API token,
		// and its host resolves the bind address and the ping target.
		DaemonInfo daemonInfo = distribCfg.getDaemonForCurrentHost();
		setAPIToken(daemonInfo.getToken());

		if (!SystemUtils.IS_WINDOWS) {
			// Points Play's pid file at /dev/null so no pid file is written on non-Windows hosts.
			System.setProperty("pidfile.path", "/dev/null");
		}

		serverPort = asc.getServerPort();
		serverSecurePort = asc.getServerSecurePort();
		// The ports go into system properties as well, and System.getProperties is passed whole
		// into ServerConfig below.
		System.setProperty("http.port", Integer.toString(serverPort));
		System.setProperty("https.port", Integer.toString(serverSecurePort));

		// Binds all interfaces by default. Otherwise the configured bind address is resolved
		// through daemonInfo and set for both http and https.
		String bindAddress = "0.0.0.0";
		if (!asc.shouldBindAllInterfaces()) {
			bindAddress = daemonInfo.getHost(asc.getBindAddress());
			System.setProperty("http.address", bindAddress);
			System.setProperty("https.address", bindAddress);
		}

		// The keystore path is resolved under "application"; in FIPS mode the keystore algorithm
		// and type are also set.
		System.setProperty("https.keyStore", FileUtils.join("application", FIPS.getInstance().getTomcatKeyStorePath()));
		if (FIPS.getInstance().isFIPSModeEnabled()) {
			System.setProperty("https.keyStoreAlgorithm", "X.509");
			System.setProperty("https.keyStoreType", FIPS.getInstance().getKeyStoreType());
		}

		// HTTPS uses the same keystore password the log importer holds for its syslog SSL
		// keystore.
		System.setProperty("https.keyStorePassword", importerConfig.getSyslogSslKeystorePassword());
		System.setProperty("http.netty.option.child.keepAlive", Boolean.toString(true));
		System.setProperty("play.server.netty.eventLoopThreads", Integer.toString(NUM_NETTY_IO_THREADS));
		
		// the application root is taken from the user.dir system property
		File root = new File(System.getProperty("user.dir"));
		Mode mode = Mode.PROD;

		// Builds the Play app in production mode from the working directory with this class's
		// class loader, and overrides the router binding so requests go through ApiRouter.
		GuiceApplicationBuilder playAppBuilder = new GuiceApplicationBuilder().in(root).in(mode)
				.in(APIServiceController.class.getClassLoader())
				.overrides(new AbstractModule() {
					@Override
					protected void configure() {
						bind(play.api.routing.Router.class).toProvider(ApiRouter.class);
					}
				});
		Application app = playAppBuilder.build().asScala();
		// Carries both ports, the bind address and every system property set above into the Netty
		// server.
		ServerConfig playServerConfig = new ServerConfig(root, Option.apply(serverPort),
				Option.apply(serverSecurePort), bindAddress, app.mode(), System.getProperties(),
				app.configuration());
		server = new NettyServerProvider().createServer(playServerConfig, app);

		// A parse error in the agent class map turns into a ConfigurationException and ends start
		// at this point.
		try {
			AgentManager.INSTANCE.setConfiguration(agentCfg.getClassMap());
		} catch (ParseError ex) {
			throw new ConfigurationException(ex);
		}
		
		setAgentDefaultConfig(agentCfg.getAgentConfigText());
		// Registers the server's main address as a REST instance of the API service; stop
		// deregisters an identical request.
		registry.registerInstance(RegistryUtils.serviceRegisterRequest(registry, server.mainAddress(),
				ServiceName.API_SERVICE.getInternalName(), ServiceInstanceType.REST));
		// Checks over plain HTTP on serverPort that the server answers. A failure throws, so start
		// ends before the cleanup scheduler runs and before serversStarted is set.
		doPing(daemonInfo.getHost(asc.getBindAddress()));

		cleanupEnabled = asc.getCleanupTmpEnabled();
		cleanupExpire = asc.getCleanupTmpExpire();
		cleanupInterval = asc.getCleanupTmpInterval();
		restartScheduler();
		
		serversStarted.set(true);
	}

	/**
	 * Sends one HTTP request and returns the response lines, each followed by the platform line
	 * separator. A 503 returns a fixed message instead of throwing, and any other non-200 code
	 * throws IOException. The body is encoded with the platform default charset, and the
	 * connection is disconnected in finally on every path.
	 */
	private String doHttpReq(String method, URL url, String contentType, String body)
			throws IOException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method);
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}

			connection.setUseCaches(false);
			connection.setDoOutput(true);

			// Send request body
			if (body != null) {
				DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
				byte[] bodyBytes = body.getBytes();
				writer.write(bodyBytes);
				writer.flush();
				writer.close();
			}

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
				return "API Service is unavailable until LI instance is bootstrapped";
			} else if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP response code=" + String.valueOf(responseCode) + ")");
			}
			InputStream responseStream = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
			String line;
			StringBuffer response = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				response.append(line);
				response.append(System.lineSeparator());
			}
			reader.close();
			return response.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Wraps the text as a JSON object with a single "config" field before handing it to
	 * AgentManager.
	 */
	protected void setAgentDefaultConfig(String agentConfigText) {
		logger.debug("APIServiceController: setting config, config text follows:\n"+agentConfigText);
		ObjectNode requestJson = JsonUtils.newObject();
		requestJson.put("config", agentConfigText);
		AgentManager.INSTANCE.setDefaultConfig(requestJson);
	}

	/**
	 * Prefixes any IOException with the failure message. A 503 counts as reached, because
	 * doHttpReq returns a string for it.
	 */
	protected void doPing(String host) throws IOException {
		try {
			doHttpReq("GET", new URL("http", host, serverPort, "/api/v1/internal/ping"), null, null);
		} catch (IOException ex) {
			throw new IOException("Failed to reach API controller, " + ex.getMessage(), ex);
		}
	}
	

	@Override
	protected synchronized void stop(ServiceRegistryClient registry) throws Exception {
		// Stops the cleanup scheduler first, then the server, then deregisters using the server's
		// main address.
		stopScheduler();
		server.stop();
		registry.deregisterInstance(RegistryUtils.serviceRegisterRequest(registry, server.mainAddress(),
				ServiceName.API_SERVICE.getInternalName(), ServiceInstanceType.REST));
		serversStarted.set(false);
	}

	@Override
	protected void configureItself() throws ConfigurationException {
		logger.debug("Configuring APIServiceController");
		// Copies the cleanup settings from ApiServerConfig and starts or restarts the scheduler
		// with them.
		ApiServerConfig asc = configurationHolder.getConfiguration(ApiServerConfig.class);
		cleanupEnabled = asc.getCleanupTmpEnabled();
		cleanupExpire = asc.getCleanupTmpExpire();
		cleanupInterval = asc.getCleanupTmpInterval();
		restartScheduler();
	}

	/**
	 * Synchronized on the class, so concurrent first callers all get the same instance.
	 */
	synchronized public static APIServiceController getServiceInstance() {
		if(instance == null) {
			instance = new APIServiceController();
		}
		return instance;
	}

	synchronized private void setAPIToken(String token) {
		this.apiToken = token;
	}

	synchronized public String getAPIToken() {
		return apiToken;
	}

	/**
	 * Returns the section cached by start or reconfigure; it is null before either has run.
	 */
	public ApiServerConfig getServerConfig() {
		return serverConfig;
	}
	
	synchronized public void setServerConfig(ApiServerConfig c) {
		serverConfig = c;
	}

	/**
	 * Requests upgrades/ followed by the running build's numeric version from
	 * Version.getDefaultInstance, with the cluster view capability; any failure from jsonRequest
	 * propagates.
	 */
	synchronized public void verifyUpgrade(String version) throws Exception {
		logger.info("Verifying post-upgrade API request for version "+version);
		ApiClient client = new ApiClient(getServerConfig(), 
				Capability.fromPermission("CLUSTER",  Capability.Access.VIEW));
		client.jsonRequest("GET", "upgrades/"+Version.getDefaultInstance().numericVersion());
	}

	/**
	 * Holds the instance lock through stop and start; both are synchronized on the same object,
	 * and Java locks are re-entrant, so the calls proceed.
	 */
	synchronized private void restartServer() throws Exception {
		if(!serversStarted.get()) {
			logger.info("No need to restart the API server since they have not been created yet");
			return;
		}
		stop(registry);
		start(registry);
	}
	
	/**
	 * The first run comes 10 seconds after scheduling, and each later run comes cleanupInterval
	 * seconds after the previous one ends; for example, 3600 gives runs at 10 s and then an hour
	 * after each finish.
	 */
	private void startTmpCleanupDaemon() {
		if (cleanupEnabled) {
			logger.info(String.format("Starting cleanup daemon with at %s second interval with expire %s",
					cleanupInterval, cleanupExpire));
			scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(TMP_CLEANUP_DAEMON_NAME));
			scheduler.scheduleWithFixedDelay(new TmpCleanupRunnable(this),
					10, cleanupInterval, TimeUnit.SECONDS);
		} else {
			logger.info("Not starting cleanup daemon as it is disabled");
		}
	}

	/**
	 * Always shuts down any existing executor before deciding whether to start a new one, so
	 * turning cleanup off stops further runs.
	 */
	private void restartScheduler() {
		stopScheduler();
		logger.info("Starting " + TMP_CLEANUP_DAEMON_NAME);
		startTmpCleanupDaemon();
	}

	private void stopScheduler() {
		if (scheduler != null) {
			logger.info("Stopping " + TMP_CLEANUP_DAEMON_NAME);
			// shutdownNow also interrupts a cleanup that is running at that moment.
			scheduler.shutdownNow();
		}
	}
	
	/**
	 * Deletes files older than cleanupExpire seconds from the JVM temp directory; for example,
	 * 86400 becomes 86,400,000 ms, and the 1000L keeps that product in long arithmetic.
	 */
	private void runCleanupTmp() {
		String property = "java.io.tmpdir";
		String tempDir = System.getProperty(property);
		final File tmp = new File(tempDir);
		logger.info(String.format("Running TmpCleanupRunnable in dir [ %s ] with expiration [ %s ]", tmp, cleanupExpire));
		FileUtils.deleteOldFiles(tmp, (cleanupExpire * 1000L));
	}

	/**
	 * Holds the controller so the scheduled task can call its private runCleanupTmp.
	 */
	private static class TmpCleanupRunnable implements Runnable{
		private APIServiceController controller;
		public TmpCleanupRunnable(final APIServiceController controller) {
			this.controller = controller;
		}
		@Override
		public void run() {
			controller.runCleanupTmp();
		}
	}
}
