/*
 * Base of a type hierarchy used both to detect which type a set of values belongs to and to mark
 * typed spans in a log message. Types live in one static registry: detect descends into subtypes
 * first and falls back to the type's own inspector, keeping the highest-priority child result.
 * annotate runs a type's inspector over the text not blocked by forbidden regions and records the
 * annotation on the string. It then passes the annotation to the subtypes, which look only inside
 * its spans, or over the whole range when they are direct children of Any. The class also provides
 * regex-building helpers for subclasses.
 */
package com.vmware.loginsight.spock.tip;

import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.tip.types.Any;
import com.vmware.loginsight.spock.tip.types.Bool;
import com.vmware.loginsight.spock.tip.types.Date;
import com.vmware.loginsight.spock.tip.types.Email;
import com.vmware.loginsight.spock.tip.types.GUID;
import com.vmware.loginsight.spock.tip.types.HTTPStatus;
import com.vmware.loginsight.spock.tip.types.Hex;
import com.vmware.loginsight.spock.tip.types.Host;
import com.vmware.loginsight.spock.tip.types.HostPort;
import com.vmware.loginsight.spock.tip.types.IPv4;
import com.vmware.loginsight.spock.tip.types.IPv6;
import com.vmware.loginsight.spock.tip.types.Int;
import com.vmware.loginsight.spock.tip.types.JSON;
import com.vmware.loginsight.spock.tip.types.JavaClass;
import com.vmware.loginsight.spock.tip.types.JavaRef;
import com.vmware.loginsight.spock.tip.types.JavaStack;
import com.vmware.loginsight.spock.tip.types.License;
import com.vmware.loginsight.spock.tip.types.MAC;
import com.vmware.loginsight.spock.tip.types.MD5;
import com.vmware.loginsight.spock.tip.types.Num;
import com.vmware.loginsight.spock.tip.types.Path;
import com.vmware.loginsight.spock.tip.types.StaticField;
import com.vmware.loginsight.spock.tip.types.Time;
import com.vmware.loginsight.spock.tip.types.Timestamp;
import com.vmware.loginsight.spock.tip.types.URL;
import com.vmware.loginsight.spock.tip.types.XML;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;
import com.vmware.loginsight.spock.util.FieldType;
import com.vmware.loginsight.spock.util.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Base implementation of a {@link FieldType}.
 */
public class FieldTypeImpl implements FieldType {

    @Override
    public String getName() {
        // Computed once from the class, e.g. HostPort gives "hostport".
        if (name == null) {
            name = getClass().getSimpleName().toLowerCase();
        }
        return name;
    }

    @Override
    public String toString() {
        return "<" + getName() + ">";
    }

    private String name = null;

    // --- main methods

    private Inspector inspector;

    /**
     * Character-class fragments in \p form, for building patterns in subclasses.
     */
    protected static final String ALN = "\\p{Alnum}", ALP = "\\p{Alpha}", UPR = "\\p{Upper}", LOW = "\\p{Lower}",
            DIG = "\\p{Digit}";

    protected static final String SPC = "\\p{Space}", PNC = "\\p{Punct}";

    protected static final String DOT = "\\.";

    protected void setInspector(final Inspector i) {
        inspector = i;
    }

    /**
     * Compared in selectDetection, where the higher value wins; the base default is 0.
     */
    protected int getPriority() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality by class alone makes each type class act as a single key in the detections map.
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    public FieldTypeImpl detect(final Stream<AnnotatedSubstring> values) {
        // Maps each direct subtype to whatever type its own subtree detected.
        final Map<FieldTypeImpl, FieldTypeImpl> detections = new HashMap<FieldTypeImpl, FieldTypeImpl>();
        for (final FieldType st : registry.getSubtypes(this)) {
            final FieldTypeImpl subtype = (FieldTypeImpl) st;
            // Recursive: each subtype checks its own subtypes first, over the same values.
            final FieldTypeImpl detected = subtype.detect(values);
            if (detected != null) {
                detections.put(subtype, detected);
            }
        }
        // This type is returned only when no subtype detected anything and its own inspector
        // accepts every value; otherwise the best subtype result is returned, or null. E.g. if Int
        // detects, Any returns Int without testing itself.
        return detections.isEmpty() && accept(values) ? this : selectDetection(detections);
    }

