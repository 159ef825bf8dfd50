/*
 * Manages host firewall rules in a chain named loginsight-dynamic by running iptables, or
 * ip6tables when NetUtils.isIPv6Favored() is true, as an external process. Callers add one ACCEPT
 * rule per remote host that covers a list of TCP ports, and flush the whole chain to remove them
 * all. Both paths build an argument array and pass it to processFirewallCommand. That method turns
 * a launch error or a nonzero exit into a logged warning and a false result.
 */
package com.vmware.loginsight.commons.firewall;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.ProcessExecutorUtils;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class FirewallUtils {


    private static final String IP_TABLES = "iptables";
    private static final String IP6_TABLES = "ip6tables";

	private static final Logger logger = CustomLogger.getLogger(FirewallUtils.class);

	private static final String DYNAMIC_FIREWALL_CHAIN = "loginsight-dynamic";

	/**
	 * Utility which will flush all firewall rules for dynamic ports
	 */
	public static void flushFirewallRules() {
		logger.info("Flushing firewall rules");

		// The tool is chosen again on every call, so a change in the IPv6 preference applies to
		// the next command.
		String command = getCommandPrefix();

		MaskedCommand dynamicPortsFlushCommand = getDynamicPortsFlushCommand(command);

		// The boolean result is ignored here, so a failed flush shows up only as a warning in the
		// log.
		processFirewallCommand(dynamicPortsFlushCommand);
	}

	/**
	 * Utility which will create a firewall rule enabling remote hosts to access the dynamic ports listed
	 */
	public static boolean addDynamicPortsFirewallRule(String hostname, List<Integer> ports) {
		String command = getCommandPrefix();

		// Ports [8080, 9000] become the single argument 8080,9000 for the multiport match, and an
		// empty list yields an empty string.
		String dynamicPorts = ports.stream().map(String::valueOf).collect(Collectors.joining(","));

		MaskedCommand maskedCommand = getDynamicPortsAddCommand(command, hostname, dynamicPorts);

		return processFirewallCommand(maskedCommand);
	}

	private static String getCommandPrefix() {
		return NetUtils.isIPv6Favored() ? IP6_TABLES : IP_TABLES;
	}

	private static boolean processFirewallCommand(MaskedCommand command) {
        ProcessExecutorUtils.ProcessExecutorResult result;

        try {
            result = ProcessExecutorUtils.executeProcess(command);
        }
        catch (IOException e) {
            logger.warn("Failed to process firewall rules", e);
            return false;
        }

		// Any nonzero exit counts as failure, and the tool's error output goes into the warning so
		// the cause appears in the log.
		if (result.exitCode != 0) {
			logger.warn("Failed to process firewall rules.  " + result.getErrorOutput());
			return false;
		}

		return true;
	}

	private static MaskedCommand getDynamicPortsFlushCommand(String commandPrefix) {
		return MaskedCommand.fromList(commandPrefix, "-F", DYNAMIC_FIREWALL_CHAIN);
	}

	// Each value is passed as a single argument so a hostname cannot add further iptables options
	private static MaskedCommand getDynamicPortsAddCommand(String commandPrefix, String hostname, String dynamicPorts) {
		return new MaskedCommand(new String[] {commandPrefix, "-A", DYNAMIC_FIREWALL_CHAIN, "-s", hostname,
				"-p", "tcp", "--match", "multiport", "--dport", dynamicPorts, "-j", "ACCEPT"});
	}
}
