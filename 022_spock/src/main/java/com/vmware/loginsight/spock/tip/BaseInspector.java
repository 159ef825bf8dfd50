/*
 * Decides whether every value in a set fits a field type, and marks where matches occur inside a
 * range of an annotated string. Acceptance combines an optional regex, which must match each whole
 * value, with an optional Tester, using either AND or OR. Annotation runs an optional regex over
 * the substring, an optional Annotator, or both, and merges whatever each finds. Setters store
 * configuration and return this, so make(), setAcceptor and setAnnotator can be chained; parts
 * left unset stay null and count as absent.
 */
package com.vmware.loginsight.spock.tip;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;
import com.vmware.loginsight.spock.util.FieldType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configurable inspector that accepts and annotates values by a pattern, a tester and/or an annotator.
 */
public class BaseInspector implements Inspector {

    public static BaseInspector make() {
        return new BaseInspector();
    }

    // --- accept logic

    public BaseInspector setAcceptor(final Pattern pattern) {
        // Uses OR mode with a null test, so acceptDisjoin reduces to the pattern alone.
        return setAcceptor(pattern, null, false);
    }

    public BaseInspector setAcceptor(final Tester test) {
        return setAcceptor(null, test, false);
    }

    /**
     * Replaces all three accept settings at once; a second call overwrites the first rather than
     * adding to it.
     */
    public BaseInspector setAcceptor(final Pattern pattern, final Tester test, final boolean conjoin) {
        acceptPattern = pattern;
        acceptTest = test;
        acceptConjoin = conjoin;
        return this;
    }

    private Pattern acceptPattern = null;
    private Tester acceptTest = null;
    /**
     * Defaults to AND mode: with no setAcceptor call both parts are null, and each missing part
     * counts as passing, so every value is accepted.
     */
    private boolean acceptConjoin = true;

    @Override
    public boolean accept(final Iterable<AnnotatedSubstring> values) {
        // Iterables.all stops at the first rejected value and returns true for an empty set.
        return Iterables.all(values, new Predicate<AnnotatedSubstring>() {

            @Override
            public boolean apply(final AnnotatedSubstring value) {
                return BaseInspector.this.accept(value);
            }
        });
    }

    protected boolean accept(final AnnotatedSubstring value) {
        return acceptConjoin ? acceptConjoin(value) : acceptDisjoin(value);
    }

    private boolean acceptConjoin(final AnnotatedSubstring value) {
        return acceptPattern(value) && acceptTest(value);
    }

    private boolean acceptDisjoin(final AnnotatedSubstring value) {
        // Unlike AND mode, a missing part counts as failing here, so with both parts null nothing
        // is accepted; with only a test set, the result is the test alone.
        return (acceptPattern != null && acceptPattern(value)) || (acceptTest != null && acceptTest(value));
    }

    private boolean acceptTest(final AnnotatedSubstring value) {
        return acceptTest == null ? true : acceptTest.apply(value);
    }

    private boolean acceptPattern(final AnnotatedSubstring value) {
        return acceptPattern(value.getString());
    }

    private boolean acceptPattern(final String value) {
        // matches() requires the whole value to match, not just a piece of it; e.g. a digits-only
        // pattern rejects "12a".
        return acceptPattern == null ? true : acceptPattern.matcher(value).matches();
    }

    // --- annotate logic

    public BaseInspector setAnnotator(final Pattern pattern) {
        return setAnnotator(pattern, null, (Tester) null);
    }

    public BaseInspector setAnnotator(final Pattern pattern, final Tester test) {
        return setAnnotator(pattern, null, test);
    }

    public BaseInspector setAnnotator(final Annotator annotator) {
        return setAnnotator(annotator, (Tester) null);
    }

    public BaseInspector setAnnotator(final Pattern pattern, final Annotator annotator) {
        return setAnnotator(pattern, annotator, (Tester) null);
    }

    public BaseInspector setAnnotator(final Annotator annotator, final Tester test) {
        return setAnnotator((Pattern) null, annotator, test);
    }

    /**
     * The test is only consulted on the pattern path; the Annotator path ignores it.
     */
    public BaseInspector setAnnotator(final Pattern pattern, final Annotator annotator, final Tester test) {
        annotatePattern = pattern;
        annotateAnnotator = annotator;
        annotateTest = test;
        return this;
    }

    private Pattern annotatePattern = null;
    private Annotator annotateAnnotator = null;
    private Tester annotateTest = null;

    @Override
    public Annotation annotate(final FieldType fieldType, final AnnotatedString astring, final int start, final int end) {
        // Chooses a path by which parts are configured; an inspector with neither a pattern nor an
        // Annotator never annotates.
        if (annotatePattern == null && annotateAnnotator == null) {
            return null;
        } else if (annotateAnnotator == null) {
            return annotatePattern(fieldType, astring, start, end);
        } else if (annotatePattern == null) {
            return annotateAnnotator(fieldType, astring, start, end);
        } else {
            final Annotation patternAnnotation = annotatePattern(fieldType, astring, start, end);
            final Annotation annotatorAnnotation = annotateAnnotator(fieldType, astring, start, end);
            if (patternAnnotation == null && annotatorAnnotation == null) {
                return null;
            } else if (patternAnnotation == null) {
                return annotatorAnnotation;
            } else if (annotatorAnnotation == null) {
                return patternAnnotation;
            } else {
                // Both sources found something, so their annotations are combined into one through
                // the two-annotation constructor.
                return new Annotation(patternAnnotation, annotatorAnnotation);
            }
        }
    }

    protected Annotation annotatePattern(final FieldType fieldType, final AnnotatedString astring, final int start,
            final int end) {
        final AnnotatedSubstring asubstring = new AnnotatedSubstring(astring, start, end);
        // The regex runs over the substring's own text, so the recorded offsets start at the range
        // start, not at the start of the whole string; FieldTypeImpl.doAnnotate shifts them with
        // offsetBy.
        final Matcher matcher = annotatePattern.matcher(asubstring.getString());
        final List<Integer> starts = new ArrayList<Integer>(4);
        final List<Integer> ends = new ArrayList<Integer>(4);
        while (matcher.find()) {
            // The test receives the whole substring rather than the matched text, so it is applied
            // to the same input for every match.
            if (annotateTest == null || annotateTest.apply(asubstring)) {
                starts.add(matcher.start());
                ends.add(matcher.end());
            }
        }
        // Null, not an empty annotation, signals no match, which is what the merge in annotate
        // expects.
        return starts.isEmpty() ? null : new Annotation(fieldType, starts, ends);
    }

    private Annotation annotateAnnotator(final FieldType fieldType, final AnnotatedString astring, final int start,
            final int end) {
        // The Annotator may return null, which annotate treats as no match.
        return annotateAnnotator.apply(new AnnotatedSubstring(astring, start, end));
    }

    // --- interfaces

    public static interface Tester extends Predicate<AnnotatedSubstring> {

    }

    /**
     * Maps a substring to an annotation, or to null when there is nothing to mark.
     */
    public static interface Annotator extends Function<AnnotatedSubstring, Annotation> {

    }

}