    protected FieldTypeImpl selectDetection(final Map<FieldTypeImpl, FieldTypeImpl> detections) {
        FieldTypeImpl best = null;
        for (final FieldTypeImpl subtype : detections.keySet()) {
            // The strict comparison keeps the first type seen on a tie, so HashMap iteration order
            // decides ties.
            if (best == null || best.getPriority() < subtype.getPriority()) {
                best = subtype;
            }
        }
        return best == null ? null : detections.get(best);
    }

    public boolean accept(final Iterable<AnnotatedSubstring> values) {
        // A type without an inspector never accepts, so it can only be the result through a
        // subtype.
        return inspector != null && inspector.accept(values);
    }

    public AnnotatedString annotate(final LogMessage message) {
        // Clears per-run state in the whole subtree before annotating; simplify runs after every
        // type has annotated.
        reset();
        final AnnotatedString astring = new AnnotatedString(message);
        annotate(astring);
        astring.simplify();
        return astring;
    }

    public void annotateSingleType(final AnnotatedString astring) {
        reset();
        // Uses only this type's inspector over the whole string, with no forbidden regions and no
        // subtypes; since the range starts at 0, the offsets need no shift.
        final Annotation annotation = invokeInspector(astring, 0, astring.getString().length());
        if (annotation != null) {
            astring.note(annotation);
        }
    }

    public void reset() {
        // Here reset only recurses; subclasses such as ExtractedFieldProxy add their own state by
        // overriding it.
        for (final FieldType st : registry.getSubtypes(this)) {
            ((FieldTypeImpl) st).reset();
        }
    }

    public void annotate(final AnnotatedString astring) {
        annotate(astring, 0, astring.getString().length());
    }

    public void annotate(final AnnotatedString astring, final int start, final int end) {
        // The annotation, which may be null, is what limits where each subtype looks.
        final Annotation annotation = doAnnotate(astring, start, end);
        for (final FieldType st : registry.getSubtypes(this)) {
            ((FieldTypeImpl) st).annotate(astring, annotation, start, end);
        }
    }

    protected boolean isAny() {
        return getClass() == Any.class;
    }

    private boolean isAnyChild() {
        return !isAny() && registry.isImmediateSubtype(this, Any.class);
    }

    private boolean subsumedBy(final FieldType other) {
        return !isAny() && registry.subsumes(other, this);
    }

    /**
     * Annotates within each span of the supertype's annotation that lies in the range; without a supertype
     * annotation, only direct children of Any annotate the whole range.
     */
    protected void annotate(final AnnotatedString astring, final Annotation supertypeAnnotation, final int start,
            final int end) {

        if (supertypeAnnotation == null) {
            if (isAnyChild()) {
                // This calls the public three-argument annotate, so the child annotates and then
                // recurses into its own subtypes.
                annotate(astring, start, end);
            }
        } else {

            for (int index = 0; index < supertypeAnnotation.starts.length; index++) {
                // Only spans lying fully inside start..end are used; a span that crosses the range
                // edge is skipped.
                if (supertypeAnnotation.starts[index] >= start && supertypeAnnotation.ends[index] <= end) {
                    annotate(astring, supertypeAnnotation.starts[index], supertypeAnnotation.ends[index]);
                }
            }

        }

    }

    public Annotation doAnnotate(final AnnotatedString astring, final int start, final int end) {

        // Any never annotates itself, so its children receive a null supertype annotation and scan
        // the whole range.
        if (isAny()) {
            return null;
        }

        final int max = astring.getString().length();
        // Ordered map from a forbidden start to its end; it blocks the text outside start..end and
        // every span claimed by a subsuming type.
        final SortedMap<Integer, Integer> forbidden = generateForbidden(astring.getAnnotations(), max, start, end);
        final Iterator<Integer> iterator = forbidden.keySet().iterator();
        final List<Integer> starts = new ArrayList<Integer>(4);
        final List<Integer> ends = new ArrayList<Integer>(4);

        // The cursor is the end of the last forbidden region. E.g. with max 20 and regions {0→5,
        // 8→10, 15→20}, the inspector scans 5..8 and 10..15.
        int cursor = 0;

        while (iterator.hasNext()) {
            final int forbiddenStart = iterator.next();
            // Zero-length regions such as 0→0, which appears when start is 0, are stepped over
            // without inspection.
            if (cursor != forbiddenStart) {
                final Annotation inspected = invokeInspector(astring, cursor, forbiddenStart);
                if (inspected != null) {
                    // Inspector offsets are relative to the gap, so they are shifted to string
                    // positions before being collected.
                    inspected.offsetBy(cursor);
                    starts.addAll(Ints.asList(inspected.starts));
                    ends.addAll(Ints.asList(inspected.ends));
                }
            }
            cursor = forbidden.get(forbiddenStart);
        }

        // Covers any text after the last forbidden region.
        if (cursor != max) {
            final Annotation inspected = invokeInspector(astring, cursor, max);
            if (inspected != null) {
                inspected.offsetBy(cursor);
                starts.addAll(Ints.asList(inspected.starts));
                ends.addAll(Ints.asList(inspected.ends));
            }
        }

        if (starts.isEmpty()) {
            return null;
        } else {
            final Annotation annotation = new Annotation(this, starts, ends);
            // Recording the annotation on the string lets later types see it when they build their
            // own forbidden regions.
            astring.note(annotation);
            return annotation;
        }

    }

