/*
 * Stand-in for the i18n client library's LocaleUtility: the locale is the JVM's default locale;
 * messages are written in English, the source locale.
 */
package com.vmware.vipclient.i18n.util;

import java.util.Locale;

public class LocaleUtility {
    public static Locale defaultLocale = Locale.getDefault();

    private static final Locale sourceLocale = Locale.ENGLISH;

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static Locale getSourceLocale() {
        return sourceLocale;
    }
}
