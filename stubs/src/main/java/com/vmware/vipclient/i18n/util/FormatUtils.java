/*
 * Stand-in for the i18n client library's FormatUtils: fills {0}, {1}, ... placeholders with
 * java.text.MessageFormat.
 */
package com.vmware.vipclient.i18n.util;

import java.text.MessageFormat;
import java.util.Locale;

public class FormatUtils {
    public static String format(String pattern, Object... args) {
        return format(pattern, LocaleUtility.getLocale(), args);
    }

    public static String format(String pattern, Locale locale, Object... args) {
        return new MessageFormat(pattern, locale).format(args);
    }
}