    private Annotation invokeInspector(final AnnotatedString astring, final int start, final int end) {
        return inspector == null ? null : inspector.annotate(this, astring, start, end);
    }

    private SortedMap<Integer, Integer> generateForbidden(final Iterable<Annotation> annotations, final int max,
            final int start, final int end) {

        final SortedMap<Integer, Integer> forbidden = new TreeMap<>();

        // These two regions block the text before start and after end; when start is 0 or end is
        // max, they are empty.
        forbidden.put(0, start);
        forbidden.put(end, max);

        for (final Annotation annotation : annotations) {

            // Only annotations whose type the registry says subsumes this type claim text; Any is
            // never blocked.
            if (subsumedBy(annotation.type)) {

                for (int index = 0; index < annotation.starts.length; index++) {

                    int spanStart = annotation.starts[index];
                    int spanEnd = annotation.ends[index];
                    boolean disjoint = true;

                    // Iterates over a copy of the keys, because the map is modified inside the
                    // loop.
                    for (final int forbiddenStart : Sets.newHashSet(forbidden.keySet())) {
                        final int forbiddenEnd = forbidden.get(forbiddenStart);

                        // Ranges are half-open, so touching ranges such as 2..5 and 5..8 count as
                        // disjoint.
                        if (forbiddenEnd <= spanStart || forbiddenStart >= spanEnd) {
                            // disjoint
                        } else {

                            disjoint = false;

                            if (forbiddenStart <= spanStart && spanEnd <= forbiddenEnd) {
                                // nothing to do, span is imprisoned
                            } else if ((spanStart < forbiddenStart && forbiddenEnd <= spanEnd)
                                    || (spanStart <= forbiddenStart && forbiddenEnd < spanEnd)) {
                                // span contains the forbidden region, replace it by the span
                                forbidden.remove(forbiddenStart);
                                // The span swallows the region: e.g. region 4..6 and span 3..9
                                // give 3..9.
                                forbidden.put(spanStart, spanEnd);
                            } else if (forbiddenStart < spanStart && forbiddenEnd <= spanEnd) {
                                // forbidden overlap span on left, widen the span to the region's start
                                forbidden.remove(spanStart);
                                // The region overlaps the span's left side: e.g. region 2..6 and
                                // span 4..9 give 2..9; the entry at 2 is overwritten.
                                spanStart = forbiddenStart;
                                forbidden.put(spanStart, spanEnd);
                            } else if (forbiddenStart >= spanStart && forbiddenEnd > spanEnd) {
                                // forbidden overlap span on right, widen the span to the region's end
                                forbidden.remove(forbiddenStart);
                                // The region overlaps the span's right side: e.g. region 6..12 and
                                // span 4..9 give 4..12.
                                spanEnd = forbiddenEnd;
                                forbidden.put(spanStart, spanEnd);
                            }

                        }

                    }

                    // A span that overlaps no region is added as a new forbidden region.
                    if (disjoint) {
                        forbidden.put(spanStart, spanEnd);
                    }

                }

            }

        }

        return forbidden;
    }

    // --- helper methods

    /**
     * Regex to be used as lookbehind/ahead to avoid matching strings that have identifier characters to the immediate
     * left/right.
     */
    protected static final String FIELD_EDGE = customFieldEdge(ALN, null, null, ALN);

