/*
 * Applies a named set of RegexParser rules to one input string and returns their combined Result.
 * The firstMatch group runs first and takes the result of the first rule that passes its filter,
 * its compiled match pattern and find. The allMatches group then merges the result of each of its
 * surviving rules into that same Result. Each group narrows its candidates with a BitSet: the
 * filter step clears some indices, and the pattern step clears more. A group compiles its match
 * patterns on its first parse and caches them by index, so the list holds the rules that were
 * added at that moment.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.FieldTypeConflictException;
import com.vmware.loginsight.commons.parsedlog.FieldTypeMap;
import com.vmware.loginsight.commons.parsedlog.MessageField;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FieldParser {
    public final String name;

    /**
     * Rules whose results are all merged, in insertion order.
     */
    private final List<RegexParser> allMatches;
    /**
     * Rules tried in insertion order, where only the first one that finds a match contributes.
     */
    private final List<RegexParser> firstMatch;

    /**
     * Filled lazily on the first parse of each group; entry i is the compiled match regex of rule
     * i in the matching list.
     */
    private List<Pattern> allMatchesPatterns = null;
    private List<Pattern> firstMatchPatterns = null;

    public FieldParser(String name) {
        this.name = name;
        this.allMatches = new ArrayList<RegexParser>();
        this.firstMatch = new ArrayList<RegexParser>();
    }

    public Result parse(int startCharMark, String input, FieldType type,
            Map<String, FieldParser> parserMap, List<MessageField> incomingFields, ISection section) {
        Result result = null;
        // Null input we can do nothing
        if (input == null) {
            return null;
        }

        // Repeat the same code for firstMatch and allMatches
        {
            List<RegexParser> regexParsers = firstMatch;
            if (!regexParsers.isEmpty()) {
                if (firstMatchPatterns == null) {
                    firstMatchPatterns = getMatchPatterns(regexParsers);
                }
                // Every rule index starts as a candidate; the filter and pattern steps only ever
                // clear bits.
                BitSet bitSet = new BitSet(regexParsers.size());
                bitSet.set(0, regexParsers.size());

                matchFilters(regexParsers, input, bitSet);

                if (!bitSet.isEmpty() && firstMatchPatterns != null) {
                    // With markAll false, matchPatterns returns at the first hit and leaves later
                    // bits unchecked, so the loop below must still call r.find on each remaining
                    // candidate.
                    if (matchPatterns(firstMatchPatterns, input, bitSet, false)) {
                        for (int i = 0; i < regexParsers.size(); i++) {
                            if (bitSet.get(i)) {
                                RegexParser r = regexParsers.get(i);
                                if (r.find(input)) {
                                    // The break ensures that at most one firstMatch rule produces
                                    // the initial result.
                                    result = r.parse(startCharMark, input, parserMap, incomingFields, section);
                                    // found the first match
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        {
            List<RegexParser> regexParsers = allMatches;
            if (!regexParsers.isEmpty()) {
                if (allMatchesPatterns == null) {
                    allMatchesPatterns = getMatchPatterns(regexParsers);
                }

                BitSet bitSet = new BitSet(regexParsers.size());
                bitSet.set(0, regexParsers.size());

                matchFilters(regexParsers, input, bitSet);

                if (!bitSet.isEmpty() && allMatchesPatterns != null) {
                    // With markAll true, every non-matching index is cleared, so only rules whose
                    // match pattern found the input reach find.
                    if (matchPatterns(allMatchesPatterns, input, bitSet, true)) {
                        for (int i = 0; i < regexParsers.size(); i++) {
                            if (bitSet.get(i)) {
                                RegexParser r = regexParsers.get(i);
                                if (r.find(input)) {
                                    // If firstMatch already produced a result, allMatches results
                                    // are added to it rather than replacing it.
                                    if (result == null) {
                                        result = r.parse(startCharMark, input, parserMap, incomingFields, section);
                                    } else {
                                        // merge results
                                        result.addResult(r.parse(startCharMark, input, parserMap, incomingFields, section));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Null when no rule in either group matched.
        return result;
    }

    public void addAllMatches(RegexParser r) {
        allMatches.add(r);
    }

    public void addFirstMatch(RegexParser r) {
        firstMatch.add(r);
    }

    /**
     * Return the field type map from this parser.
     *
     * @throws FieldTypeConflictException
     *             Throws the exception from
     *             {@link FieldTypeMap#addAll(FieldTypeMap)}.
     */
    public FieldTypeMap collectFieldTypeMap() throws FieldTypeConflictException {
        FieldTypeMap typeMap = new FieldTypeMap();
        for (RegexParser regexParser : allMatches) {
            typeMap.addAll(regexParser.collectFieldTypeMap());
        }
        for (RegexParser regexParser : firstMatch) {
            typeMap.addAll(regexParser.collectFieldTypeMap());
        }
        return typeMap;
    }

    /**
     * Produces the name on its own line, then each firstMatch rule, then each allMatches rule
     * prefixed with "+".
     */
    public String toString() {
        String retval = "";
        retval += name + "\n";
        for (RegexParser r : firstMatch) {
            retval += r.toString();
        }
        for (RegexParser r : allMatches) {
            retval += "+" + r.toString();
        }
        return retval;
    }

    private static List<Pattern> getMatchPatterns(List<RegexParser> regexParsers) {
        List<Pattern> patts = new ArrayList<Pattern>(regexParsers.size());
        for(RegexParser parser : regexParsers) {
            // MULTILINE lets ^ and $ anchor at each line, and DOTALL lets . cross newlines, so
            // multi-line events can match.
            patts.add(Pattern.compile(parser.convertPatternToMatchRegex(), Pattern.MULTILINE | Pattern.DOTALL));
        }

        return patts;
    }

    private static boolean matchPatterns(List<Pattern> patts, String input,
            BitSet bitSet, boolean markAll) {
        boolean match = false;

        // Example: bits {0,1,2}, where pattern 0 misses and pattern 1 hits. With markAll false,
        // bit 0 is cleared and the method returns true, leaving {1,2}. With markAll true, pattern
        // 2 is also tested and cleared if it misses.
        for (int i = 0; i < patts.size(); i++) {
            if (bitSet.get(i)) {
                Pattern patt = patts.get(i);
                if (patt.matcher(input).find()) {
                    if (!markAll) {
                        return true;
                    } else {
                        match = true;
                    }
                } else {
                    bitSet.clear(i);
                }
            }
        }

        // False when no candidate pattern found the input, which leaves the caller's loop unused.
        return match;
    }

    private static void matchFilters(List<RegexParser> regexParsers, String input,
            BitSet bitSet) {
        for (int i = 0; i < regexParsers.size(); i++) {
            // A rule whose filter rejects the input is dropped before its more costly pattern is
            // tried.
            if (!regexParsers.get(i).filter(input)) {
                bitSet.clear(i);
            }
        }
    }
}
