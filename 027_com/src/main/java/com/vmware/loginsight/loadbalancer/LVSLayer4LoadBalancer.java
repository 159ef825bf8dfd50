/*
 * Manages the kernel IPVS table by running the ipvsadm tool and parsing its text output.
 * getVirtualServicesAndRealServers runs a numeric listing and rebuilds a map from each virtual
 * service to its real servers. The add and remove methods check that map before issuing a command,
 * then read it again afterwards and throw if the change did not appear. Each command is an
 * argument list run through execute, which turns a nonzero exit or an I/O error into
 * Layer4LoadBalancerException. Addresses travel as address:port, with IPv6 in brackets. The object
 * keeps no state of its own; the kernel table is the shared state.
 */
package com.vmware.loginsight.loadbalancer;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetNodeIPsResult;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.processing.ProcessCommandExecutor;
import com.vmware.loginsight.processing.ProcessCommandResult;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.logging.log4j.Logger;

public class LVSLayer4LoadBalancer implements ILayer4LoadBalancer {

	private static final Logger logger = CustomLogger.getLogger(LVSLayer4LoadBalancer.class);
	/**
	 * The absolute path means the command does not depend on the process PATH.
	 */
	private static final String IPVSADM = "/sbin/ipvsadm";
	/**
	 * Output is split on the JVM's line separator, so this assumes ipvsadm output uses the same
	 * line ending.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");
	/**
	 * Weight for active real servers, used by addRealServer and returnRealServerFromDrainMode;
	 * drain mode sets weight 0 instead.
	 */
	private static final String DEFAULT_REAL_SERVER_WEIGHT = "100";


	// ILayer4LoadBalancer interface methods

	/**
	 * @see ILayer4LoadBalancer#getVirtualServices()
	 */
	@Override
	public List<VirtualService> getVirtualServices() throws Layer4LoadBalancerException {
		// The map is rebuilt from the live table on every call, so this is a snapshot, and its
		// order follows HashMap iteration rather than the ipvsadm output order.
		Map<VirtualService, List<RealServer>> result = getVirtualServicesAndRealServers();
		return new ArrayList<VirtualService>(result.keySet());
	}

	/**
	 * @see ILayer4LoadBalancer#getRealServers(VirtualService)
	 */
	@Override
	public List<RealServer> getRealServers(VirtualService virtualService) throws Layer4LoadBalancerException {
		// The returned list comes from a freshly built map, so changing it does not touch the IPVS
		// table.
		Map<VirtualService, List<RealServer>> result = getVirtualServicesAndRealServers();
		// The lookup relies on VirtualService equality against entries parsed from the listing,
		// where sticky comes from the "persistent" marker.
		if( !result.containsKey(virtualService) ) {
			throw new Layer4LoadBalancerException("Requested virtual service does not exist: " + virtualService);
		}
		return result.get(virtualService);
	}

	/**
	 * @see ILayer4LoadBalancer#addVirtualService(VirtualService)
	 */
	@Override
	public void addVirtualService(VirtualService virtualService) throws Layer4LoadBalancerException {
    	Map<VirtualService, List<RealServer>> virtualServiceToRealServers = getVirtualServicesAndRealServers();
    	// Checking first gives a clear error for a service already in the table, before any
    	// command runs.
    	if( virtualServiceToRealServers.containsKey(virtualService) ) {
    		throw new Layer4LoadBalancerException("Cannot add already present virtual service: " + virtualService);
    	}
    	String protoStr = getProtocolStringForVirtualService(virtualService);
    	String virtualServiceStr = standardServiceName(virtualService.serviceAddress, virtualService.servicePort);
    	List<String> options = CollectionUtils.list(IPVSADM, "-A", protoStr, virtualServiceStr, "-s", "rr");
    	// for the persistent connection, add -p to the options
    	if (virtualService.sticky) {
			// The -p flag is appended to a fresh ArrayList copy rather than to the list returned
			// by CollectionUtils.list. -p makes IPVS keep sending one client to the same real
			// server.
			options = new ArrayList<String>(options);
			options.add("-p");
    	}
		execute(options);
		
		// The table is read again after the command, because a zero exit code alone is not taken
		// as proof that the service now exists.
		virtualServiceToRealServers = getVirtualServicesAndRealServers();
		if( !virtualServiceToRealServers.containsKey(virtualService) ) {
    		throw new Layer4LoadBalancerException("Failed to add virtual service: " + virtualService + ", Reason: Unknown");
    	}
	}

