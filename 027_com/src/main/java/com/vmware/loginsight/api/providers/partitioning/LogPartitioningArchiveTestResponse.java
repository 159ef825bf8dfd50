package com.vmware.loginsight.api.providers.partitioning;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer to an archive location test that passed; the warning names what the check noticed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogPartitioningArchiveTestResponse {

    private String warning;

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }
}
