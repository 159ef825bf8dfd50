/*
 * Maps the two hit comparisons to integer codes 1 and 2; fromValue returns null for any other
 * code.
 */
package com.vmware.loginsight.commons.contentpack;

public enum HitOperator
{
	LESS_THAN(1),
	GREATER_THAN(2);

	private int value;

	HitOperator(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static HitOperator fromValue(int value) {
		switch (value) {
			case 1:
				return LESS_THAN;
			case 2:
				return GREATER_THAN;
		}
		return null;
	}

}