	/**
	 * @see ILayer4LoadBalancer#removeVirtualService(VirtualService)
	 */
	@Override
	public void removeVirtualService(VirtualService virtualService) throws Layer4LoadBalancerException {
		Map<VirtualService, List<RealServer>> virtualServiceToRealServers = getVirtualServicesAndRealServers();
    	if( !virtualServiceToRealServers.containsKey(virtualService) ) {
    		throw new Layer4LoadBalancerException("Cannot delete not present virtual service: " + virtualService);
    	}
    	String protoStr = getProtocolStringForVirtualService(virtualService);
    	String virtualServiceStr = standardServiceName(virtualService.serviceAddress, virtualService.servicePort);
    	// -D deletes the virtual service together with its real servers.
    	List<String> options = CollectionUtils.list(IPVSADM, "-D", protoStr, virtualServiceStr);
    	execute(options);
    	
    	// After deletion, the service must no longer appear in a fresh listing.
    	virtualServiceToRealServers = getVirtualServicesAndRealServers();
		if( virtualServiceToRealServers.containsKey(virtualService) ) {
    		throw new Layer4LoadBalancerException("Failed to delete virtual service: " + virtualService + ", Reason: Unknown");
    	}
	}

	/**
	 * @see ILayer4LoadBalancer#addRealServer(RealServer)
	 */
	@Override
	public void addRealServer(RealServer realServer) throws Layer4LoadBalancerException {
		// The target virtual service is taken from the real server itself, so it must be set on
		// the RealServer.
		VirtualService virtualService = realServer.virtualService;
		Map<VirtualService, List<RealServer>> virtualServiceToRealServers = getVirtualServicesAndRealServers();
		if( !virtualServiceToRealServers.containsKey(virtualService) ) {
			throw new Layer4LoadBalancerException("Cannot add real server: " + realServer + " to not present virtual service: " + virtualService);
		}
		List<RealServer> realServersForVirtualService = virtualServiceToRealServers.get(virtualService);
		// Adding a server that is already attached is an error, whereas removal quietly ignores an
		// absent server.
		if( realServersForVirtualService.contains(realServer) ) {
			throw new Layer4LoadBalancerException("Cannot add already present real server: " + realServer + " to virtual service: " + virtualService);
		}
		String protoStr = getProtocolStringForVirtualService(virtualService);
		String virtualServiceStr = standardServiceName(virtualService.serviceAddress, virtualService.servicePort);
		String realServerStr = standardServiceName(realServer.serverAddress, realServer.serverPort);

		//Handle IPv4/IPv6 dual-stack
		InetAddressValidator inetAddressValidator = InetAddressValidator.getInstance();
		// The address family depends on whether each address parses as an IPv6 literal, so a host
		// name or IPv4 address counts as not IPv6.
		boolean virtualServiceAFIsIPv6 = inetAddressValidator.isValidInet6Address(virtualService.serviceAddress);
		boolean realServerAFIsIPv6 = inetAddressValidator.isValidInet6Address(realServer.serverAddress);

		List<String> options;
		//handle normally if address families match
		if (virtualServiceAFIsIPv6 == realServerAFIsIPv6) {
			// -r names the real server, -g selects direct routing (gatewaying) and -w sets its
			// weight.
			options = CollectionUtils.list(IPVSADM, "-a", protoStr, virtualServiceStr, "-r", realServerStr, "-g", "-w", DEFAULT_REAL_SERVER_WEIGHT);
		}
		else {

			// Here the families differ, e.g. an IPv6 virtual service fd00::10 with real server
			// 10.0.0.5. The node is asked for its addresses, and its IPv6 one is used, giving -r
			// [ipv6]:port.
			GetNodeIPsResult realServerIPs;
			try {
				realServerIPs = gatherRealServerIPs(realServer);
			}
			catch (Exception e) {
				throw new Layer4LoadBalancerException(String.format("Failed to retrieve real server IPs for node '%s'.", realServer.getServerAddress()) + e);
			}

			if (realServerIPs == null) {
				throw new Layer4LoadBalancerException(String.format("Unable to retrieve node IPs for node '%s'.", realServer.getServerAddress()));
			}

			// This picks the node address whose family matches the virtual service; an empty value
			// means the node reported no address of that family.
			String realServerIP = virtualServiceAFIsIPv6 ? realServerIPs.getIpv6() : realServerIPs.getIpv4();
			if(StringUtils.empty(realServerIP))
			{
				throw new Layer4LoadBalancerException(String.format("An empty real server IP was obtained for node '%s'.", realServer.getServerAddress()));
			}

			// This overwrites the caller's RealServer address, so after return the object holds
			// the substituted address, and the post-check below looks for that address.
			realServer.setServerAddress(realServerIP);
			realServerStr = standardServiceName(realServer.getServerAddress(), realServer.getServerPort());

			options = CollectionUtils.list(IPVSADM, "-a", protoStr, virtualServiceStr, "-r", realServerStr, "-g", "-w", DEFAULT_REAL_SERVER_WEIGHT);

		}

		execute(options);
		
		// The check uses the possibly rewritten realServer; a null list means the virtual service
		// disappeared between the two listings.
		virtualServiceToRealServers = getVirtualServicesAndRealServers();
		realServersForVirtualService = virtualServiceToRealServers.get(virtualService);
		if( null == realServersForVirtualService || !realServersForVirtualService.contains(realServer) ) {
			throw new Layer4LoadBalancerException("Failed to add real server: " + realServer + " to virtual service: " + virtualService +
					" table size: " + virtualServiceToRealServers.size() + " Reason: Unknown");
		}
	}

