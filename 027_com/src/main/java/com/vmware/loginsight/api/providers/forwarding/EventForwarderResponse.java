/*
 * Outgoing view of a forwarder: the shared EventForwarderApiModel fields plus its id and an
 * optional stats snapshot. It can be built from a stored EventTargetDef, taking its id, or from
 * individual field values. convertToConfig carries the id back into the EventTargetDef, so
 * converting a response and then back keeps the forwarder's identity. Stats are attached
 * separately through setForwarderStats.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.ingestion.forwarding.EventForwarderStatus;
import com.vmware.loginsight.ingestion.forwarding.EventTargetDef;

import java.io.Serializable;
import java.util.TreeMap;

public class EventForwarderResponse extends EventForwarderApiModel implements Serializable {

	private static final long serialVersionUID = 1396206787545061387L;
	private String id;
	private EventForwarderStatsResponse forwarderStats;

	public EventForwarderResponse() {
		// do nothing
	}
	
	public EventForwarderResponse(EventTargetDef forwarder) {
		super(forwarder);
		this.id = forwarder.getId();
	}
	
	public EventForwarderResponse(String id, String name, String host, 
			Integer port, String protocol, Boolean sslEnabled, Integer workersCount,
			Integer refreshInterval, Integer diskCacheSize, TreeMap<String, String> tags, String filter, 
			String transportProtocol, Boolean forwardComplementaryFields) {
		super(name, host, port, protocol, sslEnabled, workersCount, refreshInterval, diskCacheSize, tags,
				filter, transportProtocol, forwardComplementaryFields);
		this.id = id;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setForwarderStats(EventForwarderStatsResponse forwarderStats) {
		this.forwarderStats = forwarderStats;
	}
	
	/**
	 * The base conversion leaves the id unset, so it is copied here after the config is built.
	 */
	@Override
	public EventTargetDef convertToConfig() throws ApiProvidersException {
		EventTargetDef config = super.convertToConfig();
		config.setId(this.getId());
		return config;
	}

	/**
	 * Copies state, rate and the forwarded and dropped counts into final fields once, at
	 * construction, so the snapshot doesn't change when the status object later does.
	 */
	public static class EventForwarderStatsResponse {

		private final EventForwarderStatus.State state;
		private final float rate;
		private final long logsForwarded;
		private final long logsDropped;

		public EventForwarderStatsResponse(EventForwarderStatus forwarderStatus) {
			this.state = forwarderStatus.getCurrentState();
			this.rate = forwarderStatus.getLastStoredRate();
			this.logsForwarded = forwarderStatus.getForwardedEvents();
			this.logsDropped = forwarderStatus.getDroppedEvents();
		}
	}

}
