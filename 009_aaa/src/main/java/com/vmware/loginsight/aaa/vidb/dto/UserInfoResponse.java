/*
 * OIDC userinfo of a signed-in vIDB user; group names are "name@domain".
 */
package com.vmware.loginsight.aaa.vidb.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UserInfoResponse {
    @JsonProperty("user_name")
    private String userName;
    private String email;
    @JsonProperty("group_names")
    private List<String> groupNames;

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }
}