	/**
	 * @see ILayer4LoadBalancer#removeRealServer(RealServer)
	 */
	@Override
	public void removeRealServer(RealServer realServer) throws Layer4LoadBalancerException {
		VirtualService virtualService = realServer.virtualService;
		Map<VirtualService, List<RealServer>> virtualServiceToRealServers = getVirtualServicesAndRealServers();
		if( !virtualServiceToRealServers.containsKey(virtualService) ) {
			throw new Layer4LoadBalancerException("Cannot remove real server: " + realServer + " from not present virtual service: " + virtualService);
		}
		List<RealServer> realServersForVirtualService = virtualServiceToRealServers.get(virtualService);
		if( !realServersForVirtualService.contains(realServer) ) {
			// If this real server is already not present in given virtual service, we can simply return without any action
			return;
		}
		String protoStr = getProtocolStringForVirtualService(virtualService);
		String virtualServiceStr = standardServiceName(virtualService.serviceAddress, virtualService.servicePort);
		String realServerStr = standardServiceName(realServer.serverAddress, realServer.serverPort);
		// -d removes one real server from the virtual service and leaves the service itself in
		// place.
		List<String> options = CollectionUtils.list(IPVSADM, "-d", protoStr, virtualServiceStr, "-r", realServerStr);
		execute(options);
		
		virtualServiceToRealServers = getVirtualServicesAndRealServers();
		realServersForVirtualService = virtualServiceToRealServers.get(virtualService);
		// Removal fails if the server is still listed or if its virtual service is gone from the
		// table.
		if( null == realServersForVirtualService || realServersForVirtualService.contains(realServer) ) {
			throw new Layer4LoadBalancerException("Failed to remove real server: " + realServer + " from virtual service: " + virtualService +
					" table size: " + virtualServiceToRealServers.size() + " Reason: Unknown");
		}
	}

	/**
	 * @see ILayer4LoadBalancer#putRealServerInDrainMode(RealServer)
	 */
	@Override
	public void putRealServerInDrainMode(RealServer realServer) throws Layer4LoadBalancerException {
		// Unlike addRealServer, drain mode does not require the server to be present already, and
		// it does no post-check.
		VirtualService virtualService = realServer.virtualService;
		Map<VirtualService, List<RealServer>> virtualServiceToRealServers = getVirtualServicesAndRealServers();
		if( !virtualServiceToRealServers.containsKey(virtualService) ) {
			throw new Layer4LoadBalancerException("Cannot put real server in drain mode: " + realServer + " for not present virtual service: " + virtualService);
		}
		String protoStr = getProtocolStringForVirtualService(virtualService);
		String virtualServiceStr = standardServiceName(virtualService.serviceAddress, virtualService.servicePort);
		String realServerStr = standardServiceName(realServer.serverAddress, realServer.serverPort);

		List<String> options;
		List<RealServer> realServersForVirtualService = virtualServiceToRealServers.get(virtualService);
		// A server not yet in the table is added directly at weight 0, while a present one is
		// edited with -e to weight 0. At weight 0, IPVS schedules no new connections to it, while
		// existing ones can finish.
		if( !realServersForVirtualService.contains(realServer) ) {
			options = CollectionUtils.list(IPVSADM, "-a", protoStr, virtualServiceStr, "-r", realServerStr, "-g", "-w", "0");
		}
		else {
			options = CollectionUtils.list(IPVSADM, "-e", protoStr, virtualServiceStr, "-r", realServerStr, "-g", "-w", "0");
		}

		// There is no re-read here, unlike the add and remove methods; only a nonzero exit from
		// execute signals failure.
		execute(options);
	}

