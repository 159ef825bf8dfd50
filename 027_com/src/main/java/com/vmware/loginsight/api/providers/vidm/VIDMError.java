/*
 * Lists the failure kinds reported for identity-manager calls. Each kind is paired with a
 * user-facing message, and each serializes to JSON as a lowercase code qualified by its package.
 */
package com.vmware.loginsight.api.providers.vidm;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum VIDMError {
    WRONG_CREDENTIALS,
    FORBIDDEN_FOR_USER,
    UNEXPECTED_RESPONSE;
    /**
     * Every constant has an entry, filled by the instance initializer of this anonymous EnumMap
     * subclass.
     */
    public static EnumMap<VIDMError, String> errorsMap = new EnumMap<VIDMError, String>(VIDMError.class) {
        private static final long serialVersionUID = 5962107059575037570L;
        {
            put(VIDMError.WRONG_CREDENTIALS, "Unable to authorize to Workspace ONE Access instance with provided credentials.");
            put(VIDMError.FORBIDDEN_FOR_USER, "Requested action is forbidden for the requesting user.");
            put(VIDMError.UNEXPECTED_RESPONSE, "Received unexpected response from the specified Workspace ONE Access instance.");
        }
    };

	@JsonValue
	public String toValue() {
		// Example: WRONG_CREDENTIALS serializes as
		// com.vmware.loginsight.api.providers.vidm.wrong_credentials. Renaming the package or a
		// constant changes the emitted value.
		return String.format("%s.%s", VIDMError.class.getPackage().getName(), this.toString()).toLowerCase();
	}
}
