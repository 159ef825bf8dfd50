/*
 * Maps three source kinds to the stored integers 0 to 2.
 */
package com.vmware.loginsight.commons.enums;

public enum SourceType {

	NOSOURCE(0),
	REPOSITORY(1),
	UPLOADED(2);
	
	private final int dbVal;
	
	private SourceType(int val) {
		dbVal = val;
	}
	
	/**
	 * Converts an integer back to a constant; anything outside 0 to 2 yields null.
	 */
	public static SourceType getValue(int type) {
		if (type == NOSOURCE.getValue()) {
			return NOSOURCE;
		} else if (type == REPOSITORY.getValue()) {
			return REPOSITORY;
		} else if (type == UPLOADED.getValue()) {
			return UPLOADED;
		}
		
		return null;
	}
	
	public int getValue() {
		return dbVal;
	}
}
