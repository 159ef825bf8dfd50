/*
 * Turns a regular expression into literal search keywords, one Phrase of pieces per top-level
 * alternative, where a trailing '*' marks a piece that may continue. extractKeywordSegments
 * rewrites \Q...\E quoting through escapeLiterals and then scans the pattern, dropping everything
 * inside groups, classes and braces. It passes each run of literal text to extractSegments, which
 * splits it on escaped boundaries and turns quantifiers into trailing wildcards. main prints the
 * result for each input line.
 */
package com.vmware.loginsight.analytics.regex;

import com.vmware.loginsight.analytics.LogQueryParser;
import com.vmware.log.forwarder.li.agents.utils.RegexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.ArrayUtils;

public class RegexKeywordExtractor {

    public static class KeywordSegments {

        /**
         * The constructor copies the given list, so callers may clear theirs afterwards, and drops
         * each piece whose wildcard LogQueryParser rejects.
         */
        public static class Phrase {

            public final List<String> pieces;

            public Phrase(List<String> pieces) {
                // there are at most pieces.size() elements in the final list.
                this.pieces = new ArrayList<>(pieces.size());
                for (String p : pieces) {
                    if (RegexUtils.hasWildcard(p) && !LogQueryParser.validWildcardTerm(p)) {
                        continue;
                    }
                    this.pieces.add(p);
                }
            }

            @Override
            public String toString() {
                return pieces.toString();
            }

        }

        /**
         * One Phrase per top-level alternative, in order; a pattern without a top-level '|' yields
         * exactly one.
         */
        public final List<Phrase> phrases;

        public KeywordSegments() {
            this.phrases = new ArrayList<>();
        }

        void add(Phrase p) {
            phrases.add(p);
        }

        @Override
        public String toString() {
            return phrases.toString();
        }

    }

    private RegexKeywordExtractor() {
    }

    /**
     * Characters that count as a term boundary after a backslash, such as the s of \s; an escaped
     * one ends a hard stop and can split pieces in extractSegments.
     */
    private final static char[] TERM_BOUNDRAY_ESCAPED_CHARS = { 's', '(', ')', '[', ']', '{', '}', '<', '>', 't', 'n', 'r', 'f', '\\', '/', '|',};
    /**
     * Plain characters that end a hard stop; the boundary itself is dropped rather than added to
     * the content.
     */
    private final static char[] TERM_BOUNDARY_CHARS =  { ' ', '\t', '\n', '\r', ',', ';', '=', '@', '!', '#', '%', '&', '^', '$', '~', '<', '>', '`', '/'};

    private static boolean isTermBoundary(char c) {
        return ArrayUtils.indexOf(TERM_BOUNDARY_CHARS, c) >= 0;
    }

    private static boolean isTermBoundaryWhenEscaped(char c) {
        return ArrayUtils.indexOf(TERM_BOUNDRAY_ESCAPED_CHARS, c) >= 0;
    }

    /**
     * Characters inside \Q...\E that get a backslash, so later scanning reads them as text, not
     * regex syntax.
     */
    private final static char[] ESCAPE_LITERAL_CHARS = {'\\', '[', ']', '(', ')', '{', '}', '<', '>', '|', '*', '?', '.', '-', '+', '^', '$', '&'};

