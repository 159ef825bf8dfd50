/*
 * Carries the five watermark fields between the API and WatermarkConfig, in both directions. The
 * config constructor copies every field out of a stored configuration. getWatermarkConfig builds a
 * new configuration from the fields. getValidationErrors checks the fields required before a full
 * replace. toString gives the text used in audit lines.
 */
package com.vmware.loginsight.api.providers.watermark;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.WatermarkConfig;

import java.io.Serializable;

public class WatermarkRequestAndResponse implements Serializable {
    private static final long serialVersionUID = -4477825048148106040L;

    private String deployedBy;
    private String version;
    private String managedBy;
    private String instanceId;
    private String logToken;

    public WatermarkRequestAndResponse() {}

    /**
     * Copies all five values as they are, including nulls, so the object mirrors the stored
     * configuration exactly.
     */
    public WatermarkRequestAndResponse(WatermarkConfig config) {
        deployedBy = config.getDeployedBy();
        version = config.getVersion();
        managedBy = config.getManagedBy();
        instanceId = config.getInstanceId();
        logToken = config.getLogToken();
    }

    public String getDeployedBy() {
        return deployedBy;
    }

    public void setDeployedBy(String deployedBy) {
        this.deployedBy = deployedBy;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(String managedBy) {
        this.managedBy = managedBy;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getLogToken() { return logToken; }

    public void setLogToken(String logToken) { this.logToken = logToken; }

    /**
     * logToken is left out, so this text can go into audit logs without exposing the token.
     */
    @Override
    public String toString() {
        return "{deployedBy=" + deployedBy + ", version=" + version + ", managedBy=" + managedBy
                + ", instanceId=" + instanceId + "}";
    }

    /**
     * Only deployedBy, managedBy and instanceId are mandatory; version and logToken may be absent.
     */
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors();

        return vErrors
            .required("deployedBy")
            .required("managedBy")
            .required("instanceId")
            .validate(this);
    }

    /**
     * The three required fields are always set, even when null. logToken and version are set only
     * when non-null, so a null leaves whatever default WatermarkConfig's constructor gives.
     */
    public WatermarkConfig getWatermarkConfig() {
        WatermarkConfig config = new WatermarkConfig();
        config.setDeployedBy(deployedBy);
        config.setInstanceId(instanceId);
        config.setManagedBy(managedBy);
        if (logToken != null) {
            config.setLogToken(logToken);
        }
        if (version != null) {
            config.setVersion(version);
        }
        return config;
    }
}
