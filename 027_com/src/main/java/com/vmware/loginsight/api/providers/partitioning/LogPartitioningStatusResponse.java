/*
 * Holds a partition's id, size and oldest log time, and renders them for the UI as a JSON object
 * with those three keys.
 */
package com.vmware.loginsight.api.providers.partitioning;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

public class LogPartitioningStatusResponse {
	private String id;
	private long partitionSize;
	private long oldestLogTime;

	public LogPartitioningStatusResponse(String id, long size, long time) {
		this.id = id;
		this.partitionSize = size;
		this.oldestLogTime = time;
	}

	/**
	 * Leaves id null and both numbers at zero until the setters or a deserializer fill them.
	 */
	LogPartitioningStatusResponse() {
	}

	public String getId() {
		return id;
	}

	public void setPartitionSize(long size) {
		this.partitionSize = size;
	}

	public long getPartitionSize() {
		return partitionSize;
	}

	public void setOldestLogTime(long time) {
		this.oldestLogTime = time;
	}

	public long getOldestLogTime() {
		return oldestLogTime;
	}

	/**
	 * Builds a new node each call from the current values, so later setter calls do not change a
	 * node already returned.
	 */
	public ObjectNode toUIJson() {
		ObjectNode targetObj = JsonUtils.newObject();
		targetObj.put("id", this.getId());
		targetObj.put("partitionSize", this.getPartitionSize());
		targetObj.put("oldestLogTime", this.getOldestLogTime());

		return targetObj;
	}
}
