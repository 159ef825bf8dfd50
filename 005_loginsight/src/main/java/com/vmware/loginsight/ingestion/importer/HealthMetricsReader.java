/*
 * Answers health-metric queries from the pending parsing queue, reporting the number of blocks it
 * holds on disk for PENDING_PARSING_QUEUE_DISK_BLOCKS and 0.0 for NOTHING.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.ingestion.queue.IDiskBackedBlockingQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthMetricsReader implements IHealthMetricsReader {
	
	private final IDiskBackedBlockingQueue<MessagesParsingContext> pendingParsingRequests;
	
	public HealthMetricsReader(IDiskBackedBlockingQueue<MessagesParsingContext> pendingParsingRequests)
	{
		this.pendingParsingRequests = pendingParsingRequests;
	}

	@Override
	public Map<HealthMetric, Double> getHealthMetrics(List<HealthMetric> metrics) {
		Map<HealthMetric, Double> map = new HashMap<>();
		for (HealthMetric m : metrics)
		{
			// Any other metric gets no entry in the result, and a metric listed twice just
			// overwrites its own key.
			switch(m)
			{
			case PENDING_PARSING_QUEUE_DISK_BLOCKS:
				map.put(m, (double) pendingParsingRequests.blocksOnDisk()); break;
			case NOTHING:
				map.put(m, 0.0); break;
			}
		}
		return map;
	}

}