    /**
     * A stack tracks open '(', '{' and '[', and content buffers top-level literal text. Before a
     * group, class or '.', content is flushed with a '*' added because unknown text follows, and
     * expectHardStop then drops characters until a boundary. E.g. foo.bar|baz gives [[foo*],
     * [baz]] before Phrase filtering: bar is dropped and '|' closes the first phrase.
     */
    public static KeywordSegments extractKeywordSegments(String regex) {
        regex = escapeLiterals(regex);

        Stack<Character> stack = new Stack<>();
        StringBuilder content = new StringBuilder();

        List<String> phrase = new ArrayList<>();
        boolean expectHardStop = false;

        KeywordSegments result = new KeywordSegments();

        int start = 0;
        if (regex.length() > 0 && regex.charAt(0) == '^') {
            start++;
        }

        for (int i = start; i < regex.length(); i++) {
            char ch = regex.charAt(i);
            if (ch == '(' || ch == '{') {
                // Inside a character class '(' and '{' are plain members, so nothing is pushed or
                // flushed.
                if (stack.isEmpty() || stack.peek() != '[') {
                    if (content.length() > 0) {
                        content.append('*');
                        phrase.addAll(extractSegments(content.toString(), true));
                        content.setLength(0);
                    }
                    expectHardStop = true;
                    stack.push(ch);
                }
            } else if (ch == ')') {
                if (!stack.isEmpty()) {
                    char top = stack.peek();
                    if (top == '(') {
                        stack.pop();
                    }
                }
            } else if (ch == '}') {
                // A '}' outside any group or class is literal text, unless a hard stop is pending,
                // which it ends instead; ']' below works the same way.
                if (stack.isEmpty()) {
                    if (!expectHardStop) {
                        content.append('}');
                    } else {
                        expectHardStop = false;
                    }
                } else {
                    char top = stack.peek();
                    if (top == '{') {
                        stack.pop();
                    }
                }
            } else if (ch == '[') {
                if (stack.isEmpty()) {
                    if (content.length() > 0) {
                        content.append('*');
                        phrase.addAll(extractSegments(content.toString(), true));
                        content.setLength(0);
                    }
                    expectHardStop = true;
                }
                stack.push(ch);
            } else if (ch == ']') {
                if (stack.isEmpty()) {
                    if (!expectHardStop) {
                        content.append(']');
                    } else {
                        expectHardStop = false;
                    }
                } else {
                    char top = stack.peek();
                    if (top == '[') {
                        stack.pop();
                    }
                }
            } else if (ch == '.') {
                // A top-level dot makes the text before it a prefix; under a pending hard stop it
                // adds nothing.
                if (stack.isEmpty() && !expectHardStop) {
                    if (content.length() > 0) {
                        content.append('*');
                        phrase.addAll(extractSegments(content.toString(), true));
                        content.setLength(0);
                    }
                    expectHardStop = true;
                }
            } else if (ch == '|') {
                // A top-level '|' closes the alternative, flushing content without a forced '*'
                // because nothing follows in it; since Phrase copies the list, clearing it
                // afterwards starts the next alternative empty.
                if (stack.isEmpty()) {
                    // hard stop regardless
                    expectHardStop = false;
                    if (content.length() > 0) {
                        phrase.addAll(extractSegments(content.toString(), false));
                    }
                    result.add(new KeywordSegments.Phrase(phrase));
                    phrase.clear();
                    content.setLength(0);
                }
            } else if (ch == '\\') {
                // A trailing lone backslash is dropped; inside groups an escape is skipped whole,
                // so \) never closes a group.
                if (i < regex.length() - 1 /* there is room for the next char */) {
                    // keep the escaped char
                    ch = regex.charAt(++i);
                    if (stack.isEmpty()) {
                        if (!expectHardStop) {
                            content.append('\\');
                            content.append(ch);
                        } else if (isTermBoundaryWhenEscaped(ch)) {
                            expectHardStop = false;
                        }
                    }
                }
            } else if (ch == '$' && i == regex.length() - 1) {
                // a trailing end anchor is ignored
                continue;
            } else if (stack.isEmpty()) {
                // Other characters, plain spaces included, join the current term; under a hard
                // stop they are dropped until a boundary character ends it.
                if (!expectHardStop) {
                    content.append(ch);
                } else if (expectHardStop && isTermBoundary(ch)) {
                    expectHardStop = false;
                }
            }
        }

        // The last alternative is always added, even when empty, so an empty regex yields one
        // phrase with no pieces.
        if (stack.isEmpty() && content.length() > 0) {
            phrase.addAll(extractSegments(content.toString(), false));
        }
        result.add(new KeywordSegments.Phrase(phrase));
        return result;
    }

    /**
     * Turns quoted spans into per-character escapes, e.g. \Qa.b\E becomes a\.b, and copies other
     * escape pairs whole so an escaped backslash before Q opens no quote. An unterminated \Q
     * quotes to the end.
     */
    protected static String escapeLiterals(String regex) {
        StringBuilder result = new StringBuilder();
        boolean literalMode = false;

        for (int i = 0; i < regex.length(); i++) {
            char ch = regex.charAt(i);
            if (!literalMode) {
                if (ch == '\\' && i < regex.length() - 1 /* there is room for the next char */) {
                    if (regex.charAt(i+1) == 'Q') {
                        literalMode = true;
                    } else {
                        result.append(ch);
                        result.append(regex.charAt(i+1));
                    }
                    i++;
                    continue;
                }
            } else {
                if (ch == '\\' && i < regex.length() - 1 && regex.charAt(i+1) == 'E') {
                    literalMode = false;
                    i++;
                    continue;
                } else if (ArrayUtils.contains(ESCAPE_LITERAL_CHARS, ch)) {
                    result.append('\\');
                }
            }
            result.append(ch);
        }

        return result.toString();
    }

