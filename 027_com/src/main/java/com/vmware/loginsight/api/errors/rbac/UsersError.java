/*
 * User error codes, each paired with a customer-facing message in errorsMap, that Jackson writes
 * as the lowercased, package-qualified constant name via toValue.
 */
package com.vmware.loginsight.api.errors.rbac;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum UsersError {
	USER_DOES_NOT_EXIST,
	USER_ALREADY_EXISTS,
	INVALID_AD_USER,
	INVALID_VIDM_USER,
	INVALID_VIDB_USER,
	CANNOT_SELF_REMOVE,
	CANNOT_MAKE_SUCH_MODIFICATION_ON_AD_USER,
	CANNOT_MAKE_SUCH_MODIFICATION_ON_VIDM_USER;

	/**
	 * Example: CANNOT_SELF_REMOVE serializes as
	 * "com.vmware.loginsight.api.errors.rbac.cannot_self_remove"; it shares its package prefix
	 * with UserGroupsError, so only the constant part tells the two enums apart.
	 */
	public @JsonValue String toValue() {
		return String.format("%s.%s", UsersError.class.getPackage().getName(), this.toString()).toLowerCase();
	}

	/**
	 * Every constant gets an entry, so a lookup never returns null. The order of the put calls
	 * does not matter, since EnumMap keeps ordinal order.
	 */
	public static EnumMap<UsersError, String> errorsMap = new EnumMap<UsersError, String>(UsersError.class) {
		private static final long serialVersionUID = -7993054652862501330L;
		{
			this.put(USER_DOES_NOT_EXIST, "Specified user does not exist.");
			this.put(USER_ALREADY_EXISTS, "Specified user already exists.");
			this.put(INVALID_AD_USER, "Unable to retrieve information about this user from AD.");
			this.put(INVALID_VIDM_USER, "Unable to retrieve information about this user from Workspace ONE Access.");
			this.put(CANNOT_SELF_REMOVE, "The user cannot remove himself.");
			this.put(CANNOT_MAKE_SUCH_MODIFICATION_ON_AD_USER, "Specified action cannot be done for AD user.");
			this.put(CANNOT_MAKE_SUCH_MODIFICATION_ON_VIDM_USER, "Specified action cannot be done for Workspace ONE Access user.");
			this.put(INVALID_VIDB_USER, "Unable to retrieve information about this user from VMWare SSO.");
		}
	};
}
