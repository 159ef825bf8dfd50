/*
 * Checks field names against two forms: a plain word-character name, or a dotted namespace of at
 * least two segments, then a colon, then any non-empty name.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.commons.StringUtils;

import java.util.regex.Pattern;

public class FieldUtils {
	public static boolean isValid(String field) {
		return !StringUtils.empty(field) && FIELD_REGEXP.matcher(field).matches();
	}

	public static boolean isContentPackField(String field) {
		// "com.example.app:status" is valid and contains a colon, so it counts as a content-pack
		// field, while "status" is valid but does not.
		return isValid(field) && field.indexOf(":") > -1;
	}

	private static final String STATIC_FIELD_NAME = "\\w+";
	private static final String DYNAMIC_FIELD_NAME = ".+";
	/**
	 * "app:status" fails because the namespace needs at least one dot, while "a.b:status" passes.
	 */
	private static final Pattern FIELD_REGEXP = Pattern.compile('(' + STATIC_FIELD_NAME + ")|([a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9_\\-]+)+:" + DYNAMIC_FIELD_NAME + ')');
}
