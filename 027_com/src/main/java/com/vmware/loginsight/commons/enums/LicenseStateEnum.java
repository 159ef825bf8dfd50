/*
 * Lists license states, each translated through the message bundle under the class-qualified
 * prefix plus its lower-case name, for example a key ending ".expired".
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum LicenseStateEnum {

	ERROR("error"), 
	ACTIVE("active"),
	EXPIRED("expired"),
	UNINITIALIZED("uninitialized"),
	DELETED("deleted"),
	LIMITED("limited");

	private String displayName;

	private LicenseStateEnum(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.LicenseStateEnum." + displayName);
	}

}
