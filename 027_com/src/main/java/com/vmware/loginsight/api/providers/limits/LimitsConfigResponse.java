package com.vmware.loginsight.api.providers.limits;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer to a limit edit. It carries no fields, so it is written as an empty JSON object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LimitsConfigResponse {
}
