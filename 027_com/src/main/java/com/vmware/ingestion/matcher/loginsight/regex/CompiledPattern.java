package com.vmware.ingestion.matcher.loginsight.regex;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Pairs a field name with a case-insensitive regex and the named groups to extract from it. It
 * learns from observed matches which numbered capture group each name maps to.
 */
public class CompiledPattern {
    private static final String FIELD_NAME_REGEX = "[a-zA-Z0-9]+";
    /**
     * Matches each "(?<name>" opening. Names are limited to ASCII letters and digits, and each
     * match adds one name, in the order the names appear in the regex.
     */
    private static final Pattern NAMED_FIELD_PATTERN = Pattern.compile("\\(\\?<(" + FIELD_NAME_REGEX + ")>");
    private static final Pattern NAMED_FIELD_FULL_PATTERN = Pattern.compile("(.*)\\(\\?<(" + FIELD_NAME_REGEX + ")>(.*)");

    static final int INVALID_GROUP = -1;
    static final int MAX_NUM_CACHED_INSTANCES = 100;

    /**
     * Instances are keyed by (field, regex, extract flag), and Guava's size-based eviction keeps
     * at most 100 of them.
     */
    static final LoadingCache<Triple<String, String, Boolean>, CompiledPattern> CACHED_INSTANCES = CacheBuilder
            .newBuilder().maximumSize(MAX_NUM_CACHED_INSTANCES)
            .build(new CacheLoader<Triple<String, String, Boolean>, CompiledPattern>() {
                @Override
                public CompiledPattern load(Triple<String, String, Boolean> triple) {
                    // Instances are shared between callers, so the mutable group-tracking state is
                    // only touched inside synchronized guessGroupNumber.
                    return new CompiledPattern(triple.getLeft(), triple.getMiddle(), triple.getRight());
                }
            });

    public static CompiledPattern getInstance(String field, String regex, boolean shouldExtractNamedFields)
            throws IllegalArgumentException, PatternSyntaxException {
        Triple<String, String, Boolean> triple = Triple.of(field, regex, shouldExtractNamedFields);
        // An exception thrown while building an instance reaches the caller wrapped by
        // getUnchecked in an UncheckedExecutionException.
        return CACHED_INSTANCES.getUnchecked(triple);
    }

    final String field;
    public final Pattern pattern;
    public final List<String> extractables;

    /**
     * Maps each name to the group numbers still consistent with every match seen for it. A single
     * set bit means the name is determined.
     */
    final Map<String, BitSet> captureGroupNumber;
    /**
     * This is null until the first tracked match. After that it holds the group numbers
     * 1..groupCount that no name has claimed yet.
     */
    private BitSet undetermined;

