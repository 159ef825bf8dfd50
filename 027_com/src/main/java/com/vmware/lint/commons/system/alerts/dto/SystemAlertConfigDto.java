/*
 * Lombok data holder for the settings of one alert type in an org: enabled state, text, audit
 * fields and free-form custom properties.
 */
package com.vmware.lint.commons.system.alerts.dto;

import com.vmware.lint.commons.system.alerts.enums.SystemAlertType;

import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class SystemAlertConfigDto {

	private String cspOrgId;
	/**
	 * Only alertType has a validation constraint, so bean validation rejects a config whose type
	 * is null.
	 */
	@NotNull
	private SystemAlertType alertType;
	private String name;
	private String description;
	/**
	 * Lombok drops the is prefix for boolean fields, so the accessors are isEnabled() and
	 * setEnabled(); isStateMutable follows the same rule.
	 */
	private boolean isEnabled;
	private String lastUpdatedBy;
	private Long lastUpdatedAt;
	private Map<String, String> customProperties;
	private boolean isStateMutable;
}
