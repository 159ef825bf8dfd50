/*
 * Groups forwarder requests submitted together. As a Limitable it reports the number of requests,
 * so a batch of three counts as 3, where a single EventForwarderRequest counts as 1.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.vmware.loginsight.config.Limit;
import com.vmware.loginsight.config.LimitCheckResult;
import com.vmware.loginsight.config.Limitable;
import com.vmware.loginsight.config.LimitsConfig;

import java.util.ArrayList;

public class EventForwarderRequestBatch implements Limitable {
	
	private ArrayList<EventForwarderRequest> forwarders = new ArrayList<>();

	public void setForwarders(ArrayList<EventForwarderRequest> forwarders) {
		this.forwarders = forwarders;
	}

	public ArrayList<EventForwarderRequest> getForwarders() {
		return this.forwarders;
	}

	@Override
	public LimitCheckResult checkLimit(LimitsConfig limitsConfig, Limit limit, int newValue) {
		return null;
	}

	@Override
	public int getValue() {
		return this.forwarders.size();
	}
}
