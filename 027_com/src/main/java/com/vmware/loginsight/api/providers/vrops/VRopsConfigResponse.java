package com.vmware.loginsight.api.providers.vrops;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Answer to testing, adding, or changing the vRealize Operations settings: what happened (info) and what the
 * user should know (warning), each left out when not set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VRopsConfigResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String info;
    private String warning;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }
}
