/*
 * Ascending and descending order, each with the string used in SQL and a localized label.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum SortOrder {
    
    DESC("desc", "desc"),
    ASC("asc", "asc");
    
    private String displayName;
    private String sqlString;
    private SortOrder(String sqlString, String displayName) {
        this.sqlString = sqlString;
        this.displayName = displayName;
    }
    
    public String getDisplayName() { return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.SortOrder." + displayName); }

	public String getSqlString() {
		return sqlString;
	}
	
	/**
	 * The input is upper-cased and passed to valueOf, so "asc" gives ASC and an unmatched string
	 * throws IllegalArgumentException; DESC is returned only when orderString is null.
	 */
	public static SortOrder getOrderFromString(String orderString) {
		SortOrder order = null;
		if (orderString != null) {
			order = SortOrder.valueOf(orderString.toUpperCase());
		}
		if (order == null) {
			order = DESC;
		}
		
		return order;
	}
    
}
