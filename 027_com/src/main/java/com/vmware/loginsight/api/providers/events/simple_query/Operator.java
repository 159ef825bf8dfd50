/*
 * Renders each simple-query filter operator as PIQL text and parses operator prefixes out of
 * request arguments. Each constant holds a glyph, used when parsing, and a PIQLer, used when
 * rendering. The standard PIQLer writes the field, the glyph and either a cleaned number or a
 * quoted string, unless SPECIAL_PIQLERS has an override for that operator and field. Negating
 * constants wrap another constant's PIQLer in NOT(...), and HAS expands into CONTAINS constraints.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.google.common.collect.Sets;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/**
 * Declaration order matters because fromStringPrefix tries the constants from top to bottom. A
 * longer glyph must stay above any shorter glyph it starts with: "!=~" before "!=" before "!",
 * "=~" before "=", "<=" before "<" and ">=" before ">". Each negation must also name a constant
 * declared above it.
 */
public enum Operator {
    MATCHES_REGEX("=~", false),
    NOT_MATCHES_REGEX("!=~", new NegationPIQLer(MATCHES_REGEX)),
    EQ("=", true),
    NE("!=", true),
    LE("<=", true),
    LT("<", true),
    GE(">=", true),
    GT(">", true),
    EXISTS("exists", (field, ignored) -> "FIELD_EXISTS(" + field + ")"),
    /**
     * CONTAINS has no glyph, so neither parser can match it by glyph. fromStringPrefix uses it as
     * the fallback, and it renders with ":" because StandardPIQLer calls the overridden
     * getPIQLGlyph.
     */
    CONTAINS(null, false) {
        @Override
        protected String getPIQLGlyph() {
            return ":";
        }
    },
    NOT_CONTAINS("!", new NegationPIQLer(CONTAINS)),
    LAST("last", true),
    HAS("has", new HASPIQLer()),
    NOT_HAS("not_has", new NegationPIQLer(HAS));

    private interface PIQLer {
        String toPIQL(String field, String value);
    }

    private interface SpecialPIQLer {
        String toPIQL(String value);
    }

    private class StandardPIQLer implements PIQLer {
        private final boolean numeric;

        public StandardPIQLer(boolean numeric) {
            this.numeric = numeric;
        }

        public String toPIQL(String field, String value) {
            // When an override is registered for this operator and field, such as CONTAINS on
            // event_type or LAST on timestamp, it replaces the standard output completely.
            Map<String, SpecialPIQLer> specials = SPECIAL_PIQLERS.get(Operator.this);
            if (specials != null && specials.containsKey(field)) {
                return specials.get(field).toPIQL(value);
            }
            // For example, CONTAINS on message with the value he"llo renders as message:"he\"llo",
            // while the numeric operators pass the value through StringUtils.toCleanNumber
            // instead.
            return field + Operator.this.getPIQLGlyph() + (numeric ? StringUtils.toCleanNumber(value) : Operator.toQuotedString(value));
        }
    }

    private static class HASPIQLer implements PIQLer {
        public String toPIQL(String field, String value) {
            // A value wrapped in double quotes with at least one character inside is kept as one
            // phrase. "disk full" becomes a single CONTAINS on disk full with the quotes removed.
            if (value.length() > 2 && value.startsWith(DOUBLE_QUOTE) && value.endsWith(DOUBLE_QUOTE)) {
                return CONTAINS.toPIQL(field, value.substring(1, value.length() - 1));
            }
            // Otherwise each whitespace-separated token becomes its own CONTAINS constraint. disk
            // full gives two constraints, joined by Constraint.toPIQL and wrapped in parentheses
            // so they stay grouped inside a larger expression.
            String[] tokens = value.split("\\s+");
            List<Constraint> constraints = new ArrayList<>();
            for (String token : tokens) {
                constraints.add(new Constraint(field, CONTAINS, new TinySet<String>(token)));
            }
            String piql = Constraint.toPIQL(constraints, Optional.empty());
            if (tokens.length > 1) {
                piql = "(" + piql + ")";
            }
            return piql;
        }
    }

    private static final Map<Operator, Map<String, SpecialPIQLer>> SPECIAL_PIQLERS = new HashMap<Operator, Map<String, SpecialPIQLer>>();
    static {
        SPECIAL_PIQLERS.put(CONTAINS, new HashMap<String, SpecialPIQLer>() {
            private static final long serialVersionUID = 1L;

            {
                put("event_type", (value) ->
                "event_type IN " +
                "INVOKE EventTypes.expandGuid(" + toQuotedString(value) + ")");
            }
        });

        SPECIAL_PIQLERS.put(LAST, new HashMap<String, SpecialPIQLer>() {
            private static final long serialVersionUID = 1L;

            {
                // LAST on timestamp turns a relative duration into an absolute window that ends at
                // the current time. For 60000 read at clock time T, it yields timestamp <= T and
                // timestamp >= T - 60000, wrapped in parentheses. The clock is read each time this
                // renderer runs.
                put("timestamp", (value) -> {
                    Pair<Integer, TimeUnit> duration = parseRelativeTimestampConstraint(value);
                    long now = System.currentTimeMillis();
                    List<Constraint> constraints = Arrays.asList(
                        new Constraint("timestamp", LE, Sets.newHashSet(String.valueOf(now))),
                        new Constraint("timestamp", GE, Sets.newHashSet(String.valueOf(now - duration.getSecond().toMillis(duration.getFirst()))))
                    );
                    return "(" + Constraint.toPIQL(constraints, Optional.empty()) + ")";
                });
            }
        });
    }

