/*
 * Runs the vAPI server as an embedded service. start reads the VapiServiceConfig section and
 * builds a Server from properties naming a local provider, two interfaces and one protocol bound
 * to the configured port. It then reports success to the daemon over Thrift and runs the server on
 * its own thread. stop halts the server and waits briefly for that thread, and getServiceInstance
 * creates a single instance lazily.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.VapiServiceConfig;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;
import com.vmware.vapi.server.Server;

import java.util.Collection;
import java.util.Properties;

public class VapiService extends EmbeddedService {

	private Thread serverThread;
	private Server vapiServer;

	/**
	 * Created lazily by getServiceInstance under the class lock; the constructor is private.
	 */
	private static VapiService instance;

	private VapiService() {
		super(VapiService.class.getName());
		// Registers VapiServiceConfig as a section this service handles; start later reads the
		// port from it.
		configurationHolder.addSectionInterestedByItself(VapiServiceConfig.class);
	}

	@Override
	protected void start(ServiceRegistryClient registryClient) throws Exception {

		final VapiServiceConfig vapiConfig = configurationHolder.getConfiguration(VapiServiceConfig.class);

		// A JVM-wide property, set before the Server is constructed or run.
		System.setProperty("VCLI_METADATA_DIR", IInstallationNames.VCLI_METADATA_DIR);

		final Properties properties = new Properties();

		properties.setProperty("provider.type", "com.vmware.vapi.provider.local.LocalProvider");
		properties.setProperty("local.interfaces", "com.vmware.loginsight.api.StrataApiInterface,com.vmware.vapi.services.cli.CliInterface");
		properties.setProperty("protocols", "strata");
		properties.setProperty("protocol.strata.rpc", "vmware");
		properties.setProperty("protocol.strata.rpc.vmware.args", Integer.toString(vapiConfig.getPort()));

		vapiServer = new Server(properties);

		// If Server construction above throws, this point is never reached and the daemon gets no
		// start result.
		DaemonCommands.Iface daemonCommands = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "serviceStartResult");

		// Notify the daemon that the service has been started
		daemonCommands.serviceStartResult(ServiceName.VAPI_SERVICE.getInternalName(), true);

		// Runs the server on a thread named after this class, so start returns without waiting for
		// run to end; the daemon has already been told of success before this thread starts.
		serverThread = new Thread(VapiService.class.getSimpleName()) {
			@Override
			public void run() {
				vapiServer.run();
			}
		};

		serverThread.start();
	}

	@Override
	public void stop(ServiceRegistryClient registryClient) {
		if (vapiServer != null) {
			vapiServer.stop();
		}

		// Waits at most one second; if the thread is still alive then, or the join is interrupted,
		// stop returns anyway.
		long waitMillis = 1000;
		if (serverThread != null) {
			try {
				serverThread.join(waitMillis);
			} catch (InterruptedException e) {
				// do nothing just continue
			}
		}
	}

	@Override
	protected void configureItself() throws ConfigurationException {
	}

	@Override
	protected boolean reconfigureItself(Collection<IConfigSectionHandler> newConfig, boolean referenceOnly) throws ConfigurationException {
		 // Returns true whenever the new configuration holds a VapiServiceConfig section, whatever
		 // referenceOnly is; otherwise configureItself, which does nothing, runs only for a
		 // non-reference call.
		 if(ConfigurationHolder.getConfiguration(newConfig, VapiServiceConfig.class) != null){
			 return true;
		 } else if (referenceOnly){
			 return false;
		 } else {
			 configureItself();
			 return false;
		 }
	}

	public static synchronized EmbeddedService getServiceInstance() {
		if (instance == null) {
			instance = new VapiService();
		}
		return instance;
	}
}