    protected static String customFieldEdge(final String inYes, final String inNo, final String outYes, final String outNo) {
        // Alternation of four edge cases: start of string before an inYes char; after an inYes
        // char at end of string; an outside char before an inside char; an inside char before an
        // outside char. Each side also excludes its No class. With FIELD_EDGE this matches any
        // boundary between an alphanumeric and a non-alphanumeric or the string edge.
        return or("^" + before(inYes) + notBefore(inNo), after(inYes) + notAfter(inNo) + "$", after(outYes)
                + notAfter(outNo) + before(inYes) + notBefore(inNo), after(inYes) + notAfter(inNo) + before(outYes)
                + notBefore(outNo));
    }

    protected static String before(final String context) {
        return before(context, true);
    }

    protected static String notBefore(final String context) {
        return before(context, false);
    }

    protected static String after(final String context) {
        return after(context, true);
    }

    protected static String notAfter(final String context) {
        return after(context, false);
    }

    private static String before(final String context, final boolean polarity) {
        return lookaround(context, true, polarity);
    }

    private static String after(final String context, final boolean polarity) {
        return lookaround(context, false, polarity);
    }

    private static String lookaround(final String context, final boolean before, final boolean polarity) {
        // "before" yields a lookahead and "after" a lookbehind; e.g. ("\\d", after, negative)
        // gives "(?<!(\\d))". An empty context yields nothing.
        return StringUtils.empty(context) ? "" : "(?" + (before ? "" : "<") + (polarity ? '=' : '!') + '(' + context
                + "))";
    }

    protected static String or(final String... patterns) {
        // E.g. or("a","b") gives "((a)|(b))"; each part adds a capturing group, which shifts group
        // numbers.
        String s = "(";
        boolean first = true;
        for (final String pattern : patterns) {
            if (first) {
                first = false;
            } else {
                s += '|';
            }
            s += '(' + pattern + ')';
        }
        s += ')';
        return s;
    }

    protected static String maybe(final String pattern) {
        return "(" + pattern + ")?";
    }

    protected static String some(final String pattern) {
        return "(" + pattern + ")+";
    }

    protected static String somep(final String pattern) {
        return possessive(some(pattern));
    }

    protected static String any(final String pattern) {
        return "(" + pattern + ")*";
    }

    protected static String anyp(final String pattern) {
        return possessive(any(pattern));
    }

    private static String possessive(final String repPattern) {
        // A trailing + makes the quantifier possessive, so the engine does not backtrack into the
        // repeated part.
        return repPattern + '+';
    }

    protected static String one(final String chars) {
        // The chars are inserted into a class as given, so class metacharacters must already be
        // escaped; non adds ^ to negate.
        return '[' + chars + ']';
    }

    protected static String non(final String chars) {
        return one('^' + chars);
    }

    /**
     * Public and mutable: replacing it changes what every later createBaseInspector call returns.
     */
    public static Callable<BaseInspector> baseInspectorCreator = new Callable<BaseInspector>() {
        @Override
        public BaseInspector call() {
            return BaseInspector.make();
        }
    };

    protected static BaseInspector createBaseInspector() {
        try {
            return baseInspectorCreator.call();
        } catch (final Exception e) {
            // Checked exceptions from the factory are wrapped in an unchecked one.
            throw new RuntimeException("Error creating base inspector: ", e);
        }
    }

    protected static FieldTypeRegistry getRegistry() {
        return registry;
    }

    public static void clearRegistrySubtypeMemoization() {
        registry.clearSubtypeMemoization();
    }

    private static FieldTypeRegistry registry;

    static {

        // Must run before the types below are instantiated, because their static initializers call
        // getRegistry().register.
        registry = new FieldTypeRegistry();

        // instantiating each type loads its class, whose static initializer registers it
        final FieldType[] types = new FieldType[] { new Any(), new Bool(), new Date(),
                new Email(), new GUID(), new Hex(), new Host(), new HostPort(), new HTTPStatus(), new Int(), new IPv4(),
                new IPv6(), new JavaClass(), new JavaRef(), new JavaStack(), new JSON(), new License(), new MAC(), new MD5(),
                new Num(), new Path(), new Timestamp(), new Time(), new URL(), new XML(), new StaticField(),
                new ExtractedFieldProxy(), new GrokProxy()

        };

    }

}
