/*
 * Gathers the daemon's launch settings for this host: the install path, projects root, command
 * socket address, connection limit, database wait time and the ordered set of service launch
 * commands. The first constructor derives the address, connection limit and services from the
 * configurations, and the second takes them as given. reconfigure swaps in new configurations and
 * rebuilds the service set in place, so anyone holding the services reference sees the new
 * commands.
 */
package com.vmware.loginsight.daemon.shared;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.Configurations;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.ServiceGroupConfig;
import com.vmware.loginsight.config.ServiceRuntimeConfig;
import com.vmware.loginsight.config.distributed.ServiceGroup;
import com.vmware.loginsight.services.StrataService;
import com.vmware.loginsight.services.StrataServices;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DaemonConfiguration {
	public final String piPath;
	/**
	 * Insertion-ordered, keeping the order in which groups and their members are read;
	 * reloadServices clears and refills this same set.
	 */
	public final Set<ServiceConfiguration> services;
	public final File projectsRoot;
	public final InetSocketAddress daemonCommandsAddress;
	public final int daemonMaxConnections;
	public final int maxWaitTimeForDatabaseSeconds;
	private Configurations allConfigs;
	
	public DaemonConfiguration(final File projectsRoot, final Configurations allConfigs, final int maxWaitTimeForDatabaseSeconds) throws ConfigurationException {
		piPath = FileManager.getUnsafeLocationInApplication(IInstallationNames.LI_PATH);
		this.projectsRoot = projectsRoot;
		this.allConfigs = allConfigs;
		services = new LinkedHashSet<>();
		// loadServices reads allConfigs, so that field must be assigned before this call.
		loadServices();
		final DistributedConfig dc = allConfigs.getConfiguration(DistributedConfig.class);
		daemonCommandsAddress = dc.getDaemonForCurrentHost().getSocket();
		final ServiceRuntimeConfig sc = allConfigs.getConfiguration(ServiceRuntimeConfig.class);
		daemonMaxConnections = sc.getMaxConnectionsForService(StrataServices.DAEMON);
		this.maxWaitTimeForDatabaseSeconds = maxWaitTimeForDatabaseSeconds;
	}

	/**
	 * The given services set is stored without copying, and a later reloadServices clears and
	 * refills that caller's set.
	 */
	public DaemonConfiguration(final File projectsRoot, final Configurations configurations, 
		final Set<ServiceConfiguration> services, final InetSocketAddress daemonCommandsAddress, 
		final int daemonMaxConnections, final int maxWaitTimeForDatabaseSeconds) throws MissingConfigurationException {
		
		this.projectsRoot = projectsRoot;
		piPath = FileManager.getUnsafeLocationInApplication(IInstallationNames.LI_PATH);
		this.allConfigs = configurations;
		this.services = services;
		this.daemonCommandsAddress = daemonCommandsAddress;
		this.daemonMaxConnections = daemonMaxConnections;
		this.maxWaitTimeForDatabaseSeconds = maxWaitTimeForDatabaseSeconds;
	}
	
	/**
	 * For each service group assigned to this host, looks up its members in ServiceGroupConfig and
	 * builds each launch command by splitting the trimmed full command on whitespace. Services
	 * with a blank command are skipped.
	 */
	protected void loadServices() throws ConfigurationException {
		final DistributedConfig dc = allConfigs.getConfiguration(DistributedConfig.class);
		final List<ServiceGroup> serviceGroups = dc.getServiceGroupsForCurrentHost();
		final ServiceGroupConfig sc = allConfigs.getConfiguration(ServiceGroupConfig.class);
		final ServiceRuntimeConfig rc = allConfigs.getConfiguration(ServiceRuntimeConfig.class);
		for(final ServiceGroup group: serviceGroups) {
			final List<StrataService> services = sc.getServiceGroups().get(group);
			for(final StrataService service: services) {
				final String fullCommandStr = rc.getFullCommandForService(service);
				// For example, "java -Xmx1g Main" becomes [java, -DLOGINSIGHT_HOME=<root>, -Xmx1g,
				// Main] below. A blank command trims and splits to a single empty string, which
				// the check below rejects.
				final ArrayList<String> serviceCommandArgs = new ArrayList<>(CollectionUtils.list(fullCommandStr.trim().split("\\s+")));
				// Make sure the current full command is not empty.
				if(!serviceCommandArgs.isEmpty() && !serviceCommandArgs.get(0).isEmpty()) {
					// Add -DLOGINSIGHT_HOME right after the executable to identify LI processes.
					String liHome = "-DLOGINSIGHT_HOME="+FileManager.unsafeInstallationRootLocation();
					serviceCommandArgs.add(1, liHome);					
					final ServiceConfiguration cfg = new ServiceConfiguration(service, serviceCommandArgs);
					// ServiceConfiguration does not override equals, so a service listed in two
					// groups yields two entries.
					this.services.add(cfg);
				}
			}
		}
	}
	
	public void reloadServices() throws ConfigurationException {
		// Clears first so no entries from the old configuration remain; if loading throws, the set
		// keeps whatever was added before the failure.
		services.clear();
		loadServices();
	}
	
	public void reconfigure(final Configurations configurations) throws ConfigurationException {
		allConfigs = configurations;
		reloadServices();
	}

	public Configurations getAllConfigs() {
		return allConfigs;
	}
}
