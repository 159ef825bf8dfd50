/*
 * Wraps a string operand for expression evaluation: equality and ordering ignore case and accept
 * only StringVal instances. A value built from text with a wildcard also carries a compiled
 * pattern, so it can serve as the right side of a glob match. toString gives a quoted, escaped
 * literal, while toRawString gives the text unchanged.
 */
package com.vmware.log.forwarder.li.agents.expr;

import com.vmware.log.forwarder.li.agents.utils.RegexUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringVal extends VarValue {
	protected final String val;
	/**
	 * Null unless the text has a wildcard; compiled case-insensitive and with DOTALL so a wildcard
	 * also spans line breaks.
	 */
	protected final Pattern pattern;

	public StringVal(String val) {
		this.val = val;
		if (RegexUtils.hasWildcard(val)) {
			String regex = RegexUtils.globToRegex(val);
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		} else {
			pattern = null;
		}
	}

	@Override
	public String typeStr() {
		return "string";
	}

	@Override
	public String toString() {
		return "\"" + escapeStr(val) + "\"";
	}

	@Override
	public String toRawString() {
		return val;
	}

	@Override
	public boolean equals(VarValue value) throws ValueError {
		if (!(value instanceof StringVal)) {
			throw new ValueError("Cannot compare string to " + value.typeStr());
		}
		return val.equalsIgnoreCase(((StringVal) value).val);
	}

	@Override
	public boolean matches(VarValue right) throws ValueError {
		// The right side's pattern, if it has one, is tested against this value first; a right
		// side without a pattern falls back to case-insensitive equality.
		return right.matchesString(val) || this.equals(right);
	}

	@Override
	public int compareTo(VarValue value) throws ValueError {
		if (!(value instanceof StringVal)) {
			throw new ValueError("Cannot compare string to " + value.typeStr());
		}
		return val.compareToIgnoreCase(((StringVal) value).val);
	}

	@Override
	protected boolean matchesString(String leftStr) {
		if (pattern != null) {
			Matcher matcher = pattern.matcher(leftStr);
			if (matcher.matches())
				return true;
		}
		return false;
	}

	/**
	 * Backslash and double quote get a leading backslash, and newline, CR and tab become their
	 * backslash escapes; e.g. a"b becomes a\"b.
	 */
	protected static String escapeStr(String str) {
		char[] chars = str.toCharArray();
		StringBuilder ret = new StringBuilder();
		for (char ch : chars) {
			switch (ch) {
			case '\\':
			case '"':
				ret.append("\\" + ch);
				break;
			case '\n':
				ret.append("\\n");
				break;
			case '\r':
				ret.append("\\r");
				break;
			case '\t':
				ret.append("\\t");
				break;
			default:
				ret.append(ch);
			}
		}
		return ret.toString();
	}
}
