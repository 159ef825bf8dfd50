/*
 * Turns a list of glob strings into compiled regex patterns and reports whether a path fully
 * matches any of them. Each non-empty glob goes through RegexUtils.globToRegex, and duplicates
 * collapse in a set before compiling. The case flag is applied to every pattern. A matcher built
 * from an empty list has no patterns, so it matches nothing.
 */
package com.vmware.loginsight.commons.filesystem;

import com.vmware.log.forwarder.li.agents.utils.RegexUtils;
import com.vmware.loginsight.commons.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class PathMatcher {

    private final List<Pattern> patterns;

    public static final PathMatcher MATCH_NOTHING = new PathMatcher(new ArrayList<String>());

    public PathMatcher(String glob) {
        this(Arrays.asList(glob));
    }

    public PathMatcher(String glob, boolean caseSensitive) {
        this(Arrays.asList(glob), caseSensitive);
    }

    public PathMatcher(List<String> globs) {
        this(globs, true);
    }

    /**
     * @param globs A list of globs which may contain '*' and '?' wildcards
     * @param caseSensitive If true, matching is case-sensitive, otherwise not.
     */
    public PathMatcher(List<String> globs, boolean caseSensitive) {
        // A HashSet drops identical regexes, so repeated globs compile once, but the order of the
        // resulting patterns is not the input order.
        Set<String> regexes = new HashSet<String>();
        for (String glob : globs) {
            // Globs that StringUtils.notEmpty rejects are skipped rather than compiled.
            if (StringUtils.notEmpty(glob)) {
                regexes.add(RegexUtils.globToRegex(glob));
            }
        }

        this.patterns = new ArrayList<Pattern>();
        for (String r : regexes) {
            if (caseSensitive) {
                this.patterns.add(Pattern.compile(r));
            } else {
                this.patterns.add(Pattern.compile(r, Pattern.CASE_INSENSITIVE));
            }
        }
    }

    public List<Pattern> getPatterns() {
        return this.patterns;
    }

    public boolean matches(String path) {
        if (path != null) {
            for (Pattern p : this.patterns) {
                // matches() requires the whole path to fit the pattern, not just a substring.
                if (p.matcher(path).matches()) {
                    return true;
                }
            }
        }
        // A null path, or a matcher with no patterns, always ends here with false.
        return false;
    }

}
