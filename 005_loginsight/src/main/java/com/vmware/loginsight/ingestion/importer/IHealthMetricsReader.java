package com.vmware.loginsight.ingestion.importer;

import java.util.List;
import java.util.Map;

public interface IHealthMetricsReader {
	
	/**
	 * Retrieves health metrics values for requested metrics
	 * @param metrics - list of metrics to get indexed on metric
	 * @return - a Map of the requested metric values that are supported
	 */
	public Map<HealthMetric, Double> getHealthMetrics(List<HealthMetric> metrics);

}
