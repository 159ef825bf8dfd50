/*
 * Enumerates license kinds and builds a two-part localized label from the type's own message key
 * and a suffix key.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum LicenseType {

	OSI("osi"), 
	CPU("cpu"), 
	CORE("core"), 
	TAP("development"), 
	VC("vcenter"), 
	SUITE_HYBRID("suite_hybrid"),
	NSX_CPU("nsx_cpu"), 
	NSX_CCU("nsx_concurrent_user"),
	NSX_INVALID("nsx_invalid"),
	NSX_TERM("nsx_term"),
	NO_LONGER_SUPPORTED("no_longer_supported");
	
	private String displayName;
	/**
	 * These fields are not static, so each constant holds its own copy of the key fragments.
	 */
	private final String FULL_CLASS_NAME = "com.vmware.loginsight.commons.enums.LicenseType.";
	private final String FULL = "full";
	private final String LIMITED = "limited";
	private final String SPACE = " ";

	private LicenseType(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * VC is the only type paired with the "limited" suffix message; every other type gets "full".
	 * The two translated parts are joined by a single space.
	 */
	public String getDisplayName() {
		String wName;
		if (this == LicenseType.VC) {
			wName = I18nUtil.getMessage(FULL_CLASS_NAME + displayName) + SPACE + I18nUtil.getMessage(FULL_CLASS_NAME + LIMITED);
		} else {
			wName = I18nUtil.getMessage(FULL_CLASS_NAME + displayName) + SPACE + I18nUtil.getMessage(FULL_CLASS_NAME + FULL);
		}
		return wName;
	}
	
	
}