    private static class NegationPIQLer implements PIQLer {
        private Operator operator;

        public NegationPIQLer(Operator operator) {
            this.operator = operator;
        }

        public String toPIQL(String field, String value) {
            return "NOT(" + operator.piqler.toPIQL(field, value) + ")";
        }
    }

    /* fields */
    private final PIQLer piqler;
    private final String glyph;
    private static final String DOUBLE_QUOTE = "\"";
    /**
     * This is the replacement text replaceAll uses to put a backslash before each double quote.
     * quoteReplacement keeps replaceAll from treating the backslash as an escape character.
     */
    private static final String ESCAPED_DOUBLE_QUOTE = Matcher.quoteReplacement("\\\"");

    private Operator(String glyph, boolean numeric) {
        this.glyph = glyph;
        this.piqler = new StandardPIQLer(numeric);
    }

    private Operator(String glyph, PIQLer piqler) {
        this.glyph = glyph;
        this.piqler = piqler;
    }

    public boolean isRegex() {
        return (this == MATCHES_REGEX || this == NOT_MATCHES_REGEX);
    }

    public boolean isNumeric() {
        switch (this) {
            case EQ:
            case NE:
            case LT:
            case LE:
            case GT:
            case GE:
                return true;
            default:
                return false;
        }
    }

    public boolean isNegative() {
        switch (this) {
            case NOT_CONTAINS:
            case NOT_MATCHES_REGEX:
            case NOT_HAS:
                return true;

            default:
                return false;
        }
    }

    protected String getPIQLGlyph() {
        return glyph;
    }

    /**
     * Splits an argument such as "!=~err.*" into NOT_MATCHES_REGEX and err.*. A bare "exists", in
     * any case, gives EXISTS with an empty value. Otherwise each constant is tried first by its
     * uppercase name followed by a space, then by its glyph as a plain prefix, and the rest is
     * trimmed. Input that matches nothing becomes CONTAINS on the whole trimmed text.
     */
    public static Pair<Operator, String> fromStringPrefix(String operatorValue) {
        if (operatorValue.trim().toUpperCase().equals(EXISTS.name())) {
            return new Pair<Operator, String>(EXISTS, "");
        }
        for (Operator operator : values()) {
            if (operatorValue.startsWith(operator.name() + " ")) {
                return new Pair<Operator, String>(operator, operatorValue.substring(operator.name().length() + 1).trim());
            }
            if (operator.glyph != null && operatorValue.startsWith(operator.glyph)) {
                return new Pair<Operator, String>(operator, operatorValue.substring(operator.glyph.length()).trim());
            }
        }
        return new Pair<Operator, String>(Operator.CONTAINS, operatorValue.trim());
    }

    /**
     * The input is uppercased before comparing, so names match in any case, but lowercase word
     * glyphs such as "last" or "has" can only match through their names. Input that matches
     * nothing throws, carrying the uppercased text.
     */
    public static Operator fromString(String glyph) {
        glyph = glyph.toUpperCase();
        for (Operator operator : Operator.values()) {
            if (glyph.equals(operator.name()) || operator.glyph != null && glyph.equals(operator.glyph)) {
                return operator;
            }
        }
        throw new IllegalArgumentException(glyph);
    }

    public String toPIQL(String field, String value) {
        return piqler.toPIQL(field, value);
    }

    /**
     * Accepts only a non-negative decimal integer and reads it as milliseconds, so "300000" gives
     * (300000, MILLISECONDS). Non-numeric text and negative numbers both end in
     * IllegalArgumentException carrying the original value.
     */
    public static Pair<Integer, TimeUnit> parseRelativeTimestampConstraint(String value) throws IllegalArgumentException {
        try {
            int i = Integer.parseInt(value);
            if (i >= 0) {
                return new Pair<Integer, TimeUnit>(i, TimeUnit.MILLISECONDS);
            }
        } catch (IllegalArgumentException t) {
            // falls through to the rejection below
        }
        throw new IllegalArgumentException(value);
    }

    private static String toQuotedString(String s) {
        return DOUBLE_QUOTE + s.replaceAll(DOUBLE_QUOTE, ESCAPED_DOUBLE_QUOTE) + DOUBLE_QUOTE;
    }
}
