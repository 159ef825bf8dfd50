/*
 * Wraps the set of rule requests that LogMaskProvider.addBatch hands to add one at a time; a null
 * set makes addBatch reject the whole batch.
 */
package com.vmware.loginsight.api.providers.logMask;

import java.util.Set;

/**
 * Represents multiple rules to create
 */
public class LogMaskBatchRequest {
    private Set<LogMaskRequest> logMaskRules;

    public void setLogMaskRules(Set<LogMaskRequest> logMaskRules) {
        this.logMaskRules = logMaskRules;
    }

    public Set<LogMaskRequest> getLogMaskRules() {
        return logMaskRules;
    }
}
