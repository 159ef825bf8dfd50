/*
 * Pulls named-group values out of log messages using the regex MATCH terms of a query. The
 * constructors walk the query's terms and, through collectPatterns, keep one cached
 * CompiledPattern per MATCH term together with the field it reads from. extractFieldsContent and
 * extractFields then run each pattern over the message text or the named field, take the first
 * match that validateMatchSubstring accepts as not cutting through a token, and report its named
 * groups. Each returns false as soon as one pattern has no source value or no acceptable match.
 * Because groups are read by name, CompiledPattern infers their numeric positions from matched
 * values so start offsets can be reported.
 */
package com.vmware.loginsight.piql.regex;

import com.vmware.loginsight.commons.Pool;
import com.vmware.loginsight.commons.PoolFactory;
import com.vmware.loginsight.commons.Range;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.regex.MatcherWithTimeout;
import com.vmware.loginsight.commons.regex.SubstringReader;
import com.vmware.loginsight.indexing.analysis.LogMessageTokenizer;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.DisjunctiveNormalForm;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.Value;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class RegexFieldExtractor {
    private final static Logger logger = CustomLogger.getLogger(RegexFieldExtractor.class);
    
    /**
     * Pre-compiled regex pattern object.
     * Guesses the capture group numbers of the named groups from the values they matched:
     * <ul>
     * <li>if only one group number is possible for a name, it's used as the group number;
     * <li>otherwise the possible numbers are assigned in order to the names sharing them.
     * </ul>
     */
    public static class CompiledPattern {
        /**The characters allowed in a named capture group name.*/
        private final static String FIELD_NAME_REGEX = "[a-zA-Z0-9]+";
        /**Matches a named capture group definition. Captures the group name.*/
        private final static Pattern NAMED_FIELD_PATTERN = Pattern.compile("\\(\\?<(" + FIELD_NAME_REGEX + ")>");//mainly for extractables list
        /**Matches a named capture group definition. Captures the part before the group definition, the group name and the part after the group definition.*/
        private final static Pattern NAMED_FIELD_FULL_PATTERN = Pattern.compile("(.*)\\(\\?<(" + FIELD_NAME_REGEX + ")>(.*)");
        /**Returned when no group number can be determined*/
        final static int INVALID_GROUP = -1;
        /**
         * Caps the cache: removeEldestEntry drops the oldest inserted entry once a put brings the
         * size to 101, since this LinkedHashMap keeps insertion order and get does not refresh an
         * entry.
         */
        final static int MAX_NUM_CACHED_INSTANCES = 100;
        /**
         * Within this class the map is read and written only inside the synchronized methods
         * getInstance and clearInstancesCache, because LinkedHashMap is not thread safe.
         */
        final static LinkedHashMap<Pair<String, String>, CompiledPattern> CACHED_INSTANCES = new LinkedHashMap<Pair<String, String>, RegexFieldExtractor.CompiledPattern>(){
            private static final long serialVersionUID = 1L;

            protected boolean removeEldestEntry(Map.Entry<Pair<String,String>, CompiledPattern> eldest) {
                return size() > MAX_NUM_CACHED_INSTANCES;
            };
        };
        final String field;
        final Pattern pattern;
        /**
         * Group names in the order their definitions appear in the regex; guessGroupNumber relies
         * on this order when several names share candidate numbers.
         */
        final List<String> extractables;
        /**
         * Candidate capture group numbers for each name, narrowed over successive matches; read
         * and written under groupNumberLock.
         */
        final Map<String, BitSet> captureGroupNumber = new TinyMap<>();
        /**
         * Group numbers already pinned to exactly one name, so they are no longer offered to other
         * names; null until the first update.
         */
        private BitSet determined = null;
        ReadWriteLock groupNumberLock = new ReentrantReadWriteLock();
        
        /**
         * Returns the shared instance for this field and regex pair, compiling and caching it on a
         * miss; a regex that fails to compile throws from the constructor and nothing is cached.
         * Since instances are shared, group-number guesses learned by one extractor serve every
         * extractor using the same pair.
         */
        public synchronized static CompiledPattern getInstance(String field, String regex) throws IllegalArgumentException {
            Pair<String, String> pair = new Pair<>(field, regex);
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
        
        /**
         * Compiles case-insensitively before scanning, so an invalid regex throws before any name
         * is read. The scan accepts only alphanumeric names after (?<, so lookbehinds such as (?<=
         * and (?<! are not taken as names; for example "(?<host>\S+) (?<port>\d+)" yields [host,
         * port].
         */
        CompiledPattern(String field, String regex) throws IllegalArgumentException {
            this.field = field;
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            this.extractables = new ArrayList<>();
            Matcher fieldMatcher = NAMED_FIELD_PATTERN.matcher(regex);
            while (fieldMatcher.find()) {
                for (int i = 1; i <= fieldMatcher.groupCount(); i++) {
                    extractables.add(fieldMatcher.group(i));
                }
            }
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
         * Start index of the named group in the current match, relative to the matched value, or
         * -1 when no group number can be inferred.
         */
        public int start(String groupName, MatcherWithTimeout matcher) {
            int groupNumber = guessGroupNumber(groupName, matcher);
            if (groupNumber == INVALID_GROUP) {
                return -1;
            }
            return matcher.start(groupNumber);
        }
        
        /**
         * Maps a group name to its numeric position, first refining the candidates from the
         * current match while fewer numbers are pinned than there are names.
         */
        int guessGroupNumber(String groupName, MatcherWithTimeout matcher) {
            groupNumberLock.readLock().lock();
            if (determined == null || determined.cardinality() < extractables.size()) {
                // A read lock cannot be upgraded, so it is released before the write lock is
                // taken, and the condition is tested again because another thread may have updated
                // the state in between.
                groupNumberLock.readLock().unlock();
                groupNumberLock.writeLock().lock();
                try {
                    if (determined == null || determined.cardinality() < extractables.size()) {
                        updateCaptureGroupTracking(matcher);
                    }
                    // Taking the read lock before the finally block releases the write lock
                    // downgrades without letting another writer in; the finally at the end of the
                    // method releases it.
                    groupNumberLock.readLock().lock();
                } catch (IllegalStateException e) {
                    return INVALID_GROUP;
                } finally {
                    groupNumberLock.writeLock().unlock();
                }
            }
            try {
                if (!captureGroupNumber.containsKey(groupName)) {
                    return INVALID_GROUP;
                }
                BitSet possibilities = captureGroupNumber.get(groupName);
                if (possibilities.cardinality() == 1) {
                    return possibilities.nextSetBit(0);
                }
                // Several candidates remain: collect the earlier-listed names whose candidates
                // overlap this one's, as they are taken to hold the lower shared numbers.
                List<String> groups = new ArrayList<>();
                for (String e : extractables) {
                    if (e.equals(groupName)) {
                        break;
                    }
                    BitSet other = captureGroupNumber.get(e);
                    if (other == null) {
                        continue;
                    }
                    other = (BitSet) other.clone();
                    other.and(possibilities);
                    if (other.cardinality() > 0) {
                        groups.add(e);
                    }
                }
                // Each earlier overlapping name claims its lowest free shared number, and the
                // result moves to the next candidate above it. Example: a and b both have {2,3}, a
                // listed first; a has no earlier names and gets 2, while b sees a claim 2 and gets
                // 3. When candidates run out, nextSetBit returns -1, which equals INVALID_GROUP.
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
                return nextCandidate;
            } finally {
                groupNumberLock.readLock().unlock();
            }
        }
        
        /**
         * Needs a matcher positioned on a match. For each name not yet pinned, compares its value
         * with every unpinned numbered group, keeps the numbers holding an equal string, and
         * intersects them with the name's earlier candidates.
         */
        private void updateCaptureGroupTracking(MatcherWithTimeout matcher) {
            if (determined == null) {
                // Indexes run from 1 to groupCount, group 0 being the whole match; no number is
                // pinned at first.
                determined = new BitSet(matcher.groupCount()+1);
                determined.clear(1, matcher.groupCount()+1);
            }
            for (String groupName : extractables) {
                if (captureGroupNumber.get(groupName) != null && captureGroupNumber.get(groupName).cardinality() == 1) {
                    continue;
                }
                String groupValue = null;
                try {
                    // Reading an unknown group name throws, in which case any candidates kept for
                    // it are dropped.
                    groupValue = matcher.group(groupName);
                } catch (IllegalArgumentException e) {
                    // Invalid capture group
                    captureGroupNumber.remove(groupName);
                    continue;
                }
                // A group that took no part in this match teaches nothing, so its candidates stay
                // as they were.
                if (groupValue == null) {
                    continue;
                }
                // Example: groups 1 and 2 both hold "abc" and name x matched "abc", giving {1,2};
                // a later match where only group 2 equals x's value narrows it to {2}, which then
                // becomes pinned.
                BitSet possibilities = new BitSet();
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    if (!determined.get(i) && groupValue.equals(matcher.group(i))) {
                        possibilities.set(i);
                    }
                }
                // An empty result keeps the earlier candidates instead of erasing them.
                if (possibilities.cardinality() > 0) {
                    BitSet prev = captureGroupNumber.get(groupName);
                    if (prev != null) {
                        possibilities.and(prev);
                    }
                    if (possibilities.cardinality() == 1) {
                        determined.set(possibilities.nextSetBit(0));
                    }
                    captureGroupNumber.put(groupName, possibilities);
                }
            }
        }
    }
    
    /**
     * Pooled tokenizers for validateMatchSubstring; each starts over an empty reader and is reset
     * onto a SubstringReader before use, then returned.
     */
    private static Pool<LogMessageTokenizer> tokenizerPool = new Pool<>(new PoolFactory<LogMessageTokenizer>() {
        @Override
        public Object makeObject() throws Exception
        {
            return new LogMessageTokenizer(new StringReader(""));
        }
    });
    
    private static Pool<SubstringReader> readerPool = new Pool<>(new PoolFactory<SubstringReader>() {
        @Override
        public Object makeObject() throws Exception
        {
            return new SubstringReader();
        }
    });
    
    /**
     * Parallel lists: entry i of extractFromFields names the field that pattern i reads, and
     * collectPatterns appends to both together.
     */
    private final List<CompiledPattern> compiledPatterns = new ArrayList<>();
    private final List<String> extractFromFields = new ArrayList<>();
    /**
     * Passed to every MatcherWithTimeout this extractor creates.
     */
    private final long timeout;
    /**
     * Characters treated as token boundaries by the quick checks in validateMatchSubstring; the
     * tokenizer settles the cases these checks cannot.
     */
    private static final String TOKEN_TERMINATORS = " ,:;[]()<>{}/\\\"~!@#$%^&*=+|?\r\n\t\f`";
    
    /**
     * Collects MATCH terms from the shared terms and from every DNF clause, leaving out negated
     * terms when ignoreNegation is true. A regex that appears in several clauses adds one entry
     * per occurrence, all sharing the cached CompiledPattern.
     */
    public RegexFieldExtractor(DisjunctiveNormalForm.MessageItemExprNormalForm commonItemsAndDnf, boolean ignoreNegation) {
        timeout = 1000L;
        if (commonItemsAndDnf.commons != null) {
            for (DisjunctiveNormalForm.BasicExpr e : commonItemsAndDnf.commons.exprs) {
                if (ignoreNegation) {
                    if (e.negation) {
                        continue;
                    }
                }
                collectPatterns(e.itemExpr);
            }
        }
        for (DisjunctiveNormalForm.Conjunction c : commonItemsAndDnf.dnfClauses) {
            for (DisjunctiveNormalForm.BasicExpr e : c.exprs) {
                if (ignoreNegation) {
                    if (e.negation) {
                        continue;
                    }
                }
                collectPatterns(e.itemExpr);
            }
        }
    }
    
    public RegexFieldExtractor(DisjunctiveNormalForm.MessageItemExprNormalForm commonItemsAndDnf) {
        this(commonItemsAndDnf, true);
    }
    
    /**
     * Negated terms are skipped here unconditionally.
     */
    public RegexFieldExtractor(DisjunctiveNormalForm.Conjunction conjunction) {
        timeout = 1000L;
        for (DisjunctiveNormalForm.BasicExpr e : conjunction.exprs) {
            if (e.negation) {
                continue;
            }
            collectPatterns(e.itemExpr);
        }
    }
    
    /**
     * Wraps the regex in a MATCH term on the message text.
     */
    public RegexFieldExtractor(String regexp, long timeout) {
        this.timeout = timeout;
        collectPatterns(new ItemFieldExpr("text", Operations.CompOp.MATCH, new Value(regexp, Value.Kind.STRING)));
    }

    public RegexFieldExtractor(String regexp) {
        this(regexp, 1000L);
    }

    /**
     * Checks the patterns in turn and uses only the first token-aligned match of each. Group
     * values go into unextractedFields, which may be null to test matching only; starts become
     * absolute by adding the source field's offset. Returns false as soon as one pattern's source
     * value is missing or empty or it has no acceptable match.
     */
    public boolean extractFieldsContent(LogMessage msg, Map<String, MessageField> unextractedFields, Set<String> fieldsExtractedByRegex /*nullable*/) throws TimeoutException {
        for (int i = 0; i < compiledPatterns.size(); i++) {

            String extractFromField = extractFromFields.get(i);
            String extractFromValue = null;
            int valueOffset = -1;
            if ("text".equalsIgnoreCase(extractFromField)) {
                extractFromValue = msg.getOriginalText();
                valueOffset = 0;
            } else {
                // Skipping does not count as a failure, so a pattern reading such a field never
                // makes the result false.
                if (fieldsExtractedByRegex != null && fieldsExtractedByRegex.contains(extractFromField)) {
                    //skip fields that were themselves extracted by a regular expression
                    continue;
                }
                LogField logField = msg.getFields().get(extractFromField);
                if (logField != null) {
                    extractFromValue = logField.getValue();
                    valueOffset = logField.getStartPosition();
                }
            }
            // A missing field or empty text fails the whole extraction, not just this pattern.
            if (StringUtils.empty(extractFromValue)) {
                return false;
            }
            boolean found = false;
            try (MatcherWithTimeout matcher = new MatcherWithTimeout(compiledPatterns.get(i).pattern, compiledPatterns.get(i).getExtractables(), extractFromValue, timeout)) {
                while (matcher.find()) {
                    // A match that cuts through a token is passed over and the search moves on to
                    // the next match.
                    if (!validateMatchSubstring(extractFromValue, matcher.start(), matcher.end())) {
                        continue;
                    }
                    found = true;
                    if (unextractedFields != null) {
                        CompiledPattern compiledPattern = compiledPatterns.get(i);
                        for (String fieldName : compiledPattern.extractables) {
                            //a field already present in the map is not overridden
                            if (!unextractedFields.containsKey(fieldName)) {
                                try {
                                    String fieldValue = matcher.group(fieldName);
                                    if (fieldValue != null) {
                                        int start = -1;
                                        // A negative source offset leaves the start at -1, as does
                                        // a group whose number cannot be inferred.
                                        if (valueOffset >= 0) {
                                            start = compiledPattern.start(fieldName, matcher);
                                            if (start >= 0) {
                                                start += valueOffset;
                                            }
                                        }
                                        MessageField mf = new MessageField()
                                                .setName(fieldName)
                                                .setContent(fieldValue)
                                                .setStartPosition(start)
                                                .setLength(fieldValue.length());
                                        unextractedFields.put(fieldName, mf);
                                    }
                                } catch (IllegalArgumentException e) {
                                    //thrown when the matcher has no group of that name
                                }
                            }
                        }
                    }
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Uses tokenization to check whether the given regular expression match region starts and ends at token boundaries.
     * @param value text value being matched
     * @param matchStart index referring to "value" argument at which regular expression match begins
     * @param matchEnd index referring to "value" argument at which regular expression match ends
     * @return true if the match region does not cut through a token
     */
    public static boolean validateMatchSubstring(String value, int matchStart, int matchEnd) {
        if (matchStart == matchEnd) {
            //empty matches are considered valid
            return true;
        }
        // The start is on a boundary if the first matched character is a terminator, and the end
        // if the last matched character is.
        boolean isStartFullTerminator = isTokenTerminator(value.charAt(matchStart));
        boolean isEndFullTerminator = isTokenTerminator(value.charAt(matchEnd - 1));
        if (isStartFullTerminator && isEndFullTerminator) {
            return true;
        }
        //expand up to prefix and suffix bounds whether start/end are inside token
        int boundsStart = matchStart;
        // Walks left from the match start to the nearest terminator; if no character is passed,
        // the match starts a token.
        if (!isStartFullTerminator) {
            while (boundsStart > 0 && !isTokenTerminator(value.charAt(boundsStart - 1))) {
                boundsStart--;
            }
            //does the range start immediately at a word boundary? then it is fine
            if (boundsStart == matchStart) {
                isStartFullTerminator = true;
            }
        }
        int boundsEnd = matchEnd;
        if (!isEndFullTerminator) {
            while (boundsEnd < value.length() && !isTokenTerminator(value.charAt(boundsEnd))) {
                boundsEnd++;
            }
            //is range end immediately at a word boundary?
            if (boundsEnd == matchEnd) {
                isEndFullTerminator = true;
            }
        }
        // Both edges already lie on boundaries, so no tokenizing is needed.
        if (isStartFullTerminator & isEndFullTerminator) {
            return true;
        }
        //at this point some characters in the context region need a tokenization except if start or end are already good
        if (isStartFullTerminator) {
            //the start is fine: tokenize only from the last terminator inside the match
            boundsStart = matchEnd;
            while (boundsStart > matchStart && !isTokenTerminator(value.charAt(boundsStart - 1))) {
                boundsStart--;
            }
        }
        if (isEndFullTerminator) {
            //the end is fine: tokenize only up to the first terminator inside the match
            boundsEnd = matchStart;
            while (boundsEnd < matchEnd && !isTokenTerminator(value.charAt(boundsEnd))) {
                boundsEnd++;
            }
        }
        // Example: value "foo bar" with match [1,3) "oo". Neither edge is a terminator; a space
        // follows the end, so it is fine, but "f" precedes the start. The region becomes [0,3),
        // the tokenizer yields "foo" at 0..3, and since 1 lies strictly inside it the method
        // returns false.
        LogMessageTokenizer tokenizer = null;
        SubstringReader reader = null;
        try {
            tokenizer = tokenizerPool.borrowPoolObject();
            reader = readerPool.borrowPoolObject();
        } catch (Exception e) {
            logger.error("Exception getting tokenizer from pool", e);
            if (tokenizer != null) {
                try {
                    tokenizerPool.returnObject(tokenizer);
                } catch (Exception ex) {
                    logger.error("Exception returning tokenizer to pool", ex);
                }
            }
            return false;
        }
        try {
            // The reader exposes only value[boundsStart, boundsEnd), so token offsets are relative
            // to boundsStart and are shifted back below.
            reader.reset(value, boundsStart, boundsEnd);
            tokenizer.reset(reader);
            OffsetAttribute offsetAtt = tokenizer.addAttribute(OffsetAttribute.class);
            
            while (tokenizer.incrementToken()) {
                int offsetStart = boundsStart + offsetAtt.startOffset();
                int offsetEnd = boundsStart + offsetAtt.endOffset();
                // Start unresolved: a token beginning at or after matchStart means no token spans
                // the start, while one beginning before and ending after it means the match starts
                // mid-token.
                if (!isStartFullTerminator) {
                    if (matchStart <= offsetStart) {
                        if (isEndFullTerminator) {
                            return true;
                        } else {
                            isStartFullTerminator = true;
                            //continue the loop to cover the end match case
                        }
                    } else {
                        if (matchStart > offsetStart && matchStart < offsetEnd) {
                            //this token intersects with the matched region
                            return false;
                        }
                    }
                }
                // End unresolved: a token ending exactly at matchEnd or beginning at or after it
                // puts the end on a boundary, while one spanning matchEnd means the match ends
                // mid-token.
                if (!isEndFullTerminator) {
                    if (matchEnd == offsetEnd || matchEnd <= offsetStart) {
                        //the iterated token ends at or starts after the match end
                        if (isStartFullTerminator) {
                            return true;
                        } else {
                            isEndFullTerminator = true;
                            //continue the loop to cover the start match case
                        }
                    } else {
                        if (matchEnd > offsetStart && matchEnd < offsetEnd) {
                            //the iterated token intersects from inside
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any tokenizing error rejects the match.
            logger.error("Exception while tokenizing", e);
            return false;
        } finally {
            // Both pooled objects are returned whatever the outcome.
            try {
                tokenizerPool.returnObject(tokenizer);
            } catch (Exception e) {
                logger.error("Exception returning tokenizer to pool", e);
            }
            try {
                readerPool.returnObject(reader);
            } catch (Exception e) {
                logger.error("Exception returning reader to pool", e);
            }
        }
        
        // Tokens ran out without any of them straddling an unresolved edge, so the match is
        // accepted.
        return true;
    }
    
    /**Simplified check if the passed character is a full token terminator. This method does not reproduce the work of a tokenizer.
     * @param c character to check
     * @return true if the character is one of the token terminators
     */
    private static boolean isTokenTerminator(char c) {
        return TOKEN_TERMINATORS.indexOf(c) >= 0;
    }
    
    /**
     * Records no contexts and skips matches that cut through tokens.
     */
    public boolean extractFields(LogMessage msg, List<MessageField> fields) throws TimeoutException {
        return extractFields(msg, fields, null, true);
    }
    
    /**
     * Same walk as extractFieldsContent, but appends a MessageField with absolute start and length
     * and no content for each named group whose position can be inferred, and does not skip any
     * source field. When contexts is given, the whole match's range, relative to the source value,
     * is added once per field appended, keeping both lists aligned.
     */
    public boolean extractFields(LogMessage msg, List<MessageField> fields, List<Range> contexts, boolean excludeInvalidTokenIntersectedFields /*true to skip matches that cut through a token*/) throws TimeoutException {
        for (int i = 0; i < compiledPatterns.size(); i++) {

            String extractFromField = extractFromFields.get(i);
            String extractFromValue = null;
            // Offset stays 0 for the message text and for a missing field; a missing field fails
            // the emptiness check below anyway.
            int offset = 0;
            if ("text".equalsIgnoreCase(extractFromField)) {
                extractFromValue = msg.getOriginalText();
            } else {
                LogField logField = msg.getFields().get(extractFromField);
                if (logField != null) {
                    extractFromValue = logField.getValue();
                    offset = logField.getStartPosition();
                }
            }
            if (StringUtils.empty(extractFromValue)) {
                return false;
            }
            boolean found = false;
            try (MatcherWithTimeout matcher = new MatcherWithTimeout(compiledPatterns.get(i).pattern, compiledPatterns.get(i).getExtractables(), extractFromValue, timeout)) {
                while (matcher.find()) {
                    int preContextStartIndex = matcher.start();
                    int postContextEndIndex = matcher.end();
                    if (excludeInvalidTokenIntersectedFields && !validateMatchSubstring(extractFromValue, preContextStartIndex, postContextEndIndex)) {
                        continue;
                    }
                    found = true;
                    for (String fieldName : compiledPatterns.get(i).extractables) {
                        // A name whose number cannot be inferred is left out even when it matched.
                        int start = compiledPatterns.get(i).start(fieldName, matcher);
                        if (start >= 0) {
                            String content = matcher.group(fieldName);
                            fields.add(new MessageField()
                                            .setName(fieldName)
                                            .setStartPosition(offset + start)
                                            .setLength(content.length()));
                            if (contexts != null) {
                                contexts.add(new Range(preContextStartIndex, postContextEndIndex));
                            }
                        }
                    }
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Union of group names over all patterns; a name used by several patterns appears once.
     */
    public Set<String> getAllRegexFields() {
        Set<String> fields = new TinySet<>();
        for (CompiledPattern patt : compiledPatterns) {
            fields.addAll(patt.getExtractables());
        }
        return fields;
    }
    
    /**
     * Changes to the returned list do not affect this extractor's list, though the CompiledPattern
     * objects in it are shared.
     */
    public List<CompiledPattern> getCompiledPatterns() {
        List<CompiledPattern> patterns = new ArrayList<>();
        patterns.addAll(compiledPatterns);
        return patterns;
    }
    
    /**
     * Splits a regex around a named group into four strings per match: the text before it, its
     * name, its body and the text after its closing parenthesis. The leading (.*) is greedy, so
     * within one line it settles on the last named group; for example "a(?<x>\d+)b" gives ["a",
     * "x", "\d+", "b"].
     */
    public static List<String> getAllRegexComponents(String pattern) {
        List<String> list = new ArrayList<>();
        Matcher matcher = CompiledPattern.NAMED_FIELD_FULL_PATTERN.matcher(pattern);
        while (matcher.find()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String component = matcher.group(i);
                if (component == null) {
                    //null groups are added as empty strings
                    component = "";
                }
                // Group 3 holds everything after the name; it is split at the parenthesis that
                // closes the named group.
                if (i == 3) {
                    splitLastComponent(component, list);
                } else {
                    list.add(component);
                }
            }
        }

        return list;
    }

    /**
     * Finds the ')' that brings the depth, starting at 1 for the already opened named group, down
     * to zero, ignoring escaped characters and parentheses inside character classes. Example:
     * "(a|[)])c)d" gives body "(a|[)])c" and rest "d". With no such parenthesis the whole
     * component and an empty string are added, so each call adds two entries.
     */
    private static void splitLastComponent(String component, List<String> list) {
        //counts how much parenthesis were opened
        int parensIndex = -1;
        int parensCounter = 1;
        //bracket [ ] escapes one or more characters until closing it
        //i.e. if pattern contains "[()]" it must not be counted
        int bracketCounter = 0;
        char c;
        for (int i = 0; i < component.length(); i++) {
            c = component.charAt(i);
            // A backslash consumes the next character, so \( and \) leave the depth unchanged.
            if (c == '\\') {
                //skip next character
                i++;
            } else {
            if (bracketCounter > 0) {
                    //inside brackets only wait for brackets ending
                if (c == ']') {
                        bracketCounter--;
                } else {
                    if (c == '[') {
                            bracketCounter++;
                    }
                }
            } else {
                //bracketCounter == 0
                if (c == '[') {
                        bracketCounter++;
                    } else {
                if (c == '(') {
                    parensCounter++;
                } else if (c == ')') {
                    parensCounter--;
                }
                    }
                }
                // Tested after every unescaped character; it can reach zero only on a ')' outside
                // a character class.
                if (parensCounter == 0) {
                    parensIndex = i;
                    break;
                }
            }
        }
        if (parensIndex == -1) {
            list.add(component);
            list.add("");
        } else {
            String part1 = component.substring(0, parensIndex);
            String part2 = component.substring(parensIndex + 1);
            list.add(part1);
            list.add(part2);
        }
    }

    private void collectPatterns(ItemFieldExpr expr) {
        // Only MATCH expressions carry a regex. The source field is recorded after compiling succeeds.
        if (expr == null || expr.getOp() != Operations.CompOp.MATCH) {
            return;
        }
        // A regex that fails to compile is logged and dropped, so an extractor may hold fewer
        // patterns than MATCH terms, and no exception reaches the caller.
        try  {
            CompiledPattern compilePattern = CompiledPattern.getInstance(expr.getField(), expr.getValue().toString());
            compiledPatterns.add(compilePattern);
            extractFromFields.add(expr.getField());
        } catch (Exception e) {
            logger.error("Invalid regex definition: " + expr);
        }
    }    
}
