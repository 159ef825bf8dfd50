/*
 * SCIM user search result from vIDB.
 */
package com.vmware.loginsight.aaa.vidb.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Same shape as the group search reply: totalResults plus the capitalised "Resources" list, here
 * holding users.
 */
public class UserListResponse {
    private int totalResults;
    @JsonProperty("Resources")
    private List<UserInfo> resources;

    public int getTotalResults() {
        return totalResults;
    }

    public List<UserInfo> getResources() {
        return resources;
    }

    /**
     * Each list stays null when its key is absent from the reply, so callers test for null before
     * iterating.
     */
    public static class UserInfo {
        private String userName;
        private List<Email> emails;
        private List<GroupRef> groups;

        public String getUserName() {
            return userName;
        }

        public List<Email> getEmails() {
            return emails;
        }

        public List<GroupRef> getGroups() {
            return groups;
        }
    }

    /**
     * Group references keep only the display name.
     */
    public static class GroupRef {
        private String display;

        public String getDisplay() {
            return display;
        }
    }

    /**
     * Only the address value of each email is kept.
     */
    public static class Email {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
