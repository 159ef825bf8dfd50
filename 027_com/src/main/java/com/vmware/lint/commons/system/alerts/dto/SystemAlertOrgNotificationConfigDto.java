/*
 * Holds one org's system alert recipients, as email addresses and webhook config ids that
 * validation requires to be non-null, plus last-update details.
 */
package com.vmware.lint.commons.system.alerts.dto;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class SystemAlertOrgNotificationConfigDto {
    private String cspOrgId;

    @NotNull
    private List<String> emailRecipients;

    @NotNull
    private List<String> webhookConfigIds;

    private String lastUpdatedBy;
    private Long lastUpdatedAt;
}
