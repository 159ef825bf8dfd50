/*
 * Two license versions, each with a localized label.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum LicenseVersion {

	LIMITED("limited"), 
	STANDARD("standard");

	private String displayName;

	private LicenseVersion(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.LicenseVersion." + displayName);
	}
	
	/**
	 * toString is not overridden, so this lower-cases the constant name and gives "limited" or
	 * "standard".
	 */
	public String configValue() {
	    return this.toString().toLowerCase();
	}
	
	

}
