/*
 * The two alert states, each pairing a display label with a short event type: TRIGGERED gives
 * "Triggered" and "trigger", and RESOLVED gives "Resolved" and "resolve".
 */
package com.vmware.lint.commons.system.alerts.enums;

public enum SystemAlertStatus {
    TRIGGERED("Triggered", "trigger"),
    RESOLVED("Resolved", "resolve");

    private String description;
    private String eventType;

    SystemAlertStatus(String description, String eventType) {
        this.description = description;
        this.eventType = eventType;
    }

    public String getDescription() {
        return description;
    }

    public String getEventType() {
        return eventType;
    }
}
