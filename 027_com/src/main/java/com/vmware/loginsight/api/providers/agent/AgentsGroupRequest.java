/*
 * Request body that describes an agent group: its name, selection criteria, agent configuration,
 * info text, namespace and auto-update flag. The object is filled through its setters.
 * validateAgentsGroupRequest then checks that name and criteria are present and rejects the
 * request with a BAD_REQUEST error otherwise.
 */
package com.vmware.loginsight.api.providers.agent;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

public class AgentsGroupRequest implements Serializable {

    private static final long serialVersionUID = 4991023165696541852L;

    private String criteria;
    private String agentConfig;
    private String name;
    private String info;
    private String cpNamespace;
    /**
     * Uses Boolean rather than boolean, so it stays null when the request omits it.
     */
    private Boolean autoUpdate;

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public String getAgentConfig() {
        return agentConfig;
    }

    public void setAgentConfig(String agentConfig) {
        this.agentConfig = agentConfig;
    }

    /**
     * Only name and criteria are checked. criteria, agentConfig, info, cpNamespace and autoUpdate
     * may be absent without causing an error.
     */
    public void validateAgentsGroupRequest() throws ApiProvidersException{
        ValidationErrors vErrors = new ValidationErrors()
                .required("name")
                .required("criteria")
                .validate(this);

        // Errors for both fields are collected before this check. A request missing both name and
        // criteria therefore gets one exception that lists two field errors.
        if (vErrors.getErrors().size() > 0) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getCpNamespace() {
        return cpNamespace;
    }

    public void setCpNamespace(String cpNamespace) {
        this.cpNamespace = cpNamespace;
    }

    public Boolean getAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(Boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }
}
