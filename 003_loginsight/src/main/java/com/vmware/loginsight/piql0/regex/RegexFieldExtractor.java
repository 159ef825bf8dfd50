package com.vmware.loginsight.piql0.regex;

import com.vmware.loginsight.commons.Range;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.regex.MatcherWithTimeout;
import com.vmware.loginsight.indexing.analysis.LogMessageTokenizer;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql0.DisjunctiveNormalForm;
import com.vmware.loginsight.piql0.ItemFieldExpr;
import com.vmware.loginsight.piql0.Operations;
import com.vmware.loginsight.piql0.Value;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Responsible for extracting fields value according to a predefined regular expressions. On object is responsible to
 * extract fields from single message
 */
public class RegexFieldExtractor {

    private final static Logger logger = CustomLogger.getLogger(RegexFieldExtractor.class);

    /**
     * Holds the list of Pattern object which are compiled regular expressions. Only regular expressions defined using
     * MATCH operator are considered for compilation
     */
    private final List<CompiledPattern> compiledPatterns = new ArrayList<>();

    /**
     * Holds the list of fields which are the source for the regular expressions.
     */
    private final List<String> extractFromFields = new ArrayList<>();

    /**
     * Timeout for regex matching on single input string.
     */
    private final long timeout;

    private static final String TOKEN_TERMINATORS = " ,:;[]()<>{}/\\\"~!@#$%^&*=+|?" + "\r\n\t\f`";

    //Note that patterns are compiled case insensitive
    public static class CompiledPattern {

        private static final String FIELD_NAME_REGEX = "[a-zA-Z0-9]+";
        private static final Pattern NAMED_FIELD_PATTERN = Pattern.compile("\\(\\?<(" + FIELD_NAME_REGEX + ")>");
        private static final Pattern NAMED_FIELD_FULL_PATTERN = Pattern
                .compile("(.*)\\(\\?<" + "(" + FIELD_NAME_REGEX + ")>(.*)");

        static final int INVALID_GROUP = -1;
        static final int MAX_NUM_CACHED_INSTANCES = 100;

        /**
         * Shared by every extractor and keyed by (field, regex), so the group-number guesses
         * learned on one instance benefit all users. It is built without access order, so the
         * entry removed after 100 is the one inserted first, not the least recently used.
         */
        static final LinkedHashMap<Pair<String, String>, CompiledPattern> CACHED_INSTANCES = new LinkedHashMap<Pair<String, String>, CompiledPattern>() {

            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Pair<String, String>, CompiledPattern> eldest) {
                return size() > MAX_NUM_CACHED_INSTANCES;
            }
        };

        /**
         * Holds the field the regular expression is applied to
         */
        final String field;

        /**
         * Compiled regular expression.
         */
        final Pattern pattern;

        /**
         * Holds the list of fields which can be extracted from the regular expression.
         */
        final List<String> extractables;

        /**
         * Holds fields to capture group number mapping. A field can be captured by more than one capture group. Not
         * thread safe.
         */
        final Map<String, BitSet> captureGroupNumber;

        /**
         * Null until the first tracking pass; afterwards it holds the numbered groups not yet tied
         * to a single name. Once it is empty, no more tracking is done.
         */
        private BitSet undetermined;

        /**
         * Factory method which caches compiled pattern instances.
         * 
         * @param field
         * @param regex
         * @return
         * @throws IllegalArgumentException
         * @throws PatternSyntaxException
         */
        public synchronized static CompiledPattern getInstance(String field, String regex)
                throws IllegalArgumentException, PatternSyntaxException {
            final Pair<String, String> pair = new Pair<>(field, regex);
            CompiledPattern pattern = CACHED_INSTANCES.get(pair);
            if (pattern == null) {
                pattern = new CompiledPattern(field, regex);
                CACHED_INSTANCES.put(pair, pattern);
            }
            return pattern;
        }

        static synchronized void clearInstancesCache() {
            CACHED_INSTANCES.clear();
        }

