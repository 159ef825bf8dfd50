/*
 * Tenant administrator token returned by vIDB.
 */
package com.vmware.loginsight.aaa.vidb.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keeps just the access_token value, mapped to accessToken by the annotation.
 */
public class TenantAdminTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
