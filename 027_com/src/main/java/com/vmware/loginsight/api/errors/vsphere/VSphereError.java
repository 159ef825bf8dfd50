/*
 * vSphere integration error codes with customer-facing messages in errorsMap; toValue gives the
 * lowercased, package-qualified name that Jackson writes.
 */
package com.vmware.loginsight.api.errors.vsphere;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum VSphereError {
	CONFIGURATION_ALREADY_EXIST,
	CONFIGURATION_DOES_NOT_EXIST,
	UNAUTHORIZED,
	ESXI_HOST_UNREACHABLE,
	NO_ESXI_HOST_CONFIGURED,
	LICENSE_LIMIT;

	public @JsonValue
	String toValue() {
		// Example: LICENSE_LIMIT becomes "com.vmware.loginsight.api.errors.vsphere.license_limit".
		return String.format("%s.%s", VSphereError.class.getPackage().getName(), this.toString()).toLowerCase();
	}

	/**
	 * Unlike the other error maps this field is final, so the map instance cannot be swapped,
	 * though put still changes its contents. All six constants have a message.
	 */
	public static final EnumMap<VSphereError, String> errorsMap = new EnumMap<VSphereError, String>(VSphereError.class) {
		private static final long serialVersionUID = -329467364906642552L;

		{
			this.put(CONFIGURATION_ALREADY_EXIST, "Configuration with specified vCenter Server hostname already exists.");
			this.put(CONFIGURATION_DOES_NOT_EXIST, "Configuration with specified vCenter Server UUID or hostname does not exist.");
			this.put(UNAUTHORIZED, "Invalid username or password.");
			this.put(ESXI_HOST_UNREACHABLE, "ESXi host is unreachable.");
			this.put(NO_ESXI_HOST_CONFIGURED, "Vsphere credentials are valid, but no ESXi host was configured.");
			this.put(LICENSE_LIMIT, "Vsphere license limit reached.");
		}
	};
}
