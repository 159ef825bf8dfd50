package com.vmware.lint.commons.system.alerts.dto;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * Represents system alert configs for CSP Organization.
 */
@Data
public class SystemAlertOrgConfigsDto {

    private String cspOrgId;
    /**
     * Validation rejects a null or empty list; cspOrgId is unchecked.
     */
    @NotEmpty
    private List<SystemAlertConfigDto> configs;
}
