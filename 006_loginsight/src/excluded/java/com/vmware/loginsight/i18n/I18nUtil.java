/*
 * Wraps message lookup in one fixed bundle and encodes a message key with its parameters as a JSON
 * string, so the key can be translated later. getMessage resolves a key in the current or a given
 * locale. encodeKey writes {"key":..., "params":[...]}, and decodeKey parses that back, looks up
 * the key and fills in the parameters.
 */
package com.vmware.loginsight.i18n;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.vipclient.i18n.util.LocaleUtility;

import java.util.Locale;

public class I18nUtil {

	private static final String I18N_MESSAGES = "com.vmware.loginsight.i18n.messages";
	private static final String KEY = "key";
	private static final String PARAMS = "params";

	public static String getMessage(String key, Object... args) {
		Locale locale = LocaleUtility.getLocale();
		return com.vmware.vipclient.i18n.I18nUtil.getMessageByComponentAndBundle("JAVA", I18N_MESSAGES, locale, key, args);
	}

	public static String getMessage(Locale locale, String key, Object... args) {
		return com.vmware.vipclient.i18n.I18nUtil.getMessageByComponentAndBundle("JAVA", I18N_MESSAGES, locale, key, args);
	}

	/**
	 * The first argument becomes the key and the rest become params in order. For example, ("a",
	 * "x", "y") gives {"key":"a","params":["x","y"]}. With no arguments the result is an empty
	 * string, not JSON.
	 */
	public static String encodeKey(String... args) {
		if (args.length < 1) {
			return "";
		}
		ObjectNode o = JsonUtils.newObject();
		ArrayNode array = JsonUtils.newArray();
		o.put(KEY, args[0]);
		for (int i = 1; i < args.length; i++) {
			array.add(args[i]);
		}
		o.put(PARAMS, array);
		return o.toString();
	}

	public static String decodeKey(String json) {
		return decodeKey(json, LocaleUtility.getLocale());
	}

	/**
	 * The input is returned unchanged when it is null or empty, or when parsing yields null or an
	 * empty object.
	 */
	public static String decodeKey(String json, Locale locale) {
		if (json == null || json.equals("")) {
			return json;
		}
		ObjectNode obj = JsonUtils.parseToObject(json);
		if (obj == null || obj.size() == 0) {
			return json;
		}
		String[] params = new String[0];
		JsonNode ja = obj.get(PARAMS);
		if (ja != null) {
			// Assumes "params" is an array. A non-text element becomes a null parameter through
			// textValue.
			ArrayNode array = (ArrayNode) ja;
			params = new String[array.size()];
			for (int i = 0; i < array.size(); i++) {
				JsonNode node = array.get(i);
				params[i] = node == null ? null : node.textValue();
			}
		}
		String key = JsonUtils.getString(obj, KEY);
		String msg = getMessage(locale, key);
		// A lookup that returns the key itself counts as not found, so the key is returned
		// unformatted. With no params the message is returned as is.
		return msg.equals(key) ? key :
			params.length == 0 ? msg : com.vmware.vipclient.i18n.I18nUtil.format(msg, params);
	}

}
