/*
 * Holds the salt-minion settings returned by the API, as built by
 * SaltMinionConfigMapper.configToResponse. A null masterType, retryDns or retryDnsCount means the
 * stored value was an empty string, and master is the stored comma-separated text split into
 * entries.
 */
package com.vmware.loginsight.api.providers.salt;

import java.util.List;

public class SaltMinionConfigResponse {

    private List<String> master;

    private String masterType;

    private Integer retryDns;

    private Integer retryDnsCount;

    public List<String> getMaster() {
        return master;
    }

    public void setMaster(List<String> master) {
        this.master = master;
    }

    public String getMasterType() {
        return masterType;
    }

    public void setMasterType(String masterType) {
        this.masterType = masterType;
    }

    public Integer getRetryDns() {
        return retryDns;
    }

    public void setRetryDns(Integer retryDns) {
        this.retryDns = retryDns;
    }

    public Integer getRetryDnsCount() {
        return retryDnsCount;
    }

    public void setRetryDnsCount(Integer retryDnsCount) {
        this.retryDnsCount = retryDnsCount;
    }
}
