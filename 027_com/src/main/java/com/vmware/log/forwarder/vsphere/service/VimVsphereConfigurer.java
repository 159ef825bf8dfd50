/*
 * Reads host systems through a vCenter session and adds, keeps or removes one syslog forwarding
 * target in each host's remote syslog advanced option. getHosts and selectHosts find host systems
 * with a container-view property query (getObjects), while getProperty walks from a host to its
 * config manager, its advanced option manager and its syslog setting. doConfigureHosts builds the
 * wanted Target from the request, then runs configureHost for each usable host on a thread pool,
 * and each task writes results only into its own Host object. configureHost rewrites the
 * comma-joined target list, then opens the firewall and reloads syslog on hosts of major version 5
 * or later. Errors are reported as Output messages or as per-host errors and warnings on the Host
 * objects.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.vmware.log.forwarder.utils.Utils;
import com.vmware.log.forwarder.vsphere.client.Properties;
import com.vmware.log.forwarder.vsphere.client.SOAPClient;
import com.vmware.log.forwarder.vsphere.client.VCSession;
import com.vmware.log.forwarder.vsphere.client.VcenterContainerViewProvider;
import com.vmware.log.forwarder.vsphere.client.VimObject;
import com.vmware.log.forwarder.vsphere.dto.ConfigureVsphereHostsReq;
import com.vmware.log.forwarder.vsphere.dto.ConfigureVsphereHostsResp;
import com.vmware.log.forwarder.vsphere.dto.Host;
import com.vmware.log.forwarder.vsphere.dto.Target;
import com.vmware.log.forwarder.vsphere.dto.ViewDescriptor;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.enums.SyslogProtocol;
import com.vmware.log.forwarder.vsphere.exception.MalformedTargetException;
import com.vmware.log.forwarder.vsphere.utils.ExceptionUtils;
import com.vmware.log.forwarder.vsphere.utils.NetUtils;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.WebServiceException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VimVsphereConfigurer {

    /**
     * MethodHandles.lookup().lookupClass() resolves to this class, so log lines carry its name.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Callback that runs one unit of remote work against the session passed to withConnection or
	 * withSafeConnection.
	 */
	public interface Consumer<T> {

		public T consume(VCSession connection) throws Exception;

	}

	/**
	 * Turns any exception from the consumer into a failed Output with a readable message, so
	 * callers check isSuccess() instead of catching. Transport failures map to a connection
	 * message, login faults to a credentials message, and anything else to a message built from
	 * the context text.
	 */
	protected <T> Output<T> withSafeConnection(String context,
			Consumer<T> consumer,VCSession vcSession) {
		Exception exc;
		String error;
		try {
			return new Output<T>(withConnection(consumer,vcSession));
		} catch (WebServiceException x) {
			error = "Cannot connect to vCenter Server";
			exc = x;
		} catch (InvalidLoginFaultMsg x) {
			error = "Invalid username or password";
			exc = x;
		} catch (Exception x) {
			error = ExceptionUtils.failureMessage(context, x);
			exc = x;
		}

		// The error is logged once here with its context, for example "While getting hosts: Cannot
		// connect to vCenter Server - ...".
		logger.error("While " + context + ": " + error + " - " + exc);
		return new Output<T>(error, exc);
	}

	/**
	 * Runs the consumer on the given session, logs any exception with its stack trace and rethrows
	 * it unchanged for withSafeConnection to classify.
	 */
	public static <T> T withConnection(Consumer<T> consumer,VCSession vcSession) throws Exception {
		try {
			return consumer.consume(vcSession);
		} catch (Exception x) {
            logger.error("Exception while consuming connection: " + x.getMessage(), x);
			throw x;
		}
	}

	/**
	 * Builds one Host per host system, fills it from the fetched properties, then validates it and
	 * checks whether targetHost is already among its syslog targets. Failures for one host are
	 * recorded on that Host so the loop goes on to the rest.
	 */
	public Output<List<Host>> getHosts(final VCSession vcSession,final
			String targetHost, final boolean suppressValidationErrors) {
		return withSafeConnection("getting hosts", new Consumer<List<Host>>() {

			@Override
			public List<Host> consume(VCSession client) {
				List<Host> hosts = new LinkedList<Host>();

				for (VimObject hostSystem : getHostSystems(vcSession)) {
					Host host = null;
					try {
						host = new Host();
						// The host is added to the list before it is populated, so a host whose
						// setup throws still appears in the result with its error attached.
						hosts.add(host);

						HostProperties.setHostProperties(host,
								hostSystem.getProperties());
						host.vimName = hostSystem.getName();
						populateVersions(host);
						// Validation runs before populateConfigured because populateConfigured
						// skips hosts not marked supported.
						HostValidators.validateHost(host, suppressValidationErrors);
						populateConfigured(host, targetHost, vcSession);
					} catch (Exception x) {
						logger.warn("Exception while getting host " + hostSystem.getName() + ": " + ExceptionUtils.exceptionDetails(x));
						// A caught error is attached when the host is connected, or when
						// validation errors are not suppressed; with suppression on, disconnected
						// hosts get no extra error.
						if (host != null) {
							if (host.connected || !suppressValidationErrors)
								HostValidators.addError(host, ExceptionUtils.explainException(x));
						}
					}
				}

				return hosts;
			}

		},vcSession);
	}

	/**
	 * Fetches every HostSystem under the root folder with the property paths HostProperties needs.
	 * Unlike most methods here it throws on failure, because its callers need a list.
	 */
	private List<VimObject> getHostSystems(VCSession vcSession) {
		Output<List<VimObject>> output = withSafeConnection("getting host systems",
				new Consumer<List<VimObject>>() {

					@Override
					public List<VimObject> consume(VCSession client) throws Exception {
						return getObjects(client.getServiceContent().getRootFolder(),
								HOST_SYSTEM, HostProperties.hostProps.keySet(),vcSession);
					}

				},vcSession);

		if (output.isSuccess())
			return output.getOutput();

		throw ExceptionUtils.fail(output.getError(), output.getException(), logger);
	}

	/**
	 * Parses the major version from the first dot-separated part, for example "6.7.0" gives 6 with
	 * pre5 and pre4 false, and "4.1.0" gives 4 with pre5 true and pre4 false. A non-numeric part
	 * throws NumberFormatException, which getHosts records on the host.
	 */
	protected void populateVersions(Host host) {
		if (host.version != null) {
			String[] splittedVersion = host.version.split("\\.");
			if (splittedVersion.length > 0) {
				short majorVersion = Short.valueOf(splittedVersion[0]);
				host.majorVersion = majorVersion;
				host.pre5 = majorVersion < 5;
				host.pre4 = majorVersion < 4;
			}
		}
	}

	/**
	 * Marks the host configured only when its current syslog option already names targetHost, and
	 * copies that entry's protocol.
	 */
	private void populateConfigured(Host host, String targetHost,VCSession vcSession) {
		if (!host.supported)
			return;

		Target target = getCurrentTarget(host, targetHost, vcSession);
		host.configured = target != null;
		if (target != null)
			host.protocol = target.toProtocol();
	}

	/**
	 * Throws rather than returning null, so a caller can read the advanced option manager right
	 * away; a null configManager property is taken as a disconnected host.
	 */
	private HostConfigManager getConfigManager(Host host,VCSession vcSession) {
		HostConfigManager configMgr = null;
		try{
		 configMgr = (HostConfigManager) getProperty(toHostSystem(host),
						"configManager",vcSession);
		} catch (Exception x) {
				throw ExceptionUtils.fail("getting config manager", x, logger);
		}
		if (configMgr == null)
			throw new RuntimeException("Can't configure host because it is disconnected.");

		return configMgr;
	}

	/**
	 * Builds a HostSystem reference from the host's managed-object name alone; vimName must
	 * already be set, by getHosts or selectHosts.
	 */
	private static ManagedObjectReference toHostSystem(Host host) {
		ManagedObjectReference hostSystem = new ManagedObjectReference();
		hostSystem.setType(HOST_SYSTEM);
		hostSystem.setValue(host.vimName);
		return hostSystem;
	}

	/**
	 * Reads the syslog setting at the path for the host's version; pre5 hosts use the older option
	 * key.
	 */
	private OptionValue getSyslogOption(Host host,
			ManagedObjectReference advancedOptionMgr,VCSession vcSession) {
		String path = host.pre5 ? SYSLOG_PATH_PRE5
				: SYSLOG_PATH_5;
		OptionValue option = null;
		try {
				option = (OptionValue) getProperty(advancedOptionMgr, path,vcSession);
		} catch (Exception x) {
			throw ExceptionUtils.fail("getting syslog option", x, logger);
		}
		// A missing option is replaced by a new one with an empty value, so the caller sees no
		// targets and can later write the option with updateOptions.
		if (option == null) {
			logger.info("Creating new syslog host option for " + host.host
							+ " (" + host.os + " " + host.version + ")");
			option = new OptionValue();
			option.setKey(path);
			option.setValue("");
		}

		return option;
	}

	/**
	 * Returns the first existing target whose host matches targetHost by case-insensitive name or
	 * by equal IP, or null when the option is empty, cannot be parsed or has no match.
	 */
	protected Target getCurrentTarget(Host host, String targetHost,VCSession vcSession) {
		ManagedObjectReference advancedOptionMgr = getConfigManager(host,vcSession)
				.getAdvancedOption();
		if (advancedOptionMgr == null) {
			logger.warn("Advanced option manager is null for host " + Utils.toJson(host));
			return null;
		}
		// String.valueOf turns the option value into text before it is split by Target.parse.
		String targets = String.valueOf(getSyslogOption(host, advancedOptionMgr,vcSession).getValue());
		if (StringUtils.isNotEmpty(targets)) {
			List<Target> tList;
			try {
				tList = Target.parse(targets);
			} catch (MalformedTargetException e) {
				logger.error(ExceptionUtils.failureMessage("Trying to parse current target",e));
				return null;
			}
			for (Target target : tList)
				if (targetHost.equalsIgnoreCase(target.getHost())
						|| NetUtils.equalIPs(targetHost, target.getHost()))
					return target;
		}
		return null;
	}

	/**
	 * Either hosts or error is set on the response, never both.
	 */
	public ConfigureVsphereHostsResp configureHosts(ConfigureVsphereHostsReq request, VCSession vcSession) {
		Output<List<Host>> output = doConfigureHosts(request,vcSession);
		ConfigureVsphereHostsResp response = new ConfigureVsphereHostsResp();
		if (output.isSuccess())
			response.hosts = output.getOutput();
		else
			response.error = output.getError();
		return response;
	}

	/**
	 * Selects hosts, builds the wanted target from the request, then configures the eligible hosts
	 * in parallel, each task updating only its own Host.
	 */
	public Output<List<Host>> doConfigureHosts(ConfigureVsphereHostsReq request,VCSession vcSession) {

		// select hosts
		Output<List<Host>> output = selectHosts(request,vcSession);
		if (!output.isSuccess())
			return output;
		List<Host> hosts = output.getOutput();

		// configure hosts in parallel
		Target ourTarget;
		// A request that cannot form a valid Target fails the whole call before any host is
		// touched.
		try {
			ourTarget = new Target(request);
		} catch (Exception x) {
			logger.error("Exception while fetching target", x);
			return new Output<List<Host>>("Exception while configuring hosts: "
					+ ExceptionUtils.explainException(x), x);
		}

		List<Callable<Void>> configurers = new ArrayList<Callable<Void>>(
				hosts.size());

		// Only supported, connected hosts with no recorded error get a task; the rest keep their
		// current state.
		for (Host host : hosts) {
			if (!host.supported)
				continue;
			if (!host.connected) {
				if (request.configure || host.configured) {
					// Earlier error text is cleared first, so the disconnected message stands
					// alone; it is added only when the request configures or the host is currently
					// configured.
					host.error = "";
					HostValidators.addError(host, "Host is disconnected.");
				}
				logger.warn("Ignoring disconnected host " + Utils.toJson(host));
				continue;
			} else if (StringUtils.isNotEmpty(host.error)) {
				logger.warn("Ignoring host with errors " + Utils.toJson(host));
				continue;
			}

			// Each task catches its own failures through withSafeConnection, so one failing host
			// does not stop the others. host.configured changes only on success; a failed task
			// leaves the earlier value.
			configurers.add(() -> {
				final String context = "configuring " + host.host + " ("
						+ host.os + " " + host.version + ")";
				Output<Boolean> op = withSafeConnection(context,
						new Consumer<Boolean>() {

							@Override
							public Boolean consume(VCSession client) throws Exception {
								return configureHost(host, ourTarget, request, vcSession);
							}

						},vcSession);
				if (op.isSuccess())
					host.configured = op.getOutput();
				return null;
			});
		}

		// The pool size equals the processor count, for example 8 threads for 8 processors, and
		// extra tasks wait for a free thread.
		int nthreads = Runtime.getRuntime().availableProcessors();
		ExecutorService threadPool = Executors.newFixedThreadPool(nthreads);

		try {
			// invokeAll blocks until every task ends or the timeout passes, and tasks still
			// running then are cancelled, leaving those hosts' configured flag as it was.
			threadPool.invokeAll(configurers, CONFIGURE_TIMEOUT_SECONDS,
					TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return new Output<List<Host>>(
					"Interrupted while configuring hosts", e);
		} catch (Exception e) {
			return new Output<List<Host>>("Exception while configuring hosts",
					e);
		} finally {
			// shutdownNow in finally stops the pool threads whether the wait finished, timed out
			// or was interrupted.
			threadPool.shutdownNow();
		}

		// The result is the same host list, changed in place by the tasks.
		return new Output<List<Host>>(hosts);
	}

	/**
	 * 30 minutes, that is 1800 seconds, for all configure tasks together.
	 */
	private static final long CONFIGURE_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(30);

	/**
	 * Returns the hosts to work on and makes sure each has a vimName, which configureHost needs to
	 * build its HostSystem reference.
	 */
	private Output<List<Host>> selectHosts(ConfigureVsphereHostsReq request,
			VCSession vcSession) {
		List<Host> hosts;
		// When all hosts are requested they are fetched fresh, with validation errors suppressed
		// when the request unconfigures.
		if (request.allHosts) {
			Output<List<Host>> output = getHosts(vcSession, request.syslogTarget.address,!request.configure);
			if (!output.isSuccess())
				return output;
			hosts = output.getOutput();
		} else
			hosts = request.hosts != null? request.hosts : new ArrayList<Host>(0);

		// done stays true only when every host already has a vimName; an empty list skips the
		// lookup.
		boolean done = true;
		Map<String, Host> hostsFast = new HashMap<String, Host>();
		for (Host host : hosts) {
			hostsFast.put(host.host, host);
			done &= host.vimName != null;
		}

		// Host systems are matched by their "name" property to the request's host field, and the
		// managed-object name is stored as vimName. With duplicate host fields the last one in the
		// list wins the map slot.
		if (!done)
			for (VimObject hostSystem : getHostSystems(vcSession)) {
				String name = hostSystem.getName();
				Host host = hostsFast.get(String.valueOf(hostSystem.getProperties().get("name")));
				if (host == null) {
					logger.warn("Ignoring unexpected host " + name);
					continue;
				}
				host.vimName = name;
			}
		return new Output<List<Host>>(hosts);
	}

	/**
	 * Works out the new syslog target list from the current one and the request, writes it when it
	 * changed, and returns whether the host now forwards to our target. Early skip paths return
	 * the previous configured flag unchanged.
	 */
	protected Boolean configureHost(Host host, Target ourTarget,
			ConfigureVsphereHostsReq request,VCSession vcSession) throws MalformedTargetException {
		HostConfigManager configMgr = getConfigManager(host,vcSession);
		ManagedObjectReference advancedOptionMgr = configMgr.getAdvancedOption();
		if (advancedOptionMgr == null) {
			host.error = "";
			HostValidators.addError(host, "Host is disconnected.");
			logger.warn("Ignoring disconnected host " + Utils.toJson(host));
			return false;
		}

		OptionValue option = getSyslogOption(host, advancedOptionMgr, vcSession);

		String sTargets = String.valueOf(option.getValue());
		// Target.parse throws MalformedTargetException on bad text; withSafeConnection catches it,
		// so host.configured stays unchanged.
		List<Target> targets = StringUtils.isEmpty(sTargets) ? new LinkedList<Target>()
				: Target.parse(sTargets);

		List<Target> conflicts = new LinkedList<Target>();

		boolean unconfig = !request.configure;
		boolean found = false;
		boolean pre5 = host.pre5;
        // Hosts before version 5 hold only one syslog target, so any non-identical entry there
        // must be replaced.
        boolean singleTarget = pre5;
		for (Target target : targets) {
			boolean ourTargetConfigured = ourTarget.getHost().equalsIgnoreCase(
					target.getHost())
					|| NetUtils.equalIPs(ourTarget.getHost(), target.getHost());
			// identical means our host, the same port and, unless ignoreProtoConflict is set, the
			// same protocol.
			boolean identical = ourTargetConfigured
					&& (request.ignoreProtoConflict || ourTarget.getProtocol() == target
							.getProtocol())
					&& ourTarget.getPort() == target.getPort();
			// An entry conflicts when it points at our host and we unconfigure or it differs, or
			// when the host allows one target and the entry is not identical. Example: configuring
			// our host on port 514 over a current list of our host on 1514 plus another host, a
			// 5.x host drops only the first entry and a pre5 host drops both.
			if ((ourTargetConfigured && (unconfig || !identical))
					|| (singleTarget && !identical)) {
				conflicts.add(target);
			}

			// found records that an identical entry already exists, so ours is not added twice.
			found |= identical;
		}

        // With overwrite off, a single-target host that points elsewhere is skipped, not
        // rewritten.
        boolean dontWipe = !request.overwrite;

		boolean configured = host.configured;

		// Pre5 hosts are configured only over UDP; unconfiguring is allowed with any protocol.
		boolean onlyUDP = pre5;
		if (onlyUDP && ourTarget.getProtocol() != SyslogProtocol.UDP
				&& !unconfig) {
			String msg = "Skipping configuring host for protocol " + ourTarget.getProtocol().toString();
			if (configured)
				msg += " Note that the host sends logs to product, but with "
						+ host.protocol.toString();
			HostValidators.addError(host, msg);
			logger.info(host.host + ": " + msg);
			return configured;
		}

		// Applies only when configuring a host that is not already ours and whose single slot is
		// taken.
		if (singleTarget && dontWipe && !unconfig && !configured) {
			if (!targets.isEmpty()) {
				logger.info("Skipping host " + host.host
								+ " because overwrite = false");
				HostValidators.addError(host,
						"Skipping host because it targets a different host but 'overwrite' is disabled.");
				return configured;
			}
		}

		// changed is true when any entry was removed or our target is appended.
		targets.removeAll(conflicts);
		boolean changed = !conflicts.isEmpty();

		if (!unconfig && !found) {
			targets.add(ourTarget);
			changed = true;
		}

		// builds older than these have the known remote syslog issue
		if (!unconfig && !StringUtils.isEmpty(host.build)) {
			// The build thresholds pair with version strings: only an exact 5.0.0 or 5.1.0 version
			// below its threshold gets the warning.
			final String v510 = "5.1.0";
			final int b510 = 1065491;
			final String v500 = "5.0.0";
			final int b500 = 914586;

			String version = host.version;
			// A non-numeric build throws NumberFormatException out of this method.
			int build = Integer.valueOf(host.build);
			// The empty branches keep the build number; any other case sets it to 0, for example
			// version "5.0.0" with build "900000" keeps 900000 and warns, while build "914586"
			// becomes 0 and does not.
			if (version.equals(v500) && build < b500);
			else if (version.equals(v510) && build < b510);
			else
				build = 0;

			if (build != 0)
				HostValidators
						.addWarning(
								host,
								String.format(
										"%s %s %s has a known issue where if a remote syslog destination becomes unavailable, the host will stop sending remote syslog messages until its syslog server is restarted. See http://kb.vmware.com/kb/2003127 for more information.",
										host.os, version, host.build));
		}

		// The new option text joins each Target's toString with commas; an empty list gives an
		// empty string, which clears the option.
		String sTargetsNew = StringUtils.join(targets, ",");
		logger.info("Syslog target changes " + (changed ? "" : "not ") + "required for " +
						 host.host + ": " + "unconfig = " + unconfig + " ignoreProtoConflict=" + request.ignoreProtoConflict  + "; old targets = " + sTargets
						+ "; our target = " + ourTarget.toString() + " => new targets = " + sTargetsNew);
		if (changed) {
			VimPortType vimPort = vcSession.getVimPort();
			option.setValue(sTargetsNew);
			// On a failed write setSyslogOption has already recorded the error, so the previous
			// configured flag is returned.
			if (!setSyslogOption(host, vimPort, option, advancedOptionMgr))
				return configured;

			// A firewall failure throws out of configureHost after the option is written, so the
			// task keeps the old configured flag.
			boolean refreshFirewallSupported = !pre5;
			if (!unconfig && refreshFirewallSupported)
				refreshFirewall(vimPort, host, configMgr);
			else if (!unconfig && !refreshFirewallSupported)
				HostValidators.addWarning(
						host,
						String.format("%s %s doesn't allow product to open the firewall for syslog traffic.",
								host.os, host.version));
		}

		// alwaysReload forces a reload even when the option text did not change.
		if (changed || request.alwaysReload) {
			boolean reloadSyslogSupported = !pre5;
			if (reloadSyslogSupported)
				reloadSyslog(host, request.credentials);
			else
				HostValidators
						.addWarning(
								host,
								String
										.format("%s %s doesn't allow product to restart the syslog service after this change.",
												host.os, host.version));
		}

		if (unconfig) {
			host.protocol = null;
		} else {
			host.protocol = ourTarget.toProtocol();
		}
		// true after configuring and false after unconfiguring, and this becomes host.configured
		// in the task.
		return !unconfig;
	}

	/**
	 * Enables the host's "syslog" firewall ruleset and then refreshes the firewall, recording a
	 * warning and rethrowing on failure.
	 */
	protected void refreshFirewall(VimPortType vimPort, Host host,
			HostConfigManager configMgr) {
		try {
			ManagedObjectReference firewallSys = configMgr
					.getFirewallSystem();
			vimPort.enableRuleset(firewallSys, "syslog");
			vimPort.refreshFirewall(firewallSys);
			logger.info("Firewall refreshed on " + host.host);
		} catch (Exception x) {
			HostValidators.addWarning(host, "Could not refresh firewall.");
			throw ExceptionUtils.fail("refreshing firewall", x, logger);
		}
	}

	/**
	 * Writes the one option through the advanced option manager and returns false after recording
	 * a host error when the call throws.
	 */
	protected boolean setSyslogOption(Host host, VimPortType vimPort,
			OptionValue option, ManagedObjectReference advancedOptionMgr) {
		try {
			vimPort.updateOptions(advancedOptionMgr,
					Arrays.asList(new OptionValue[] { option }));
			return true;
		} catch (Exception x) {
			HostValidators
					.addError(
							host,
							"Syslog configuration failed. "
									+ "Please see http://kb.vmware.com/kb/87357 to validate if cloud proxy has a valid hostname. "
									+ "Also See "
									+ HostValidators.syslogKBURL(host)
									+ " for manual configuration. (Details: "
									+ x.getMessage() + ")");
			logger.error(ExceptionUtils.failureMessage(
					"setting syslog option", x));
			return false;
		}
	}

	/**
	 * Opens a separate SOAP connection from the request credentials, fetches the host's managed
	 * method executer, and runs the syslog Reload command through it. Failures only add a warning,
	 * so configuration still counts as done.
	 */
	protected void reloadSyslog(Host host, VsphereConfigDto credentials) {
		try {
			SOAPClient client = new SOAPClient(credentials, false);
			client.login();

			SOAPClient.SimpleHandler handler = new SOAPClient.SimpleHandler();
			// The handler keeps the executer id from the first reply, which the second request
			// needs.
			client.invoke(soapGetExecuter(host), handler);
			client.invoke(soapSyslogReload(handler.value));
			logger.info("Syslog reloaded on " + host.host);
		} catch (Exception x) {
			HostValidators.addWarning(host, "Could not reload syslog.");
			logger.warn(ExceptionUtils.failureMessage("reloading syslog", x));
		}
	}

	/**
	 * vimName is XML-escaped because it is placed inside the request body.
	 */
	private String soapGetExecuter(Host host) {
		return "<RetrieveManagedMethodExecuter xmlns='urn:vim25'><_this type='"
				+ HOST_SYSTEM + "'>" + StringEscapeUtils.escapeXml(host.vimName)
				+ "</_this></RetrieveManagedMethodExecuter>";
	}

	/**
	 * executerId is inserted as it came back from the first call, and the body asks the reflect
	 * executer to run the syslog reload command.
	 */
	private String soapSyslogReload(String executerId) {
		return "<ExecuteSoap xmlns='urn:vim25'><_this type='ReflectManagedMethodExecuter'>" + executerId + "</_this><moid xmlns='urn:reflect'>ha-cli-handler-system-syslog</moid><version xmlns='urn:reflect'>urn:vim25/4.0</version><method xmlns='urn:reflect'>vim.EsxCLI.system.syslog.Reload</method></ExecuteSoap>";
	}

	/**
	 * Managed-object type name used in references, property queries and the SOAP request body.
	 */
	private static final String HOST_SYSTEM = "HostSystem";

    /**
     * Lists every object of the given type reachable from container through a container view, with
     * only the requested property paths.
     */
    public List<VimObject> getObjects(ManagedObjectReference container,
                                      String type, Collection<String> paths,VCSession vcSession)
            throws Exception {
        List<String> resourcesList = new ArrayList<>();
        resourcesList.add(type);
        ViewDescriptor viewDescriptor = new ViewDescriptor(container,
                resourcesList, true);
        VcenterContainerViewProvider vcenterContainerViewProvider = vcSession
                .getVcenterContainerViewProvider();
        ManagedObjectReference containerView = vcenterContainerViewProvider
                .getView(viewDescriptor,vcSession);

        PropertySpec propSpec = new PropertySpec();
        propSpec.setAll(false);
        propSpec.setType(type);
        propSpec.getPathSet().addAll(paths);

        // The traversal follows the view's "view" property, which holds the managed objects the
        // view contains.
        TraversalSpec travSpec = new TraversalSpec();

        travSpec.setName("view");
        travSpec.setPath("view");
        travSpec.setSkip(false);
        travSpec.setType("ContainerView");

        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(containerView);
        // skip=true leaves the container view itself out of the results, so only the objects it
        // lists are returned.
        objSpec.setSkip(true);
        objSpec.getSelectSet().add(travSpec);

        PropertyFilterSpec propFilterSpec = new PropertyFilterSpec();
        propFilterSpec.getPropSet().add(propSpec);
        propFilterSpec.getObjectSet().add(objSpec);

        List<PropertyFilterSpec> propertyFilterSpecs = Arrays
                .asList(new PropertyFilterSpec[] { propFilterSpec });

        // One retrieveProperties call returns all matching objects and their properties, each
        // wrapped as a VimObject.
        List<ObjectContent> objects = vcSession.getVimPort().retrieveProperties(vcSession.getPropCollectorRef(),
                propertyFilterSpecs);
        List<VimObject> vimObjects = new ArrayList<>(objects.size());

        if (vimObjects != null)
            for (ObjectContent object : objects)
                vimObjects.add(new VimObject(object));

        return vimObjects;
    }

    /**
     * Fetches the given paths of a single object with no traversal, using the session's property
     * collector.
     */
    public Properties getProperties(ManagedObjectReference object,
                                    Collection<String> paths,VCSession vcSession) throws Exception {
        PropertySpec propSpec = new PropertySpec();
        propSpec.setAll(false);
        propSpec.setType(object.getType());
        propSpec.getPathSet().addAll(paths);

        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(object);

        PropertyFilterSpec propFilterSpec = new PropertyFilterSpec();
        propFilterSpec.getPropSet().add(propSpec);
        propFilterSpec.getObjectSet().add(objSpec);

        List<PropertyFilterSpec> propFilterSpecs = Arrays
                .asList(new PropertyFilterSpec[] { propFilterSpec });

        List<ObjectContent> objects = vcSession.getVimPort().retrieveProperties(vcSession.getServiceContent()
                .getPropertyCollector(), propFilterSpecs);
        // A null reply becomes an empty list, so Properties is built from an empty collection when
        // nothing comes back.
        if (objects == null)
            objects = new ArrayList<ObjectContent>(0);

        return new Properties((Collection) objects);
    }

    /**
     * Reads one path of one object; callers such as getConfigManager and getSyslogOption treat a
     * null result as not present.
     */
    public Object getProperty(ManagedObjectReference object, String path, VCSession vcSession) throws Exception {
        return getProperties(object, Arrays.asList(new String[]{path}), vcSession).get(path);
    }

    /**
     * Property paths that select one entry of the advanced option manager's setting list by key,
     * the first for hosts before 5 and the second for 5 or later.
     */
    static final String SYSLOG_PATH_PRE5 = "setting[\"Syslog.Remote.Hostname\"]";
    static final String SYSLOG_PATH_5 = "setting[\"Syslog.global.logHost\"]";

}
