/*
 * Pairs inclusive and exclusive with the stored integers 0 and 1.
 */
package com.vmware.loginsight.commons.enums;

public enum FilterType {

	inclusive(0), 
	exclusive(1);

	int dbVal;

	private FilterType(int val) {
		dbVal = val;
	}

	public int getValue() {
		return dbVal;
	}

	/**
	 * Any integer other than 0 or 1 gives null, so callers must handle that case.
	 */
	public static FilterType getFilterType(int type) {
		if (type == inclusive.getValue()) {
			return inclusive;
		} else if (type == exclusive.getValue()) {
			return exclusive;
		}
		return null;
	}

}
