/*
 * Four usage event kinds, each carrying a hyphenated event string.
 */
package com.vmware.loginsight.commons.enums;

public enum UsageEventType {
    LOGIN_EVENT("login-event"),
    SEARCH_EVENT("search-event"),
    CONFIG_EVENT("config-event"),
    STATS_EVENT("stats-event");

    private String eventString;
    private UsageEventType(String attributeString) {
        this.eventString = attributeString;
    }

    public String getEventString() {
        return eventString;
    }

    /**
     * Returns a fresh array of all constants in declaration order on each call.
     */
    public static UsageEventType[] getEventArray() {
        return UsageEventType.values();
    }


}
