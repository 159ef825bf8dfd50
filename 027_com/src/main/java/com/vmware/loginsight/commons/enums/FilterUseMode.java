/*
 * Maps three filter-use modes to the stored integers 0 to 2.
 */
package com.vmware.loginsight.commons.enums;

public enum FilterUseMode {
	none(0),
	last_used_filter(1),
	saved_filter(2);
	
	private int mode;
	
	FilterUseMode(int mode) {
		this.mode = mode;
	}
	
	public int getValue() {
		return this.mode;
	}
	
	/**
	 * Unknown integers, including negatives, fall back to none rather than null.
	 */
	public static FilterUseMode getMode(int modeValue) {
		switch (modeValue) {
			case 0: return none;
			case 1: return last_used_filter;
			case 2: return saved_filter;
		}
		return none;
	}
}
