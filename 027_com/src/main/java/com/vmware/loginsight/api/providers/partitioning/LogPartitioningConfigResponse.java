package com.vmware.loginsight.api.providers.partitioning;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer to adding or changing a data partition. It carries no fields, so it is written as an
 * empty JSON object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogPartitioningConfigResponse {
}
