/*
 * Turns templates from a directory into compiled regular expressions and applies them to input
 * text. The constructor builds a StringTemplate group using '$' delimiters and a Guava loading
 * cache. The cache's loader renders a template by name, collects the names of its capture groups
 * and compiles the rendered text. run takes that cached pair and the input, and buildMatchResults
 * turns the first match into a map from group name to captured text.
 */
package com.vmware.ingestion.utils.parsing;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupDir;

/**
 * Stringtemplate wrapper class to render and format parsing pattern templates specific to various formats.
 */
public class StringTemplateLoader {

    // Constants
    public final char DELIMITER_START = '$';
    /**
     * Both delimiters are '$', so template expressions are written as $name$.
     */
    public final char DELIMITER_END = '$';

    // Object holders
    private final String templatesDirectory;
    private final STGroup stGroup;
    /**
     * Keyed by template name, so each template is rendered and compiled once until evicted. The
     * value pairs the named-group set with the compiled pattern.
     */
    private LoadingCache<String, Pair<Set<String>, Pattern>> templatePatternCache;

    // RegExs
    private final static String ISO_8601_GROUP = "timestamp8601";
    /**
     * Two digits, a 'T' or a space, then two more digits. This finds the separator between the
     * date and time parts of a timestamp.
     */
    private final static Pattern ISO_TIME_DELIMITER_REGEX = Pattern.compile("(\\d{2})[T ](\\d{2})");
    /**
     * Captures the name inside each "(?<name>" opening. A name must start with a letter and may
     * continue only with letters and digits.
     */
    private final static Pattern NAMED_GROUPS_REGEX = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");


    public StringTemplateLoader(final String templatesDirectory) {
        this.templatesDirectory = templatesDirectory;
        this.stGroup = new STGroupDir(this.templatesDirectory, this.DELIMITER_START, this.DELIMITER_END);
        // The cache holds at most 1000 templates. A loader failure, such as a missing template or
        // an invalid regex, surfaces from get as a Guava wrapped exception.
        this.templatePatternCache = CacheBuilder.newBuilder().maximumSize(1000).build(
                new CacheLoader<String, Pair<Set<String>,Pattern>>() {
                    @Override
                    public Pair<Set<String>,Pattern> load(String templateName) throws Exception {
                        final ST ip = stGroup.getInstanceOf(templateName);
                        final String regex = ip.render();
                        return Pair.of(getNamedGroups(regex), Pattern.compile(regex));
                    }
                });
    }

    /**
     * Throws whatever the cache lookup raises. Otherwise it returns the map from
     * buildMatchResults, which may be empty.
     */
    public Map<String, String> run(final String templateName, final String expressionPattern) throws Exception {
        Pair<Set<String>,Pattern> patternResults = this.templatePatternCache.get(templateName);
        final Set<String> foundNamedGroups = patternResults.getLeft();
        final Pattern pattern = patternResults.getRight();

        Matcher matcher = pattern.matcher(expressionPattern);
        return buildMatchResults(foundNamedGroups, matcher);
    }

    private static Map<String, String> buildMatchResults(final Set<String> namedGroups, Matcher matcher) {
        Map<String, String> syslogMap = new HashMap<>();

        // Only the first match is used. No match gives an empty map.
        if (matcher.find()) {
            namedGroups.forEach(namedGroup -> {
                // group returns null when that named group took no part in the match.
                String val = matcher.group(namedGroup);

                if(null != val && ISO_8601_GROUP.equals(namedGroup)) {
                    Matcher m = ISO_TIME_DELIMITER_REGEX.matcher(val);
                    if(m.find()) {
                        // Only the first separator is rewritten to 'T', keeping the digits on both
                        // sides. For example "01 12:30" becomes "01T12:30".
                        val = m.replaceFirst("$1T$2");
                    }
                }

                // Groups with no captured text are left out, so callers see a missing key rather
                // than a null value.
                if(null != val) {
                    syslogMap.put(namedGroup, val);
                }

            });
        }
        return syslogMap;
    }

    /**
     * Find the named group captures to transpose into the syslogMap.
     * This is designed to deal with well-formed regular expressions with named capture groups.
     * @param regex The well-formed regular expression with named capture groups.
     * @return The set of pattern named capture groups.
     */
    private static Set<String> getNamedGroups(final String regex) {
        Set<String> namedGroups = new HashSet<>();

        Matcher m = NAMED_GROUPS_REGEX.matcher(regex);

        // Each named group in the regex is added, and repeated names collapse into one set entry.
        while (m.find()) {
            namedGroups.add(m.group(1));
        }

        return namedGroups;
    }

}
