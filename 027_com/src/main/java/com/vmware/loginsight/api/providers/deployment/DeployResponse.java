/*
 * Reply from a deployment step giving where the master and the worker can be reached, the worker's
 * port and token, and the master's UI port. All fields are boxed and unvalidated, so a port left
 * unset reads as null rather than zero.
 */
package com.vmware.loginsight.api.providers.deployment;

import java.io.Serializable;

public class DeployResponse implements Serializable {
    /**
     * Fixed serial version: adding or removing fields keeps this value, so serialized copies of
     * either shape still deserialize, with missing fields left null.
     */
    private static final long serialVersionUID = 8318416536831578853L;

    private String masterAddress;
    private String workerAddress;
    private Integer workerPort;
    private String workerToken;
    private Integer masterUiPort;

    public String getMasterAddress() {
        return masterAddress;
    }

    public void setMasterAddress(String masterAddress) {
        this.masterAddress = masterAddress;
    }

    public String getWorkerAddress() {
        return workerAddress;
    }

    public void setWorkerAddress(String workerAddress) {
        this.workerAddress = workerAddress;
    }

    public Integer getWorkerPort() {
        return workerPort;
    }

    public void setWorkerPort(Integer workerPort) {
        this.workerPort = workerPort;
    }

    public String getWorkerToken() {
        return workerToken;
    }

    public void setWorkerToken(String workerToken) {
        this.workerToken = workerToken;
    }

    public Integer getMasterUiPort() {
        return masterUiPort;
    }

    public void setMasterUiPort(Integer masterUiPort) {
        this.masterUiPort = masterUiPort;
    }


}