	/**
	 * @see ILayer4LoadBalancer#returnRealServerFromDrainMode(RealServer)
	 */
	@Override
	public void returnRealServerFromDrainMode(RealServer realServer) throws Layer4LoadBalancerException {
		VirtualService virtualService = realServer.virtualService;
		Map<VirtualService, List<RealServer>> virtualServiceToRealServers = getVirtualServicesAndRealServers();
		if( !virtualServiceToRealServers.containsKey(virtualService) ) {
			throw new Layer4LoadBalancerException("Cannot return real server from drain mode: " + realServer + " for not present virtual service: " + virtualService);
		}
		List<RealServer> realServersForVirtualService = virtualServiceToRealServers.get(virtualService);
		// Returning from drain requires the server to be present, because -e only edits an
		// existing entry.
		if( !realServersForVirtualService.contains(realServer) ) {
			throw new Layer4LoadBalancerException("Cannot return not present real server from drain mode: " + realServer + " for virtual service: " + virtualService);
		}
		String protoStr = getProtocolStringForVirtualService(virtualService);
		String virtualServiceStr = standardServiceName(virtualService.serviceAddress, virtualService.servicePort);
		String realServerStr = standardServiceName(realServer.serverAddress, realServer.serverPort);
		// Restoring the default weight puts the server back into round-robin scheduling.
		List<String> options = CollectionUtils.list(IPVSADM, "-e", protoStr, virtualServiceStr, "-r", realServerStr, "-g", "-w", DEFAULT_REAL_SERVER_WEIGHT);
		execute(options);
	}

	/**
	 * @see ILayer4LoadBalancer#clear()
	 */
	@Override
	public void clear() throws Layer4LoadBalancerException {
		// -C empties the whole IPVS table, every virtual service and its real servers, without the
		// before and after checks the other mutators use.
		List<String> options = CollectionUtils.list(IPVSADM, "-C");
		execute(options);
	}

	/**
	 * @see ILayer4LoadBalancer#getLoadStats(Map, Map)
	 */
	@Override
	public void getLoadStats(Map<VirtualService, LoadStats> virtualServiceToStats,
			Map<RealServer, LoadStats> realServerToStats) throws Layer4LoadBalancerException {
		// Get all virtual services and real servers load stats
		List<String> options = CollectionUtils.list(IPVSADM, "-L", "--stats", "-n", "--exact");
		// --exact prints full counters without unit suffixes so each column parses with
		// Long.parseLong, and -n keeps addresses numeric for parseStandardServiceName.
		ProcessCommandResult result = execute(options);
		logger.debug("Output of getting load stats: " + result.stdout);
		String lines[] = result.stdout.split(NEWLINE);
		logger.debug("Lines: " + lines.length);
		VirtualService curr = null;
		// The first three lines are header lines and are skipped. Each following line is either a
		// service line beginning TCP or UDP, or a real-server line beginning ->.
		for(int i = 3 ; i < lines.length; i++) {
			// Trimming first puts the -> marker of indented real-server lines into field 0.
			String lineFields[] = lines[i].trim().split("\\s+");
			if( !lineFields[0].equalsIgnoreCase("TCP") &&
					!lineFields[0].equalsIgnoreCase("UDP") &&
					!lineFields[0].equalsIgnoreCase("->") ) {
	    		throw new Layer4LoadBalancerException("Unexpected line:" + lines[i]);
	    	}
			Pair<String, Integer> serviceAddress = parseStandardServiceName(lineFields[1]);
			long conns = Long.parseLong(lineFields[2]);
			long inPkts = Long.parseLong(lineFields[3]);
			long outPkts = Long.parseLong(lineFields[4]);
			long inBytes = Long.parseLong(lineFields[5]);
			long outBytes = Long.parseLong(lineFields[6]);
			LoadStats stats = new LoadStats(conns, inPkts, outPkts, inBytes, outBytes);
			if( lineFields[0].equalsIgnoreCase("->") ) {
				// A real-server line belongs to the most recent service line above it, which is
				// held in curr.
				RealServer realServer = new RealServer(serviceAddress.first, serviceAddress.second, curr);
				realServerToStats.put(realServer, stats);
			}
			else {
				// Sticky is passed as false, because the stats line is not inspected for the
				// persistent marker.
				curr = new VirtualService(serviceAddress.first, serviceAddress.second, getProtocol(lineFields[0]), false);
				// Results are added to the caller's maps, which are not cleared first.
				virtualServiceToStats.put(curr, stats);
			}
		}
	}

