/*
 * Lists the forwarder IDs to reset; isForwarderIdsSet treats a null list and an empty list alike
 * as not set.
 */
package com.vmware.loginsight.api.providers.forwarding;

import java.util.List;

public class EventForwarderResetRequest {
	private List<String> forwarderIds;

	public List<String> getForwarderIds() {
		return forwarderIds;
	}

	public void setForwarderIds(List<String> forwarderIds) {
		this.forwarderIds = forwarderIds;
	}

	public boolean isForwarderIdsSet() {
		return forwarderIds != null && !forwarderIds.isEmpty();
	}

}