    CompiledPattern(String field, String regex, boolean shouldExtractNamedFields) throws IllegalArgumentException,
            PatternSyntaxException {
        this.field = field;
        this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        extractables = new ArrayList<>();

        if (shouldExtractNamedFields) {
            // Pattern.compile above has already run, so a regex with duplicate group names throws
            // before this scan.
            Matcher m = NAMED_FIELD_PATTERN.matcher(regex);
            while (m.find()) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    extractables.add(m.group(i));
                }
            }
        }

        this.captureGroupNumber = new HashMap<>();
        this.undetermined = null;
    }

    public String getField() {
        return field;
    }

    public String getRegex() {
        return this.pattern.pattern();
    }

    public List<String> getExtractables() {
        return extractables;
    }

    /**
     * Matches capture groups by name, if possible.
     * <p>
     * Java regex implementation supports only very rudimentary named capture group functionality: it does not expose
     * the number of a named capture group. It disallows multiple capture groups with the same name.
     * <p>
     * Since the group name for an extractable does not encode the actual field name for that extractable (i.e., the
     * "field" variable in this class), we have to "guess" to which field of the extractable this capture group
     * corresponds.
     * <p>
     * The technique here is simple: we can determine the corresponding fields for some of the extractable by matching
     * field values against capture group values. This works quite well in practice because the chance of having the
     * field value equal to a capture group value is negligible.
     * <p>
     * Once we identify a field to its capture group number (i.e., a possitive integer), nearly all the remaining
     * capture groups are easy to determine to which field they correspond: a capture group must map to a field that is
     * defined after all the previous field names in the regular expression. Doing so will most certainly give us the
     * correct result.
     * <p>
     * Once we determine all the field to capture group number mapping, every subsequent call to return the capture
     * group number for a given field name will be reduced to a Map lookup.
     */
    public int start(String groupName, MatcherWithTimeout matcher) {
        int groupNumber = guessGroupNumber(groupName, matcher);
        // INVALID_GROUP means no group number could be derived. Otherwise Matcher.start gives -1
        // if the group did not take part in this match.
        if (groupNumber == INVALID_GROUP) {
            return INVALID_GROUP;
        }
        return matcher.start(groupNumber);
    }

    synchronized int guessGroupNumber(String groupName, MatcherWithTimeout matcher) {
        // Tracking only runs until every group is claimed. After that, lookups are map reads only.
        if (undetermined == null || !undetermined.isEmpty()) {
            try {
                updateCaptureGroupTracking(matcher);
            } catch (IllegalStateException e) {
                return INVALID_GROUP;
            }
        }

        if (captureGroupNumber.containsKey(groupName)) {
            BitSet possibilities = captureGroupNumber.get(groupName);
            if (possibilities.cardinality() == 1) {
                return possibilities.nextSetBit(0);
            }

            // There are multiple possibilities for the capture group of the current field, so we just take a guess.
            // This guess may not be a perfect match, but it's better than completely dropping the field.

            // Earlier fields whose possibilities overlap with the current ones each take up one candidate;
            // the current field gets the next candidate after them.
            List<String> groups = new ArrayList<>();
            // Example: possibilities {3,5}, and one earlier field also holds {3,5}. That field
            // takes 3, so this field gets 5. With no overlapping earlier field the answer is 3. If
            // there are more overlapping fields than candidates, nextSetBit returns -1, which is
            // INVALID_GROUP.
            for (String e : extractables) {
                if (e.equals(groupName)) {
                    break;
                }
                BitSet other = captureGroupNumber.get(e);
                if (other == null) {
                    continue;
                }
                // The stored set is cloned so that and() does not narrow it.
                other = (BitSet) other.clone();
                other.and(possibilities);
                if (other.cardinality() > 0) {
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
            return nextCandidate;
        }

        return INVALID_GROUP;
    }

    private void updateCaptureGroupTracking(MatcherWithTimeout matcher) {
        if (undetermined == null) {
            // Bits run from 1 to groupCount. Group 0 is the whole match and is never a candidate.
            undetermined = new BitSet(matcher.groupCount() + 1);
            undetermined.set(1, matcher.groupCount() + 1);
        }

        for (String groupName : extractables) {
            // skip if we have already obtained determinate group number information
            if (captureGroupNumber.get(groupName) != null && captureGroupNumber.get(groupName).cardinality() == 1) {
                continue;
            }

            // try to do a lookup for the corresponding capture group.
            // if this name does not match any capture group, stop tracking it.
            String groupValue = null;
            try {
                groupValue = matcher.group(groupName);
            } catch (IllegalArgumentException e) {
                // The regex has no group with this name, so tracking for it stops.
                captureGroupNumber.remove(groupName);
                continue;
            }

            // The named group did not take part in this match, so nothing can be learned from it.
            if (groupValue == null) {
                continue;
            }

            // find capture groups that match current groupName
            BitSet possibilities = new BitSet();
            for (int i = 1; i <= matcher.groupCount(); i++) {
                // Equal values in several unclaimed groups set several bits. Example: value "x" in
                // groups 2 and 4 gives {2,4}.
                if (undetermined.get(i) && groupValue.equals(matcher.group(i))) {
                    possibilities.set(i);
                }
            }

            if (possibilities.cardinality() > 0) {
                BitSet prev = captureGroupNumber.get(groupName);
                if (prev != null) {
                    // Intersecting with earlier matches narrows the set. If the result is empty,
                    // an empty set is stored and this name resolves to INVALID_GROUP from then on.
                    possibilities.and(prev);
                }

                if (possibilities.cardinality() == 1) {
                    // A claimed group stops being a candidate for other names.
                    undetermined.clear(possibilities.nextSetBit(0));
                }

                captureGroupNumber.put(groupName, possibilities);
            }
        }
    }
}
