/*
 * Version value split into dot-separated parts and ordered part by part, numerically where both
 * parts are integers; equality stays an exact string test.
 */
package com.vmware.loginsight.commons.expr;

import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class VersionVal extends StringVal {
	protected final ArrayList<String> parts = new ArrayList<String>();

	public VersionVal(String val) {
		super(val);

		// StringTokenizer drops empty parts, so "1..2" yields the parts 1 and 2.
		StringTokenizer tokenizer = new StringTokenizer(val, ".");
		while (tokenizer.hasMoreTokens()) {
			parts.add(tokenizer.nextToken());
		}
	}

	public String typeStr() {
		return "version";
	}

	public String toString() {
		return "\"" + this.val + "\"";
	}

	public String toRawString() {
		return this.val;
	}

	/**
	 * Unlike StringVal, this test is case-sensitive on raw text and accepts any type; a value with
	 * no raw form throws ValueError.
	 */
	public boolean equals(VarValue value) throws ValueError {
		return this.val.equals(value.toRawString());
	}

	/**
	 * Example: 1.10 against 1.9 compares 10 with 9 and returns 1; 1.2 against 1.2.0 runs out of
	 * left parts and returns -1.
	 */
	public int compareTo(VersionVal value) {
		ArrayList<String> rightParts = value.parts;
		int i = 0;
		for (String rightToken : rightParts) {
			if (i < parts.size()) {
				String leftToken = parts.get(i);
				try {
					int leftTokenVal = Integer.parseInt(leftToken);
					int rightTokenVal = Integer.parseInt(rightToken);

					int comp = Integer.compare(leftTokenVal, rightTokenVal);
					if (comp != 0) {
						return comp;
					}

				} catch (NumberFormatException e) {
					// If either part is not an integer, the two parts are compared as strings
					// instead.
					int comp = leftToken.compareTo(rightToken);
					if (comp != 0) {
						return comp;
					}
				}

				i++;
			} else {
				// right has more parts... it's greater
				return -1;
			}
		}

		// here if all parts match for number of tokens in left, check if
		// dangling parts in left
		if (i < parts.size()) {
			// left has more parts, it's greater
			return 1;
		}
		// they are equal
		return 0;
	}

	/**
	 * Rejects non-version values before delegating to the part-wise overload.
	 */
	public int compareTo(VarValue value) throws ValueError {
		if (!(value instanceof VersionVal)) {
			throw new ValueError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.VersionVal.cannotCompareString",
					value.typeStr()));
		}

		return this.compareTo((VersionVal) value);
	}

}