    /**
     * Splits literal text into pieces. With forcedAsterisk set, the caller's trailing '*' means
     * more text follows, so each '*' keeps the whole prefix; otherwise '*' or '?' makes the last
     * character optional and replaces it, e.g. abc* gives ab*. After any wildcard the rest of the
     * term up to the next whitespace is skipped.
     */
    private static List<String> extractSegments(String regex, boolean forcedAsterisk) {
        List<String> results = new ArrayList<>();
        StringBuilder phrase = new StringBuilder();

        int i = 0;
        while (i < regex.length()) {
            char ch = regex.charAt(i);
            if (ch == '\\') {
                if (i < regex.length() - 1) {
                    ch = regex.charAt(i + 1);
                    // Escaped '-' and '.' stay literal: a\.b gives a.b, and a\.+ gives a.* since
                    // at least one dot is present.
                    if (ch != '-' && ch != '.') {
                        // An escaped boundary such as \s ends the piece, and a following '+' is
                        // skipped with it; followed by '?' or '*' the boundary is optional, so it
                        // is handled like the other escapes below.
                        if (isTermBoundaryWhenEscaped(ch)) {
                            boolean separate = true;
                            if (i < regex.length() - 2) {
                                char modifier = regex.charAt(i + 2);
                                separate = modifier != '?' && modifier != '*';
                                if (modifier == '+') {
                                    i++;
                                }
                            }
                            if (separate) {
                                if (phrase.length() > 0) {
                                    results.add(phrase.toString());
                                }
                                phrase.setLength(0);
                                i += 2;
                                continue;
                            }
                        } 
                    } else {  // we preserve the following character in-place, if it is not followed by a ? or *
                        boolean cont = true;
                        boolean wildcardEnd = false;
                        if (i < regex.length() - 2) {
                            char modifier = regex.charAt(i + 2);
                            cont = modifier != '?' && modifier != '*';
                            if (modifier == '+') {
                                wildcardEnd = true;
                            }
                        }
                        if (cont) {
                            phrase.append(ch);
                            if (wildcardEnd) {
                                phrase.append('*');
                                i += 3;
                                continue;
                            } else {
                                i += 2;
                                continue;
                            }
                        }
                    }
                }
                // Other escapes, such as \d, match unknown text, so a non-empty piece gets a
                // trailing '*', e.g. id\d+ gives id*, and the rest of the term is skipped.
                if (phrase.length() > 0) {
                    phrase.append('*');
                    results.add(phrase.toString());
                    phrase.setLength(0);
                }
                // skip to next white-space
                i = skipToWhitespace(i + 1, regex) + 1;
            } else if (ch == '*') { 
                if (forcedAsterisk) {
                    if (phrase.length() > 0) {
                        phrase.append('*');
                        results.add(phrase.toString());
                    }
                } else {
                    // A single character would be the whole optional part, so nothing is emitted.
                    if (phrase.length() >= 2) {
                        phrase.setCharAt(phrase.length() - 1, '*');
                        results.add(phrase.toString());
                    }
                }
                phrase.setLength(0);
                // skip to next white-space
                i++;
                i = skipToWhitespace(i, regex) + 1;
            } else if (ch == '?') {
                // A '?' is handled like an unforced '*': a? b yields only b, since one optional
                // character leaves no prefix. With an empty piece the '?' alone is stepped over.
                if (phrase.length() >= 2) {
                    phrase.setCharAt(phrase.length() - 1, '*');
                    results.add(phrase.toString());
                }
                if (phrase.length() > 0) {
                    // skip to next white space
                    i++;
                    i = skipToWhitespace(i, regex) + 1;
                } else {
                    i++;
                }
                phrase.setLength(0);
            } else if (ch == '+') { 
                // The last character is present at least once, so it stays and a '*' follows: ab+
                // gives ab*.
                if (phrase.length() > 0) {
                    phrase.append('*');
                    results.add(phrase.toString());
                    // skip to next white space
                    i++;
                    i = skipToWhitespace(i, regex) + 1;
                } else {
                    i++;
                }
                phrase.setLength(0);
            } else {
                phrase.append(ch);
                i++;
            }
        }

        if (phrase.length() > 0) {
            results.add(phrase.toString());
        }
        return results;
    }

    /**
     * Returns the index of the next whitespace at or after idx, or the length if there is none;
     * callers add one to step past it.
     */
    private static int skipToWhitespace(int idx, String input) {
        while (idx < input.length() && !Character.isWhitespace(input.charAt(idx))) {
            // an escape sequence is skipped as a whole
            if (input.charAt(idx) == '\\') {
                idx += 2;
            } else {
                idx++;
            }
        }
        return idx;
    }

    /**
     * Reads one regex per line from the named file, or from standard input for '-', printing the
     * segments of each until end of input.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: RegexKeywordExtractor <INPUT_FILE>");
            System.exit(1);
        }
        InputStream in;
        if (args[0].equals("-")) {
            in = System.in;
        } else {
            in = new FileInputStream(new File(args[0]));
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        while (true) {
            String regex = reader.readLine();
            if (regex == null) {
                break;
            }
            KeywordSegments segments = extractKeywordSegments(regex);
            System.out.println(segments);
        }
    }

}