	/**
	 * @see ILayer4LoadBalancer#getLoadRateStats(Map, Map)
	 */
	@Override
	public void getLoadRateStats(Map<VirtualService, LoadRateStats> virtualServiceToStats,
			Map<RealServer, LoadRateStats> realServerToStats) throws Layer4LoadBalancerException {
		// Get all virtual services and real servers load rate stats
		List<String> options = CollectionUtils.list(IPVSADM, "-L", "--rate", "-n", "--exact");
		// This uses the same layout and parsing as getLoadStats, but with --rate the five numeric
		// columns hold per-second rates instead of totals.
		ProcessCommandResult result = execute(options);
		logger.debug("Output of getting load rate stats: " + result.stdout);
		String lines[] = result.stdout.split(NEWLINE);
		logger.debug("Lines: " + lines.length);
		VirtualService curr = null;
		for(int i = 3 ; i < lines.length; i++) {
			String lineFields[] = lines[i].trim().split("\\s+");
			if( !lineFields[0].equalsIgnoreCase("TCP") &&
					!lineFields[0].equalsIgnoreCase("UDP") &&
					!lineFields[0].equalsIgnoreCase("->") ) {
	    		throw new Layer4LoadBalancerException("Unexpected line:" + lines[i]);
	    	}
			Pair<String, Integer> serviceAddress = parseStandardServiceName(lineFields[1]);
			long conns = Long.parseLong(lineFields[2]);
			long inPkts = Long.parseLong(lineFields[3]);
			long outPkts = Long.parseLong(lineFields[4]);
			long inBytes = Long.parseLong(lineFields[5]);
			long outBytes = Long.parseLong(lineFields[6]);
			LoadRateStats stats = new LoadRateStats(conns, inPkts, outPkts, inBytes, outBytes);
			if( lineFields[0].equalsIgnoreCase("->") ) {
				RealServer realServer = new RealServer(serviceAddress.first, serviceAddress.second, curr);
				realServerToStats.put(realServer, stats);
			}
			else {
				curr = new VirtualService(serviceAddress.first, serviceAddress.second, getProtocol(lineFields[0]), false);
				virtualServiceToStats.put(curr, stats);
			}
		}

	}

	// Helper methods

	private Map<VirtualService, List<RealServer>> getVirtualServicesAndRealServers()
			throws Layer4LoadBalancerException {
		// A new map is built on each call; nothing is cached between calls.
		HashMap<VirtualService, List<RealServer>> virtualServiceToRealServers = new HashMap<VirtualService, List<RealServer>>();
		// -L -n lists the table with numeric addresses and ports.
		ProcessCommandResult result = execute(CollectionUtils.list(IPVSADM, "-L", "-n"));
		logger.debug("Output of reading virtual services: " + result.stdout);
		String lines[] = result.stdout.split(NEWLINE);
		logger.debug("Lines: " + lines.length);
		// With fewer than three lines, even the header is missing. Only a warning is logged: the
		// loop below then does nothing, since i starts at 3, and an empty map is returned.
		if( lines.length < 3 ) {
			// Log errors
			logger.warn("Virtual Services Table has unexpected output, stderr: " + result.stderr + ", stdout: " + result.stdout);
		}
		VirtualService curr = null;
		// The loop starts at index 3 to skip the header, just like the stats parsers.
		for(int i = 3 ; i < lines.length; i++) {
			String lineFields[] = lines[i].trim().split("\\s+");
			if( !lineFields[0].equalsIgnoreCase("TCP") &&
					!lineFields[0].equalsIgnoreCase("UDP") &&
					!lineFields[0].equalsIgnoreCase("->") ) {
	    		throw new Layer4LoadBalancerException("Unexpected line:" + lines[i]);
	    	}
			Pair<String, Integer> serviceAddress = parseStandardServiceName(lineFields[1]);
			if( lineFields[0].equalsIgnoreCase("->") ) {
				RealServer server = new RealServer(serviceAddress.first, serviceAddress.second, curr);
				// curr is the key created on the last TCP or UDP line, and its list is filled in
				// place, so a real-server line must come after its service line.
				virtualServiceToRealServers.get(curr).add(server);
			}
			else {
				boolean sticky = false;
				// A listed service created with -p shows "persistent", which sets sticky to match
				// what addVirtualService requested.
				if (Arrays.asList(lineFields).contains("persistent")) {
					sticky = true;
				}
				curr = new VirtualService(serviceAddress.first, serviceAddress.second, getProtocol(lineFields[0]), sticky);
				virtualServiceToRealServers.put(curr, new ArrayList<RealServer>());
			}
		}
		return virtualServiceToRealServers;
	}

	
	/**
	 * The protocol maps to ipvsadm's -t or -u flag; any other protocol value is rejected with an
	 * exception.
	 */
	private String getProtocolStringForVirtualService(
			VirtualService virtualService) throws Layer4LoadBalancerException {
		String protoStr = null;
		if( virtualService.protocol == VirtualServiceProtocol.TCP ) {
    		protoStr = "-t";
    	}
    	else if( virtualService.protocol == VirtualServiceProtocol.UDP ) {
    		protoStr = "-u";
    	}
    	else {
    		throw new Layer4LoadBalancerException("Unknown protocol for virtual service: " + virtualService);
    	}
		return protoStr;
	}
	
