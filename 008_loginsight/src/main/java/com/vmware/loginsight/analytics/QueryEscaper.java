package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.CollectionUtils;

import java.util.Set;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class QueryEscaper {
    private QueryEscaper(){
        
    }
    /**
     * Escapes the user-entered search terms. It is intended to be used on user-entered text-search patterns
     * (not Lucene terms) and from the extracted search terms from the user-entered query.
     * This escaping preserves the original lucene escaping and if there is no lucene escaping, then it escapes
     * the unescaped characters that needs to be escaped for the user to enter exactly what they want to search as
     * a whole sentence as the search result rather than some other search pattern.
     */
    public static String escapeText(String queryString) {
        // This first pass writes at most two chars for each input char, so a buffer twice the
        // input length always fits. For example, a\b becomes a\\b, while a\* stays a\* and a
        // trailing \ becomes \\.
        char[] queryCharArray = queryString.toCharArray();
        char[] escapedCharArray = new char[queryCharArray.length * 2];
        int length = 0;
        for (int i = 0; i < queryCharArray.length; i++) {
            if (queryCharArray[i] == '\\') {
                if (i + 1 < queryCharArray.length) {
                    // We have a backslash char followed by some char
                    // 1. Is  char * or ? ?
                    if (queryCharArray[i + 1] != '*' & queryCharArray[i + 1] != '?') {
                        // We have a \ char followed by a char other than * or ?
                        //     -- we escape the \ and leave the subsequent char as is
                        escapedCharArray[length] = '\\';
                        escapedCharArray[length + 1] = '\\';
                        length += 2;
                    } else {
                        // We have a \ char followed by a * or ?
                        //   -- the \ is kept as is, so the * or ? stays escaped
                        escapedCharArray[length] = '\\';
                        length++;
                    }
                } else {
                    // We may have a \ char at the end of the string, that needs to be escaped
                    //  -- in this case we escape the \ char
                    escapedCharArray[length] = '\\';
                    escapedCharArray[length + 1] = '\\';
                    length += 2;
                }
                
            } else {
                //  We get a char which is not \
                //  If this char is not escaped then nothing we do here will make it more searchable
                //  If this char is escaped already then nothing we do here will make it less searchable
                escapedCharArray[length] = queryCharArray[i];
                length++;
            }
        }
        String escapedQueryString = new String(escapedCharArray, 0, length);
        // These replacements run after the backslash pass and escape every listed character
        // wherever it appears. An input \+ therefore ends as \\\+. * and ? are not in this list,
        // so unescaped wildcards stay as they are.
        escapedQueryString = escapedQueryString.replaceAll("\\+", "\\\\+");
        escapedQueryString = escapedQueryString.replaceAll("\\-", "\\\\-");
        escapedQueryString = escapedQueryString.replaceAll("\\!", "\\\\!");
        escapedQueryString = escapedQueryString.replaceAll("\\(", "\\\\(");
        escapedQueryString = escapedQueryString.replaceAll("\\)", "\\\\)");
        escapedQueryString = escapedQueryString.replaceAll("\\{", "\\\\{");
        escapedQueryString = escapedQueryString.replaceAll("\\}", "\\\\}");
        escapedQueryString = escapedQueryString.replaceAll("\\[", "\\\\[");
        escapedQueryString = escapedQueryString.replaceAll("\\]", "\\\\]");
        escapedQueryString = escapedQueryString.replaceAll("\\^", "\\\\^");
        escapedQueryString = escapedQueryString.replaceAll("\\\"", "\\\\\"");
        escapedQueryString = escapedQueryString.replaceAll("\\:", "\\\\:");
        escapedQueryString = escapedQueryString.replaceAll("\\~", "\\\\~");
        escapedQueryString = escapedQueryString.replaceAll("\\|", "\\\\|");
        return escapedQueryString;
    }

    /**
     * Puts one backslash before every char in the set, backslash, * and ? included, with no regard
     * to existing escapes. For example, a*b becomes a\*b and \* becomes \\\*. | is not in the set.
     */
    public static String escapeLuceneQueryCharacters(String queryString){
        char[] chars = queryString.toCharArray();
        Set<Character> escapeChars = CollectionUtils.<Character>set('\\', '+', '-', '!', ':', '^', '(', ')', '[', ']',
                                                                    '{', '}', '~', '*', '?', '"');
        StringBuilder ret = new StringBuilder();
        for(char ch : chars) {
            if(escapeChars.contains(ch)) {
                ret.append("\\" + ch);
            } else {
                ret.append(ch);
            }
        }
        return ret.toString();
    }
}
