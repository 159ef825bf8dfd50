/*
 * String variable value whose equality and ordering ignore case; text containing wildcards also
 * gets a compiled pattern for =~ matching.
 */
package com.vmware.loginsight.commons.expr;

import com.vmware.log.forwarder.li.agents.utils.RegexUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringVal extends VarValue {
	protected final String val;

	protected final Pattern pattern;

	public StringVal(String val) {
		this.val = val;

		if (RegexUtils.hasWildcard(val)) {
			String regex = RegexUtils.globToRegex(val);
			// The pattern is case-insensitive and uses DOTALL, so it can also match across line
			// breaks; plain text leaves pattern null and matching falls back to equality.
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		} else {
			pattern = null;
		}
	}

	public String typeStr() {
		return "string";
	}

	public String toString() {
		return "\"" + escapeStr(val) + "\"";
	}

	public String toRawString() {
		return val;
	}

	public boolean equals(VarValue value) throws ValueError {
		if (!(value instanceof StringVal)) {
			throw new ValueError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.StringVal.cannotCompareString",
					value.typeStr()));
		}

		// "ABC" equals "abc"; a non-string argument throws ValueError rather than returning false.
		return this.val.equalsIgnoreCase(((StringVal) value).val);
	}

	public boolean matches(VarValue right) throws ValueError {
		// Double dispatch: the right value tests its own pattern against this text, and
		// case-insensitive equality decides if that fails.
		return right.matchesString(this.val) || equals(right);
	}

	public int compareTo(VarValue value) throws ValueError {
		if (!(value instanceof StringVal)) {
			throw new ValueError(I18nUtil.getMessage("com.vmware.loginsight.commons.expr.StringVal.cannotCompareString",
					value.typeStr()));
		}

		// compare case insensitive
		return this.val.compareToIgnoreCase(((StringVal) value).val);
	}

	protected boolean matchesString(String leftStr) {
		if (pattern != null) {
			Matcher matcher = pattern.matcher(leftStr);
			if (matcher.matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reverses the lexer's string escapes so toString output lexes back to the same text; for
	 * example, a"b becomes a\"b.
	 */
	protected static String escapeStr(String str) {
		char[] chars = str.toCharArray();
		StringBuilder ret = new StringBuilder();
		for (char ch : chars) {
			switch (ch) {
			case '"':
			case '\\':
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
				break;
			}
		}

		return ret.toString();
	}
}
