/*
 * Turns a glob into a regex string and tells whether a term holds the glob wildcards * and ?.
 */
package com.vmware.log.forwarder.li.agents.utils;

/**
 * <p>This utility serves following regex functions</p>
 */
public class RegexUtils {

    /**
     * Converts the glob pattern to the standard regex pattern.
     */
    public static String globToRegex(String glob) {
        StringBuilder pattern = new StringBuilder();
        // Anchored with ^ and $ so the whole input must match, not just a part of it.
        pattern.append("^");

        char nextChar;
        for(int i = 0; i < glob.length(); i++) {
            switch(glob.charAt(i)) {
                case '?':
                    pattern.append(".");
                    break;
                // Regex metacharacters are escaped to match themselves; e.g. "a.b*" becomes
                // "^a\.b.*$".
                case '[':
                case ']':
                case '(':
                case ')':
                case '{':
                case '}':
                case '+':
                case '^':
                case '$':
                case '-':
                case '|':
                case '.':
                    pattern.append("\\");
                    pattern.append(glob.charAt(i));
                    break;
                case '*':
                    pattern.append(".");
                    pattern.append(glob.charAt(i));
                    break;
                // Only \?, \* and \\ pass through as escaped literals; a backslash before any
                // other character, or at the end, is dropped.
                case '\\':
                    if (i + 1 < glob.length()) {
                        nextChar = glob.charAt(i + 1);
                        if (nextChar == '?' || nextChar == '*' || nextChar == '\\') {
                            pattern.append('\\');
                            pattern.append(nextChar);
                            i++;
                        }
                    }
                    break;
                // A doubled & is escaped because && means class intersection in Java regex.
                case '&':
                    // If a & is followed by another &, then escape both
                    if (i + 1 < glob.length() && glob.charAt(i + 1) == '&') {
                        pattern.append("\\&\\&");
                        i++;
                    } else {
                        pattern.append('&');
                    }
                    break;
                default:
                    pattern.append(glob.charAt(i));
                    break;
            }
        }
        pattern.append("$");
        return pattern.toString();
    }

    public static boolean hasWildcard(String term) {
        return term.indexOf('*') != -1 || term.indexOf('?') != -1;
    }

    public static boolean isPrefixWildcard(String term) {
        return (term.length() > 0) && (term.charAt(0) == '*' || term.charAt(0) == '?');
    }

    /**
     * Also true for an empty term, since the loop finds no other character.
     */
    public static boolean isUnboundedWildcard(String term) {
        for(int i = 0; i < term.length(); ++i) {
            if (term.charAt(i) != '*' && term.charAt(i) != '?')
                return false;
        }
        return true;
    }
}
