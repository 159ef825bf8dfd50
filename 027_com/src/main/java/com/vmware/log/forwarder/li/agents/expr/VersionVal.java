/*
 * Version string value split on dots into parts. Ordering compares parts left to right,
 * numerically when both parse as integers and as strings otherwise. Equality is exact and
 * case-sensitive against the other value's raw text.
 */
package com.vmware.log.forwarder.li.agents.expr;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class VersionVal extends StringVal {
	/**
	 * StringTokenizer skips empty tokens, so 1..2 yields the parts 1 and 2.
	 */
	protected final ArrayList<String> parts = new ArrayList<>();

	public VersionVal(String val) {
		super(val);
		StringTokenizer tokenizer = new StringTokenizer(val, ".");
		while (tokenizer.hasMoreTokens()) {
			parts.add(tokenizer.nextToken());
		}
	}

	@Override
	public String typeStr() {
		return "version";
	}

	@Override
	public String toString() {
		return "\"" + val + "\"";
	}

	@Override
	public String toRawString() {
		return val;
	}

	@Override
	public boolean equals(VarValue value) throws ValueError {
		return val.equals(value.toRawString());
	}

	/**
	 * E.g. 1.10 vs 1.9 gives a positive result because 10 > 9. 1.2 vs 1.2.0 gives -1 because the
	 * left side runs out first, and 1.2.0 vs 1.2 gives 1 through the leftover check.
	 */
	public int compareTo(VersionVal value) {
		ArrayList<String> rightParts = value.parts;
		int i = 0;
		for (String rightToken : rightParts) {
			if (i >= parts.size())
				return -1;
			String leftToken = parts.get(i);
			try {
				int leftTokenVal = Integer.parseInt(leftToken);
				int rightTokenVal = Integer.parseInt(rightToken);
				int comp = Integer.compare(leftTokenVal, rightTokenVal);
				if (comp != 0)
					return comp;
			} catch (NumberFormatException e) {
				// Treat tokens as strings
				int comp = leftToken.compareTo(rightToken);
				if (comp != 0)
					return comp;
			}
			++i;
		}
		if (i < parts.size())
			return 1;
		// Versions match;
		return 0;
	}

	@Override
	public int compareTo(VarValue value) throws ValueError {
		if (!(value instanceof VersionVal)) {
			throw new ValueError("Cannot compare string to " + value.typeStr());
		}
		return compareTo((VersionVal) value);
	}
}
