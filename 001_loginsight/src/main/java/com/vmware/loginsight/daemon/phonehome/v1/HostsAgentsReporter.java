/*
 * Builds one telemetry record about collection agents and ingesting hosts. collect asks the local
 * daemon, through a Thrift stub, for the uncached agent-map stat and deserializes it, passing
 * showedUpInRecentTime as a predicate and prepareStats as a per-entry callback that fills a shared
 * counter map. It then reads the auto-upgrade flag and gets host totals from
 * getHostsAndActiveHostsCount. That method relies on loadHostsFromDB, which turns paging, sort and
 * filter arguments into a PIQL host query sent to the log search master. All the counts are merged
 * into a single ObjectNode through createData.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.AgentStatusData;
import com.vmware.loginsight.analytics.IngestionHostInfoRequest;
import com.vmware.loginsight.analytics.IngestionHostInfoResponse;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.NodeStatsRequest;
import com.vmware.loginsight.stats.NodeStatsResponse;
import com.vmware.loginsight.stats.StatData;
import com.vmware.loginsight.stats.StatDeserializer;
import com.vmware.loginsight.stats.StatFactory;
import com.vmware.loginsight.stats.StatId;
import com.vmware.loginsight.web.config.UIConfigManager;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.thrift.TException;

public class HostsAgentsReporter extends JsonReporter{


	/**
	 * Keys of the single JSON record built in collect; the active, Windows and Linux agent keys
	 * also serve as counter keys in the map that prepareStats fills.
	 */
	private static final String NUMBER_OF_HOSTS         		     =  "number_of_hosts";
	private static final String NUMBER_OF_AGENTS         		     =  "number_of_agents";
	private static final String NUMBER_OF_LINUX_AGENTS   		     =  "number_of_linux_agents";
	private static final String IS_AUTOUPGRADE_ENABLED   		     =  "is_autoupgrade_enabled";
	private static final String NUMBER_OF_ACTIVE_HOSTS  		     =  "number_of_active_hosts";
	private static final String NUMBER_OF_ACTIVE_AGENTS  		     =  "number_of_active_agents";
	private static final String NUMBER_OF_WINDOWS_AGENTS 		     =  "number_of_windows_agents";



	@Override
	public String getReporterName() {
		return "li_hosts_agents";
	}


	@Override
	protected List<ObjectNode> collect() throws Exception {
		// Prepare request for local node
		NodeStatsRequest  statsRequest = new NodeStatsRequest();
		// Caching is turned off so the agent map reflects the daemon's current state.
		statsRequest.setCacheOptions(new CacheOptions().setUseCache(false));
		StatId statId = StatFactory.getAgentStat("agent-map");
		statsRequest.setRequestedStats(CollectionUtils.list(new StatId[]{statId}));
		DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE , "getClusterStats");
		NodeStatsResponse response = stub.getLocalStats(statsRequest);
		Map<StatId, StatData> responseData = response.getStatsData();
		// Filled by prepareStats through the callback below; a key stays absent until at least one
		// agent increments it, which is why the reads further down use getOrDefault with 0.
		Map<String, Integer> stats = new HashMap<>();
		Map<String, AgentStatusData> statusData = StatDeserializer.deserializeToAgentStatusData(responseData.values(), this::showedUpInRecentTime,
				entry -> prepareStats(entry, stats));

		boolean isAutoUpgradeEnabled = UIConfigManager.getCollectionAgentConfig().isAgentAutoUpdateEnabled();
		// The pair holds the active count first and the total second, the order in which
		// getHostsAndActiveHostsCount builds it.
		Pair<Integer, Integer> pairHosts = getHostsAndActiveHostsCount();
		int numberOfActiveHosts = pairHosts.getFirst();
		int numberOfHosts = pairHosts.getSecond();

		List<ObjectNode> result = new ArrayList<>();
		// number_of_agents is the size of the deserialized map, while the active, Windows and
		// Linux figures come from the counters that prepareStats accumulated.
		result.add(createData(NUMBER_OF_AGENTS,            statusData.size(),
				NUMBER_OF_ACTIVE_AGENTS,               stats.getOrDefault(NUMBER_OF_ACTIVE_AGENTS,0),
				NUMBER_OF_WINDOWS_AGENTS,              stats.getOrDefault(NUMBER_OF_WINDOWS_AGENTS,0),
				NUMBER_OF_LINUX_AGENTS,                stats.getOrDefault(NUMBER_OF_LINUX_AGENTS,0),
				IS_AUTOUPGRADE_ENABLED,                isAutoUpgradeEnabled,
				NUMBER_OF_HOSTS,                       numberOfHosts,
				NUMBER_OF_ACTIVE_HOSTS,                numberOfActiveHosts));

		return result;
	}


	/**
	 * Builds a PIQL host query from optional paging, sort and filter inputs and runs it on the log
	 * search master; null arguments leave their part unset, and each constraint goes in as its own
	 * inner list.
	 */
	protected IngestionHostInfoResponse loadHostsFromDB(Integer from, Integer to, String nullableOrder, String nullableSortField,
														String nullableSearchTerm, Long lastReceivedThreshold, boolean loadMissingHosts) throws TException
	{
		IngestionHostInfoRequest req = new IngestionHostInfoRequest();
		nullableSortField = validSortField(nullableSortField);
		OrderDirection sortOrder = getOrderDirectionFromString(nullableOrder);
		// When sorting by last-received time the parsed direction is inverted, so a requested or
		// defaulted DESC is sent as ASC, and the reverse.
		if(LI_LAST_RECEIVED_FIELD.equals(nullableSortField)) {
			sortOrder = sortOrder == OrderDirection.DESC ? OrderDirection.ASC : OrderDirection.DESC;
		}

		List<List<Constraint>> constraints = null;
		if(nullableSearchTerm != null) {
			// A trailing wildcard is dropped and the rest is quoted, so the search is a literal
			// substring match: web* is searched as the quoted text web with .* on each side.
			if(nullableSearchTerm.endsWith("*")) {
				nullableSearchTerm = nullableSearchTerm.substring(0, nullableSearchTerm.length() - 1);
			}

			Constraint c = new Constraint();
			// Missing-host queries filter on the source path field, and normal queries filter on
			// the hostname.
			c.setInternalName(loadMissingHosts ? LI_SOURCE_PATH_FIELD : LI_HOSTNAME_FIELD);
			c.setOperator(ConstraintOperator.MATCH);
			c.setValue(".*" + Pattern.quote(nullableSearchTerm) + ".*");
			constraints = new ArrayList<>();
			constraints.add(CollectionUtils.list(new Constraint[]{c}));
		}
		// The threshold keeps only hosts whose last-received value is below it; the outer list is
		// created here if no search term created it earlier.
		if(lastReceivedThreshold != null) {
			Constraint c = new Constraint();
			c.setInternalName(LI_LAST_RECEIVED_FIELD);
			c.setOperator(ConstraintOperator.LESS_THAN);
			c.setValue(String.valueOf(lastReceivedThreshold));
			if(constraints == null) {
				constraints = new ArrayList<>();
			}
			constraints.add(CollectionUtils.list(new Constraint[]{c}));
		}

		String piqlQuery = new PiqlQueryBuilder()
				.constructHostQuery(constraints, sortOrder, nullableSortField, from, to, loadMissingHosts);
		req.setQuery(piqlQuery);
		LogSearchMaster.Iface stub = (LogSearchMaster.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "getIngestionHostInfo");
		return stub.getIngestionHostInfo(req);
	}

	/**
	 * Returns the active count and the total. The total is the figure the response reports, while
	 * active hosts are counted only over the hosts returned for a query starting at 1 with no
	 * upper bound passed. Any failure, including a non-empty error string in the response, is
	 * logged, and the counts reached so far are returned, so an error response yields zero and
	 * zero.
	 */
	private Pair<Integer,Integer> getHostsAndActiveHostsCount()
	{
		int numberOfHosts = 0;
		int numberOfActiveHosts = 0;

		try{
			IngestionHostInfoResponse response = loadHostsFromDB(1, null, null, null,
					null, null, false);
			if(StringUtils.notEmpty(response.getError())) {
				throw new Exception(response.getError());
			}
			numberOfHosts = response.getTotal();
			for (IngestionHostInfo host : response.getHosts()){

				long millis = System.currentTimeMillis();
				long diff= millis - host.lastReceived ;
				long hour = TimeUnit.MILLISECONDS.toHours(diff);

				// toHours truncates, so a host counts as active while its last event is under two
				// hours old: 119 minutes gives 1 and counts, 120 minutes gives 2 and does not.
				if(hour <= 1){
					numberOfActiveHosts++;
				}
			}
		}
		catch(Exception e){
			logger.error("Failed when try loadHostFromDB for Hosts_Agents_Reporters",e);
		}

		return new Pair(numberOfActiveHosts,numberOfHosts);
	}


	private static final String LI_HOSTNAME_FIELD = "hostname";
	private static final String LI_SOURCE_PATH_FIELD = "__li_source_path";
	private static final String LI_LAST_RECEIVED_FIELD = "lastreceived";

	/**
	 * Maps a sort field, ignoring case, onto one of the three known names and accepts sourcePath
	 * as an alias; null, empty or unknown values fall back to last-received.
	 */
	private String validSortField(String nullableSortField) {
		nullableSortField = nullableSortField != null ? nullableSortField.toLowerCase() : "";
		if(LI_HOSTNAME_FIELD.toLowerCase().equals(nullableSortField)) {
			return LI_HOSTNAME_FIELD;
		} else if(LI_SOURCE_PATH_FIELD.toLowerCase().equals(nullableSortField) ||
				"sourcePath".toLowerCase().equals(nullableSortField)) {
			return LI_SOURCE_PATH_FIELD;
		} else {
			return LI_LAST_RECEIVED_FIELD;
		}
	}

	/**
	 * Matches the enum name ignoring case; null or unrecognised text yields DESC.
	 */
	private OrderDirection getOrderDirectionFromString(String sortOrder) {
		for( OrderDirection orderDirection : OrderDirection.values()) {
			if(orderDirection.name().equalsIgnoreCase(sortOrder)) {
				return orderDirection;
			}
		}
		return OrderDirection.DESC;
	}

	/**
	 * A forget time of -1 keeps every agent. Otherwise the time since the agent was last seen is
	 * floored at one second, so with a forget time of 600 an agent seen 599 s ago passes and one
	 * seen 600 s ago does not, and a setting of 1 or less passes no agent.
	 */
	private boolean showedUpInRecentTime(AgentStatusData agent) {
		int forgetAgentsTimeSecs = UIConfigManager.getCollectionAgentConfig().getForgetAgentsTimeSecs();
		if (forgetAgentsTimeSecs == -1) {
			return true;
		}

		long timestamp = agent.getLastSeen();
		long timeDifferenceSecs = Math.max(1L, (System.currentTimeMillis() - timestamp) / 1000L);
		return timeDifferenceSecs < forgetAgentsTimeSecs;
	}

	private void prepareStats(Map.Entry<String, AgentStatusData> entry, Map<String, Integer> stats){


		// Runs once per deserialized agent and updates the shared stats map, using the same
		// under-two-hours activity rule as for hosts; any OS text without windows in any case,
		// even an empty one, is counted as Linux.
		long lastSeenAgent = entry.getValue().getLastSeen();

		long millis = System.currentTimeMillis();
		long diff= millis - lastSeenAgent ;
		long hour = TimeUnit.MILLISECONDS.toHours(diff);

		if(hour <= 1){
			stats.put(NUMBER_OF_ACTIVE_AGENTS, stats.getOrDefault(NUMBER_OF_ACTIVE_AGENTS, 0) + 1);
		}

		//Count windows or linux agents and place it in stats map
		if (entry.getValue().getOs().toLowerCase().contains("windows")){
			//Add windows agent count to stats
			stats.put(NUMBER_OF_WINDOWS_AGENTS, stats.getOrDefault(NUMBER_OF_WINDOWS_AGENTS, 0) + 1);
		}
		else{
			//Add linux agent count to stats
			stats.put(NUMBER_OF_LINUX_AGENTS, stats.getOrDefault(NUMBER_OF_LINUX_AGENTS, 0) + 1);
		}

	}

}
