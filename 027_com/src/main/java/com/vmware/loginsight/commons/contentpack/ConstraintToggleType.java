/*
 * Lists the constraint toggle modes, each rendering its display name as a localized message looked
 * up from a fixed key prefix plus its own suffix.
 */
package com.vmware.loginsight.commons.contentpack;

import com.vmware.loginsight.i18n.I18nUtil;

public enum ConstraintToggleType {
	ALL("all"), ANY("any"), NONE("");

	private final String displayName;

	ConstraintToggleType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ConstraintToggleType." + displayName);
	}
}
