/*
 * SCIM group search result from vIDB.
 */
package com.vmware.loginsight.aaa.vidb.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Jackson reads totalResults by field name, and the annotation maps the capitalised "Resources"
 * key onto the list.
 */
public class GroupInfoResponse {
    private int totalResults;
    @JsonProperty("Resources")
    private List<GroupInfo> resources;

    public int getTotalResults() {
        return totalResults;
    }

    public List<GroupInfo> getResources() {
        return resources;
    }

    /**
     * Only the group's display name is kept.
     */
    public static class GroupInfo {
        private String displayName;

        public String getDisplayName() {
            return displayName;
        }
    }
}