        CompiledPattern(String field, String regex) throws IllegalArgumentException, PatternSyntaxException {
            this.field = field;
            // Matching is always case insensitive.
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

            this.extractables = new ArrayList<>();
            Matcher m = NAMED_FIELD_PATTERN.matcher(regex);

            // Names are collected in the order they appear in the regex text, and duplicates are
            // kept. guessGroupNumber depends on this order.
            while (m.find()) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    extractables.add(m.group(i));
                }
            }

            this.captureGroupNumber = new TinyMap<>();
            this.undetermined = null;
        }

        public String getField() {
            return field;
        }

        public String getRegex() {
            return pattern.pattern();
        }

        public List<String> getExtractables() {
            return extractables;
        }

        /**
         * Get the start position for a group name.
         * 
         * @param groupName
         * @param matcher
         * @return start position of a capture group mapped to the group name, INVALID_GROUP if group name doesn't exit.
         */
        public int start(String groupName, MatcherWithTimeout matcher) {
            int groupNumber = guessGroupNumber(groupName, matcher);
            if (groupNumber == INVALID_GROUP) {
                return INVALID_GROUP;
            }
            return matcher.start(groupNumber);
        }

        /**
         * Guess capture group number(s) by the group name(field name)
         * 
         * @param groupName
         * @param matcher
         * @return capture group number, INVALID_GROUP if group name doesn't exit.
         */
        synchronized int guessGroupNumber(String groupName, MatcherWithTimeout matcher) {
            // Tracking runs on every call until every numbered group has been resolved. Each call
            // can narrow the candidates using the current match's values.
            if (undetermined == null || !undetermined.isEmpty()) {
                try {
                    updateCaptureGroupTracking(matcher);
                } catch (IllegalStateException e) {
                    // The matcher has no current match, so group values cannot be read.
                    return INVALID_GROUP;
                }
            }
            if (captureGroupNumber.containsKey(groupName)) {
                BitSet possibilities = captureGroupNumber.get(groupName);
                if (possibilities.cardinality() == 1) { //the best case
                    return possibilities.nextSetBit(0);
                } else {
                    //still need to find the appropriate group number for groupName, try to rule out some field-group
                    //mappings because field name in the same regex string are ordered apparently.

                    List<String> groups = new ArrayList<>();

                    // Relies on extractables being in textual order. Earlier names claim the
                    // lowest shared candidates first. For "(?<a>x)(?<b>x)" on "xx", both a and b
                    // map to {1,2}. a gets 1; b sees a occupying 1 and gets 2.
                    for (String e : extractables) {
                        //for "xxx(<?a>aa(<?b>bb(<?c>cc)))", field b can only map to group 2 and field c can only map
                        //to group 3, the first groupName found to be equal to the specified one, so we may get the
                        //field-group mapping of the other tokens prior it.
                        if (e.equals(groupName)) {
                            break;
                        }
                        BitSet other = captureGroupNumber.get(e);
                        if (other == null) {
                            continue;
                        }
                        //we don't have a strategy on multiple(>1) group numbers. so these cases are kept.
                        other = (BitSet) other.clone();
                        other.and(possibilities); //A cross-point between this and the other bit set.
                        if (other.cardinality() > 0) { //just some of them, not all of them.
                            groups.add(e);
                        }
                    }

                    BitSet occupiedGroupNumbers = new BitSet();
                    int nextCandidate = possibilities.nextSetBit(0);
                    for (String group : groups) {
                        BitSet numbers = captureGroupNumber.get(group);
                        for (int i = numbers.nextSetBit(0); i >= 0; i = numbers.nextSetBit(i + 1)) {
                            if (possibilities.get(i) && !occupiedGroupNumbers.get(i)) {
                                occupiedGroupNumbers.set(i);
                                nextCandidate = possibilities.nextSetBit(i + 1);
                                break;
                            }
                        }
                    }
                    // If the earlier names use up every candidate, nextSetBit returns -1, which is
                    // INVALID_GROUP.
                    return nextCandidate;
                }
            }
            return INVALID_GROUP;
        }

        private void updateCaptureGroupTracking(MatcherWithTimeout matcher) {
            if (undetermined == null) {
                // Group 0 is the whole match, so only bits 1..groupCount are marked undetermined.
                // For 3 groups, bits 1, 2 and 3 are set.
                undetermined = new BitSet(matcher.groupCount() + 1); //group 0 is ignored.
                undetermined.set(1, matcher.groupCount() + 1);
            }
            //assume the look around group has no associate group name

            for (String groupName : extractables) {
                if (captureGroupNumber.get(groupName) != null && captureGroupNumber.get(groupName).cardinality() == 1) {
                    continue; //has been determined
                }

                String groupValue = null;
                try {
                    groupValue = matcher.group(groupName);
                } catch (IllegalArgumentException e) {
                    // The matcher does not know this name, so any earlier guesses for it are
                    // dropped rather than kept stale.
                    captureGroupNumber.remove(groupName); //clear invalid results
                    continue; //no group is associated with the name(because of duplicate group names)
                }
                if (groupValue == null) {
                    continue; //the capturing group failed to match input
                }

                BitSet possibilities = new BitSet();
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    // Candidates are the still-undetermined numbered groups whose text equals the
                    // named group's text. Groups that captured identical text stay ambiguous.
                    if (undetermined.get(i) && groupValue.equals(matcher.group(i))) {
                        possibilities.set(i);
                    }
                }
                if (possibilities.cardinality() > 0) {
                    //update possibilities on the previous mapping result.
                    BitSet prev = captureGroupNumber.get(groupName);
                    if (prev != null) {
                        // Intersecting with earlier candidates narrows the set over successive
                        // matches; it never widens.
                        possibilities.and(prev);
                    }
                    // Only a uniquely resolved group is removed from the search, so other names
                    // cannot claim it later.
                    if (possibilities.cardinality() == 1) {
                        undetermined.clear(possibilities.nextSetBit(0)); //cut some possibilities from the search.
                    }
                    captureGroupNumber.put(groupName, possibilities);
                }
            }
        }
    }

    public RegexFieldExtractor(DisjunctiveNormalForm.MessageItemExprNormalForm normalForm) {
        // Fixed 1000 ms limit per input string for matching.
        timeout = 1000;
        if (normalForm.commons != null) {
            for (DisjunctiveNormalForm.BasicExpr e : normalForm.commons.exprs) {
                // Negated MATCH expressions are skipped, since their regex is not expected to
                // match and has nothing to extract. Common expressions are collected before clause
                // expressions, so their patterns come first.
                if (!e.negation) {
                    collectPatterns(e.itemExpr);
                }
            }
        }
        for (DisjunctiveNormalForm.Conjunction c : normalForm.dnfClauses) {
            for (DisjunctiveNormalForm.BasicExpr e : c.exprs) {
                if (!e.negation) {
                    collectPatterns(e.itemExpr);
                }
            }
        }
    }

    public RegexFieldExtractor(DisjunctiveNormalForm.Conjunction conjunction) {
        timeout = 1000;
        for (DisjunctiveNormalForm.BasicExpr e : conjunction.exprs) {
            if (!e.negation) {
                collectPatterns(e.itemExpr);
            }
        }
    }

    public RegexFieldExtractor(String regex, long timeoutMillis) {
        timeout = timeoutMillis;
        collectPatterns(new ItemFieldExpr("text", Operations.CompOp.MATCH, new Value(regex, Value.Kind.STRING)));
    }

    public RegexFieldExtractor(String regex) {
        this(regex, 1000);
    }

    /**
     * Extracts the content of a field defined in the regex query, so it does not apply the context send in the query
     * (-4:+6 for instanced). Does not check fields which are a result of regex, only considers structured fields for
     * extracting the information
     *
     * @param msg - input message from which the fields are to be extracted
     * @return - true if fields were extracted otherwise false
     */
    public boolean extractFieldsContent(LogMessage msg, Map<String, MessageField> fieldMap, Set<String> regexFieldNames)
            throws TimeoutException {

        //each regular expression query must match atleast once
        for (int i = 0; i < compiledPatterns.size(); i++) {
            //check which fields the regular expression is defined on
            String extractFromField = extractFromFields.get(i);
            String extractFromValue = null;
            int valueOffset = -1;
            if ("text".equalsIgnoreCase(extractFromField)) {
                extractFromValue = msg.getOriginalText();
                valueOffset = 0;
            } else {
                // Skipping here also drops this pattern's must-match requirement.
                if (regexFieldNames != null && regexFieldNames.contains(extractFromField)) {
                    //'regexFieldNames' should be always be null if we are preserving the regex fields
                    continue;
                }
                LogField lf = msg.getFields().get(extractFromField);
                if (lf != null) {
                    extractFromValue = lf.getValue();
                    valueOffset = lf.getStartPosition();
                }
            }
            // A missing or empty source value fails the whole extraction, even if other patterns
            // would match.
            if (StringUtils.empty(extractFromValue)) {
                return false;
            }

            boolean found = false;
            try (MatcherWithTimeout matcher = new MatcherWithTimeout(compiledPatterns.get(i).pattern,
                    compiledPatterns.get(i).extractables, extractFromValue, timeout)) {

                // Matches that cut through a token are skipped; the search moves on to the next
                // occurrence.
                while (matcher.find()) {
                    //check if substring has matched the token completely or part of a token. We ignore the ones that have matched part of a token
                    if (!validateMatchSubstring(extractFromValue, matcher.start(), matcher.end())) {
                        continue;
                    }
                    found = true;
                    if (fieldMap != null) {
                        //extract fields and their content
                        final CompiledPattern compilePatt = compiledPatterns.get(i);
                        for (String fn : compilePatt.extractables) {
                            // The first pattern to extract a name wins. Later patterns do not
                            // overwrite it.
                            if (fieldMap.containsKey(fn)) {
                                continue;
                            }
                            try {
                                String fv = matcher.group(fn);
                                if (fv == null) {
                                    continue;
                                }
                                int start = CompiledPattern.INVALID_GROUP;
                                // valueOffset is -1 only when the field lookup failed, and that
                                // case already returned above.
                                if (valueOffset >= 0) {
                                    start = compilePatt.start(fn, matcher);
                                    if (start >= 0) {
                                        start += valueOffset;
                                    }
                                }
                                MessageField mf = new MessageField().setName(fn) //
                                        .setContent(fv).setStartPosition(start).setLength(fv.length());
                                fieldMap.put(fn, mf);
                            } catch (IllegalArgumentException ignored) {
                                continue;
                            }
                        }
                    }
                    //only the first valid match is used
                    break;
                }
            }
            if (!found) {
                return false; //the regular expression did not match atleast once
            }
        }
        return true;
    }

    /**
     * Validates if the regex string that was generated by a wildcard query is following 'word boundaries'. For ex:
     * 'prio4' is not matched by 'prio'.
     * 
     * @param text
     * @param start - start of substring that matches the regex
     * @param end - end of substring that matches the regex
     * @return
     */
    @SuppressWarnings({ "squid:S3776", "squid:MethodCyclomaticComplexity" })
    public static boolean validateMatchSubstring(String text, int start, int end) {
        // An empty match is accepted. This also avoids charAt(end - 1) on a zero-length range.
        if (start == end) {
            return true;
        }

        // A match that begins or ends on a terminator character counts as already bounded on that
        // side.
        boolean validStart = isTokenTerminator(text.charAt(start));
        boolean validEnd = isTokenTerminator(text.charAt(end - 1));

        if (validStart && validEnd) {
            return true;
        }

        int bStart = start;
        if (!validStart) {
            // A side is also valid when the neighbouring character outside the match is a
            // terminator or the text edge. For "prio4 x" matched as "prio" (0..4), the start is
            // valid, but the end is not, because '4' follows.
            while ((bStart > 0) && !isTokenTerminator(text.charAt(bStart - 1))) {
                bStart--;
            }
            if (bStart == start) {
                validStart = true;
            }
        }

        int bEnd = end;
        if (!validEnd) {
            while ((bEnd < text.length()) && !isTokenTerminator(text.charAt(bEnd))) {
                bEnd++;
            }
            if (bEnd == end) {
                validEnd = true;
            }
        }

        if (validStart & validEnd) {
            return true;
        }

        // if we are here, atleast one end of the substring is not matching a
        // termination character

        if (validStart) {
            // Only one side is unresolved here. The window to tokenize runs from the last
            // terminator inside the match to the end of the word that the match cuts into.
            bStart = end;
            while ((bStart > start) && !isTokenTerminator(text.charAt(bStart - 1))) {
                bStart--;
            }
        }

        if (validEnd) {
            bEnd = start;
            while ((bEnd < end) && !isTokenTerminator(text.charAt(bEnd))) {
                bEnd++;
            }
        }

        // Token offsets are relative to the window, so bStart is added back to get positions in
        // text.
        LogMessageTokenizer tokenizer = new LogMessageTokenizer(new StringReader(text.substring(bStart, bEnd)));
        OffsetAttribute offsetAtt = tokenizer.addAttribute(OffsetAttribute.class);

        try {
            while (tokenizer.incrementToken()) {
                int startOffset = bStart + offsetAtt.startOffset();
                int endOffset = bStart + offsetAtt.endOffset();
                if (!validStart) {
                    if (start <= startOffset) {
                        validStart = true;
                        if (validEnd) {
                            //short circuit
                            return true;
                        }
                    } else if ((start > startOffset) && (start < endOffset)) {
                        // The match starts strictly inside a token, so it covers only part of that
                        // token.
                        return false; //start in the middle of nowhere.
                    }
                }
                if (!validEnd) {
                    // A match end that equals a token end, or falls before the next token, is on a
                    // token boundary.
                    if (end == endOffset || end <= startOffset) {
                        validEnd = true;
                        if (validStart) {

                            return true;
                        }
                    } else if ((end > startOffset) && (end < endOffset)) {
                        return false;
                    }
                }
            }
            // No token contradicted either boundary.
            return true; //the values are at the right scope.
        } catch (IOException e) {
            // A tokenizer failure rejects the match rather than accepting it.
            return false;
        } finally {
            try {
                tokenizer.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean isTokenTerminator(char c) {
        return TOKEN_TERMINATORS.indexOf(c) >= 0;
    }

    /**
     * Extracts the fields from the LogMessage and adds to the "fields" list. The same fields are then extracted for "-A"
     * context limits and added to it.
     * 
     * @param msg - input message from which the fields are to be extracted
     * @param fields - placeholder for fields from the input message
     * @return - true if fields were extracted otherwise false
     */

    public boolean extractFields(LogMessage msg, List<MessageField> fields) throws TimeoutException {
        return extractFields(msg, fields, null, true);
    }

    /**
     * Extracts the fields from the LogMessage and adds to the "fields" list. The same fields are then extracted for "-A"
     * context limits and added to it.
     * 
     * @param msg - input message from which the fields are to be extracted
     * @param fields - placeholder for fields from the input message
     * @param nullableContextIndexes - List of "-A" Range constraints applicable from the current field in
     *            the input message
     * @param validateFullTokens - Flag that indicates if only full tokens should be considered or partial tokens matching
     *            is allowed
     * @return - true if fields were extracted otherwise false
     */
    @SuppressWarnings({ "squid:S3776", "squid:MethodCyclomaticComplexity" })
    public boolean extractFields(LogMessage msg, List<MessageField> fields, List<Range> nullableContextIndexes,
            boolean validateFullTokens) throws TimeoutException {

        //each regular expression query must match atleast once
        for (int i = 0; i < compiledPatterns.size(); i++) {
            //check which fields the regular expression is defined on
            String extractFromField = extractFromFields.get(i);
            String extractFromValue = null;
            int offset = 0;
            if ("text".equalsIgnoreCase(extractFromField)) {
                extractFromValue = msg.getOriginalText();
            } else {
                LogField lf = msg.getFields().get(extractFromField);
                if (lf != null) {
                    extractFromValue = lf.getValue();
                    offset = lf.getStartPosition();
                }
            }
            // Every compiled pattern must match at least once, otherwise the result is false.
            if (StringUtils.empty(extractFromValue)) {
                return false;
            }

            boolean found = false;
            try (MatcherWithTimeout matcher = new MatcherWithTimeout(compiledPatterns.get(i).pattern,
                    compiledPatterns.get(i).extractables, extractFromValue, timeout)) {

                while (matcher.find()) {
                    int preContextStartIndex = matcher.start();
                    int postContextEndIndex = matcher.end();
                    //check if substring has matched the token completely or part of a token. We ignore the ones that have matched part of a token
                    if (validateFullTokens && !validateMatchSubstring(extractFromValue, preContextStartIndex,
                            postContextEndIndex)) {
                        continue;
                    }

                    found = true;
                    //extract fields and their content
                    for (String fn : compiledPatterns.get(i).extractables) {
                        // Names whose group number cannot be resolved are left out, not reported
                        // with a guessed position.
                        int start = compiledPatterns.get(i).start(fn, matcher);
                        if (start < 0) {
                            continue;
                        }
                        String content = matcher.group(fn);
                        // Positions are made absolute by adding the source field's start; offset
                        // stays 0 for "text".
                        fields.add(new MessageField().setName(fn) //
                                .setStartPosition(offset + start).setLength(content.length()));
                        if (nullableContextIndexes != null) {
                            // One range is added per extracted field, so a match with several
                            // fields adds the same range several times.
                            nullableContextIndexes.add(new Range(preContextStartIndex, postContextEndIndex));
                        }
                    }
                    // This break is there to ensure that the break out of
                    //   the loop takes place as soon as we do we find the first
                    //   valid match.  We should not go past that point.
                    break;
                }
            }
            if (!found) {
                return false; //the regular expression did not match atleast once
            }
        }
        return true;
    }

    public Set<String> getAllRegexFields() {
        Set<String> fields = new TinySet<>();
        for (CompiledPattern patt : compiledPatterns) {
            fields.addAll(patt.getExtractables());
        }
        return fields;
    }

    /**
     * @return patterns which is used to extract the fields
     */
    public List<CompiledPattern> getCompiledPatterns() {
        // Returns a copy, so callers cannot change this extractor's pattern list.
        List<CompiledPattern> patterns = new ArrayList<>();
        patterns.addAll(compiledPatterns);
        return patterns;
    }

    /**
     * Returns all pieces of regex which could be matched separately
     * @param regex
     * @return
     */
    public static List<String> getAllRegexComponents(String regex) {
        List<String> list = new ArrayList<>();
        // The greedy prefix makes each find split at the last named group on a line. Group 1 is
        // the prefix, group 2 the name, group 3 the rest. For "a(?<x>b)c" the list is "a", "x",
        // "b", "c".
        Matcher m = CompiledPattern.NAMED_FIELD_FULL_PATTERN.matcher(regex);
        while (m.find()) {
            for (int i = 1; i <= m.groupCount(); i++) {
                String str = m.group(i);
                if (str == null) {
                    str = "";
                }
                if (i == 3) {
                    splitLastComponent(str, list);
                } else {
                    list.add(str);
                }
            }
        }
        return list;
    }

    /*
     * Splits str into 2 pieces taking in account the case when closing parens which we encountered first does not mean the end of the group 
     */
    private static void splitLastComponent(String str, List<String> components) {
        //"String is following the opening parens if string contains closing parens
        //according to the following rules:
        // 1) all parens inside the [] group are ignored
        // 2) all escaped parens should be discarded
        // 3) for all other cases every closing paren leads to decrease of parenCounter and every opening paren leads to its increase
        int parensIndex = -1;
        // Starts at 1 because the named group's opening paren was already consumed before str.
        int parensCounter = 1;
        int bracketCounter = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\') {
                // Skips the escaped character, so "\)" and "\[" affect neither counter.
                i++;
            } else if (bracketCounter > 0) {
                // Inside a character class, parens are literal. Only brackets are counted until
                // the class closes.
                if (c == ']') {
                    bracketCounter--;
                } else if (c == '[') {
                    bracketCounter++;
                }
            } else {
                if (c == '[') {
                    bracketCounter++;
                } else if (c == '(') {
                    parensCounter++;
                } else if (c == ')') {
                    parensCounter--;
                }
                if (parensCounter == 0) {
                    parensIndex = i;
                    break;
                }
            }
        }
        // No closing paren was found, so the whole string is taken as the group body with an empty
        // remainder.
        if (parensIndex == -1) {
            components.add(str);
            components.add("");
        } else {
            String part1 = str.substring(0, parensIndex);
            String part2 = str.substring(parensIndex + 1);
            components.add(part1);
            components.add(part2);
        }
    }

    /**
     *
     * @param expr - input field expression
     */
    private void collectPatterns(ItemFieldExpr expr) {
        // extractFromFields is filled only after the pattern compiles. Only MATCH expressions contribute
        // patterns.
        if (expr != null && expr.op == Operations.CompOp.MATCH) {
            try {
                CompiledPattern compilePattern = CompiledPattern.getInstance(expr.field, expr.value.toString());
                compiledPatterns.add(compilePattern);
                extractFromFields.add(expr.field);
            } catch (Exception e) {
                logger.error("Invalid regex definition: " + expr);
            }
        }
    }

}
