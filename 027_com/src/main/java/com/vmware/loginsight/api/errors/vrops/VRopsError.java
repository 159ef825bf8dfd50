/*
 * Error codes for the VMware Aria Operations integration, each with a customer-facing message in
 * errorsMap. Jackson writes a constant as the lowercased, package-qualified name that toValue
 * returns, not as the constant itself.
 */
package com.vmware.loginsight.api.errors.vrops;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum  VRopsError {
	CONFIGURATION_DOES_NOT_EXIST,
	CONFIGURATION_ALREADY_EXIST,
	UNAUTHORIZED,
	VROPS_NOT_FOUND,
	HTTP_POST_ADAPTER_INITIALIZATION_FAILURE,
	VROPS_CONNECTION_FAILURE,
	VROPS_ADAPTER_MISSING,
	HOST_OBJECT_MISSING,
	HOST_CONNECTION_PROBLEM,
	VROPS_UPDATE_ERROR;

	/**
	 * Example: VROPS_NOT_FOUND becomes "com.vmware.loginsight.api.errors.vrops.vrops_not_found".
	 */
	public @JsonValue String toValue() {
		return String.format("%s.%s", VRopsError.class.getPackage().getName(), this.toString()).toLowerCase();
	}

	/**
	 * The instance initializer of this anonymous EnumMap subclass fills all ten constants. Any
	 * constant passed to ApiProvidersHelper.raiseApiProvidersException with an empty message
	 * therefore resolves to text rather than null.
	 */
	public static EnumMap<VRopsError, String> errorsMap = new EnumMap<VRopsError, String>(VRopsError.class) {
		private static final long serialVersionUID = -329467364906642552L;

		{
			this.put(CONFIGURATION_ALREADY_EXIST, "Configuration already exist.");
			this.put(CONFIGURATION_DOES_NOT_EXIST, "Configuration does not exist.");
			this.put(UNAUTHORIZED, "Invalid username or password.");
			this.put(VROPS_NOT_FOUND, "VMware Aria Operations not found.");
			this.put(HTTP_POST_ADAPTER_INITIALIZATION_FAILURE, "Could not initialize VMware Aria Operations HTTP Post Adapter.");
			this.put(VROPS_CONNECTION_FAILURE, "Could not connect to VMware Aria Operations.");
			this.put(VROPS_ADAPTER_MISSING, "Adapter object missing.");
			this.put(HOST_OBJECT_MISSING, "Host object missing.");
			this.put(HOST_CONNECTION_PROBLEM, "Host connection problem.");
			this.put(VROPS_UPDATE_ERROR, "VMware Aria Operations configuration update error");
		}
	};

}