	/**
	 * Parses the listing's protocol column case-insensitively, the reverse of the flag mapping
	 * above.
	 */
	private VirtualServiceProtocol getProtocol(String protoStr) throws Layer4LoadBalancerException {
		if( protoStr.equalsIgnoreCase("TCP") ) {
			return VirtualServiceProtocol.TCP;
		}
		else if( protoStr.equalsIgnoreCase("UDP") ) {
			return VirtualServiceProtocol.UDP;
		}
		throw new Layer4LoadBalancerException("Unknown protocol: " + protoStr);
	}

	/**
	 * Utility function to retrieve a Node's IPV4 and IPV6 addresses.
	 */
	private GetNodeIPsResult gatherRealServerIPs(RealServer realServer) throws Exception {
		GetNodeIPsResult result;

		try {
			// The first attempt goes to the daemon at the real server's own address, through a
			// Thrift client stub looked up by host and service.
			DaemonCommands.Iface client = (DaemonCommands.Iface) ThriftStubsRegistry
					.getClientStub(realServer.serverAddress, ServiceName.DAEMON_SERVICE);
			result = client.getNodeIPs();
		}
		catch (Exception e) {
			// Only this node falls back to the local daemon; a remote node's IPs must come from that node.
			if (!NetUtils.isCurrentHost(realServer.serverAddress)) {
				throw e;
			}

			// Note for future changes, if a thrift call is used below this point, there may be problems with using the
			// same Thrift connection.
			DaemonCommands.Iface client = (DaemonCommands.Iface) ThriftStubsRegistry
					.getClientStub(ServiceName.DAEMON_SERVICE);
			result = client.getNodeIPs();
		}

		return result;
	}

	// Executes a Linux command
	protected ProcessCommandResult execute(List<String> options)
			throws Layer4LoadBalancerException {
		try {
			// Runs the argument list as a process; any nonzero exit becomes an exception carrying
			// the exit code, so callers only ever see output from successful runs.
			ProcessCommandResult result = ProcessCommandExecutor.execute(options);
			if (result.exitCode != 0) {
				throw new Layer4LoadBalancerException("Error executing command with options: "
						+ options + ", stderr: " + result.stderr + ", stdout: " + result.stdout, result.exitCode);
			}
			return result;
		} catch (IOException e) {
			// An I/O failure while running the process is wrapped as the cause, with no exit code
			// set.
			throw new Layer4LoadBalancerException("Error executing command",
					e);
		}
	}

	protected static String standardServiceName(String serviceAddress, int port) {
		InetAddressValidator inetAddressValidator = InetAddressValidator.getInstance();
		if (inetAddressValidator.isValidInet6Address(serviceAddress)) {
			return "[" + serviceAddress + "]:" + port;
		}
		else {
			return serviceAddress + ":" + port;
		}
	}

	protected static Pair<String, Integer> parseStandardServiceName(String value) {
		String ip = "";
		int port = 0;
		String[] addrPort;

		if(null != value) {
			if (value.charAt(0) == '[') {
				addrPort = value.split("]:");
				ip = NetUtils.canonicalizeIp(addrPort[0].substring(1));
				port = Integer.parseInt(addrPort[1]);
			}
			else {
				addrPort = value.split(":");
				ip = addrPort[0];
				port = Integer.parseInt(addrPort[1]);
			}
		}

		return new Pair(ip, port);
	}
}
