/*
 * Carries one reported system alert and derives two identifiers from its fields: a readable
 * composite string and a deterministic UUID incident key. Lombok generates the remaining
 * accessors, equality and toString, and customProperties never reads back as null.
 */
package com.vmware.lint.commons.system.alerts.dto;

import com.vmware.lint.commons.system.alerts.enums.CustomPropertyKey;
import com.vmware.lint.commons.system.alerts.enums.SystemAlertStatus;
import com.vmware.lint.commons.system.alerts.enums.SystemAlertType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class SystemAlertDto {

    private String id;

    @NotNull
    private String cspOrgId;

    @NotNull
    private SystemAlertType alertType;

    private String alertName;
    private String alertDescription;
    private long reportedAtMillisUTC;

    @NotNull
    private SystemAlertStatus status;

    private String referenceId;
    private Map<CustomPropertyKey, String> customProperties;
    private Long createdAt;

    public Map<CustomPropertyKey, String> getCustomProperties() {
        // A null field yields a new empty HashMap on each call, so entries put into the returned
        // map are lost while the field stays null.
        return customProperties != null ? customProperties : new HashMap<>();
    }


    /**
     * Unique representation id for the alert
     */
    public String getUniqueRepresentionId() {
        // A null reference becomes No-Ref-ID, e.g. org1:<type>:<status>:No-Ref-ID; a null type or
        // status appears as the text null.
        String refId = getReferenceId() != null ? referenceId : "No-Ref-ID";
        return cspOrgId + ":" + getAlertType() + ":" + getStatus() + ":" + refId;
    }

    /**
     * Incident key for the alert
     */
    public String getIncidentKey() {
        String incidentKeyStr;
        if (referenceId != null) {
            incidentKeyStr = referenceId;
        } else {
            // Without a reference, the org id and the type's string form are joined with no
            // separator, so alerts of the same type in one org share a key.
            incidentKeyStr = cspOrgId + alertType;
        }

        // nameUUIDFromBytes gives an MD5-based version 3 UUID, so equal key strings always map to
        // the same incident key; getBytes uses the platform default charset.
        return UUID.nameUUIDFromBytes(incidentKeyStr.getBytes()).toString();
    }
}
