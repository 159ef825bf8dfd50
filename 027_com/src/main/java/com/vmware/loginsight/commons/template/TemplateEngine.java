/*
 * Fills in [[variable]] and [[variable:parameter]] tokens using registered handlers, and copies
 * the text between tokens while randomly changing digits in it. instantiate walks the matches in
 * order. Each gap before a token goes through swapRandomDigits, and each token goes to the handler
 * registered under its lowercased name.
 */
package com.vmware.loginsight.commons.template;

import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class TemplateEngine {

    protected static final Logger logger = CustomLogger.getLogger(TemplateEngine.class);
    /**
     * Group 1 is the variable name and group 2 the last colon parameter, so "[[time:vc5]]" gives
     * "time" and "vc5".
     */
    private static Pattern TEMPLATE_TOKEN = Pattern.compile("\\[\\[(\\w+)(?::(\\w+))*\\]\\]");

    private Map<String, TemplateHandler> handlers = new HashMap<String, TemplateHandler>();

    public void addHandler(String variable, TemplateHandler handler) {
        // Names are stored lowercased and looked up lowercased, so matching ignores case.
        handlers.put(variable.toLowerCase(), handler);
    }

    /**
     * Copies input[startPos, endPos) into sb in randomly sized snippets; in every snippet
     * after the first, the first digit is replaced by a random digit.
     */
    private int swapRandomDigits(int startPos, int endPos, String input, Random r, StringBuilder sb) {
        final int MIN_SNIPPET_SIZE = 8;
        final int MAX_SNIPPET_SIZE = 32;
        int lastPos = startPos;
        while (endPos > lastPos) {
            int minSnippetSize = Math.min(MIN_SNIPPET_SIZE, endPos - lastPos);
            int maxSnippetSize = Math.min(MAX_SNIPPET_SIZE, endPos - lastPos);
            int maxMinDiff = maxSnippetSize - minSnippetSize;
            // The snippet length is at least min(8, remaining) and, unless both bounds are equal,
            // below min(32, remaining); with 20 characters left it is 8 to 19.
            int snippetEndPoint = lastPos + minSnippetSize + (maxMinDiff == 0 ? 0 : r.nextInt(maxMinDiff));

            // The first snippet of each gap stays unchanged, so a gap of 8 characters or fewer is
            // copied as is.
            if (lastPos == startPos) {
                sb.append(input.substring(lastPos, snippetEndPoint));
            } else {
                String replacement = input.substring(lastPos, snippetEndPoint).replaceFirst("\\d", SecurityUtil.generateRandomNumberString(1));
                sb.append(replacement);
            }

            lastPos = snippetEndPoint;
        }
        return endPos;
    }

    public String instantiate(String input) {
        StringBuilder sb = new StringBuilder();
        Matcher m = TEMPLATE_TOKEN.matcher(input);
        Random r = new Random();
        int lastPos = 0;
        while (m.find()) {

            lastPos = swapRandomDigits(
                    lastPos,
                    m.start(),
                    input,
                    r,
                    sb);

            String variable = m.group(1).toLowerCase();
            String parameter = m.group(2) == null ? "" : m.group(2);
            if (handlers.containsKey(variable)) {
                TemplateHandler handle = handlers.get(variable);
                sb.append(handle.expand(parameter));
            } else {
                // Tokens with no registered handler are copied verbatim.
                sb.append(input.substring(m.start(), m.end()));
            }
            lastPos = m.end();
        }

        // Text after the last token, or the whole input when there is no token, goes through the
        // same digit swapping.
        lastPos = swapRandomDigits(
                lastPos,
                input.length(),
                input,
                r,
                sb);

        return sb.toString();
    }
}
