package com.vmware.loginsight.config;

/**
 * Helper class to make/read configuration safely.
 */
public final class SafeConfigHelper {

    public static String REDACTED_CONFIG = "redacted";

    /**
     * If string contains 'pass' (in any case) return 'redacted', if it is null return an empty string,
     * otherwise return the original string.
     * @param text text to process
     * @return processed text
     */
    public static String safeConfigText(String text)
    {
        if (text == null)
        {
            return "";
        }
        // The match is case-insensitive and can occur anywhere, so "Password" and "bypass" both
        // return the redacted marker.
        if (text.toLowerCase().indexOf("pass") >= 0)
        {
            return REDACTED_CONFIG;
        }
        else
        {
            return text;
        }
    }

}
