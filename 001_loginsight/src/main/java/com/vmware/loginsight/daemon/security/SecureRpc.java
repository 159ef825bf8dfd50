/*
 * Holds the process-wide secure-RPC and authenticated-RPC flags taken from the SecurityConfig
 * section, and restarts the local node when either flag changes. configure copies both values at
 * startup. reconfigure compares the incoming values with the stored ones; on any difference it
 * stores the new values and sends a RestartCommand to this node's own daemon. The one shared
 * instance is reached through getInstance.
 */
package com.vmware.loginsight.daemon.security;

import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.daemon.DaemonClientStubManager;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RestartCommand;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class SecureRpc implements Configurable {
	private static final Logger logger = CustomLogger.getLogger(SecureRpc.class);
	/**
	 * Passed to getSelfDaemonStub as its timeout when the restart request is sent.
	 */
	private static final long RPC_TIMEOUT = 30_000; 
	
	/**
	 * Both flags stay true until configure or reconfigure copies the values from SecurityConfig.
	 */
	private boolean secureRpc = true;
	private boolean authenticatedRpc = true;
	
	private static final SecureRpc instance = new SecureRpc();
	
	public static SecureRpc getInstance(){
		return instance;
	}

	private final Set<Class<? extends IConfigSectionHandler>> configSections = 
			Collections.<Class<? extends IConfigSectionHandler>>singleton(SecurityConfig.class);
	
	@Override
	public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
		SecurityConfig config = ConfigurationHolder.getConfiguration(configs, SecurityConfig.class);
		this.secureRpc = config.getSecureRpc();
		this.authenticatedRpc = config.getAuthRpc();
	}

	/**
	 * Always returns false, including after a restart has been requested, and with checkOnly set
	 * it inspects nothing. A missing SecurityConfig section leaves the flags unchanged. The flags
	 * are stored before the restart request is sent. If that request fails, the TException is only
	 * logged, and a later reconfigure with the same values sends no second request.
	 */
	@SuppressWarnings("resource")
    @Override
	public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean checkOnly) throws ConfigurationException {
		if(checkOnly){
			return false;
		}
		if(null==ConfigurationHolder.getConfiguration(configs, SecurityConfig.class)){
			return false;
		}
		SecurityConfig config = ConfigurationHolder.getConfiguration(configs, SecurityConfig.class);
		
		if(config.getSecureRpc()!=this.secureRpc || config.getAuthRpc()!=this.authenticatedRpc){
			this.secureRpc = config.getSecureRpc();
			this.authenticatedRpc = config.getAuthRpc();
			try {
				logger.info("Secure RPC configuration changed. Node will be restarted");
				DaemonCommands.Iface client = DaemonClientStubManager.getInstance().getSelfDaemonStub(RPC_TIMEOUT);
				client.requestCommand(MakeCommand.makeCommand(new RestartCommand().setWaitForQueued(false)));
			} catch (TException e) {
				logger.error("Failed to obtain DaemonCommands client", e);
			}
		}
		return false;
	}

	@Override
	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
		return configSections;
	}

}
