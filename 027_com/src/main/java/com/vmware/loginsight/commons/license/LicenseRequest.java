package com.vmware.loginsight.commons.license;

/**
 * A request to add a licence, holding its key. The no-argument constructor and setter serve JSON
 * binding of request bodies.
 */
public class LicenseRequest {
    private String key;

    public LicenseRequest() {
    }

    public LicenseRequest(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
