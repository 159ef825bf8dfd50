/*
 * A filter of one field, an operator and a set of values. It renders to PIQL and checks itself
 * against field and operator rules. The field is lower-cased once at construction. Values within
 * one constraint are joined by OR for positive operators and by AND for negative ones. The static
 * toPIQL joins constraints with AND and appends each content-pack field's own condition once.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.google.common.collect.Iterables;
import com.vmware.loginsight.api.providers.events.APIConstants;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.mutable.MutableObject;

public class Constraint {
    private static final String AND = " AND ";
    private static final String OR = " OR ";

    private final String field;
    private final Operator operator;
    private final Set<String> values;

    public Constraint(String field, Operator operator, Set<String> values) {
        super();
        this.field = field.toLowerCase(APIConstants.FIELD_NAME_LOCALE);
        this.operator = operator;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public Operator getOperator() {
        return operator;
    }

    public Set<String> getValues() {
        return values;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(field).append(operator).append(values).toHashCode();
    }

    public static String toPIQL(Iterable<Constraint> constraints, Optional<ContentPackFieldProvider.ContentPackField> additionalContentPackField) {
        return toPIQL(constraints,
            (additionalContentPackField.isPresent())
                ? Arrays.asList(additionalContentPackField.get())
                : Arrays.<ContentPackFieldProvider.ContentPackField>asList());
    }

    public static String toPIQL(Iterable<Constraint> constraints, Collection<ContentPackFieldProvider.ContentPackField> additionalContentPackFields) {
        // Copying into a HashSet leaves the caller's collection untouched and lets repeated
        // content-pack fields collapse into one.
        Set<ContentPackFieldProvider.ContentPackField> contentPackFields = new HashSet<>(additionalContentPackFields);

        // Iterables.transform is lazy, so the lambda fills contentPackFields only while join
        // iterates. The join must therefore finish before the isEmpty check below.
        String piql = StringUtils.join(Iterables.transform(constraints, constraint -> {
            Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> pair = constraint.toPIQL();
            Optional<ContentPackFieldProvider.ContentPackField> contentPackField = pair.getSecond();
            if (contentPackField.isPresent()) {
                contentPackFields.add(contentPackField.get());
            }
            return pair.getFirst();
        }), AND);

        // For example, two constraints plus one content-pack field give "A AND B AND <that field's
        // PIQL>".
        if (!contentPackFields.isEmpty()) {
            piql += (piql.isEmpty() ? "" : AND) + StringUtils.join(Iterables.transform(contentPackFields, contentPackField -> contentPackField.getPIQL()), AND);
        }

        return piql;
    }

    public Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> toPIQL() {
        // A MutableObject holds the field name because the lambda below needs an effectively final
        // reference while the name may still be replaced.
        MutableObject<String> f = new MutableObject<>(field);
        ContentPackFieldProvider.ContentPackField contentPackField = null;

        if (FieldUtils.isContentPackField(field)) {
            contentPackField = FieldCache.getInstance().getContentPackField(field);

            if (contentPackField == null) {
                throw new IllegalArgumentException("unknown_field: " + field);
            }

            // Unlike toPIQLField in BaseClauseDef, constraints use the content-pack field's
            // getField, not its extracted internal name.
            f.setValue(contentPackField.getField());
        } else if (APIConstants.FIELD_ALIASES_REVERSE.containsKey(field)) {
            f.setValue(APIConstants.FIELD_ALIASES_REVERSE.get(field));
        }

        // A negative operator over {a, b} gives "x≠a AND x≠b", and a positive one gives "x=a OR
        // x=b".
        String combiner = operator.isNegative() ? AND : OR;
        String piql = StringUtils.join(Iterables.transform(values, value -> {
            return operator.toPIQL(f.getValue(), value);
        }), combiner);

        // Parentheses are added only for several values, so an OR group keeps its meaning inside
        // the outer AND join.
        if (values.size() > 1) {
            piql = "(" + piql + ")";
        }

        return new Pair<>(piql, Optional.ofNullable(contentPackField));
    }

    @Override
    public String toString() {
        return field + " " + operator.name() + " " + values;
    }

    /**
     * Returns the failing constraints. An empty result means every constraint passed.
     */
    public static Set<Constraint> validate(Set<Constraint> constraints) {
        Set<Constraint> invalid = new HashSet<>();

        for (Constraint constraint : constraints) {
            if (!constraint.isValid()) {
                invalid.add(constraint);
            }
        }

        return invalid;
    }

    private boolean isValid() {
        if (!FieldUtils.isValid(field)) {
            return false;
        }

        // LAST is allowed only on timestamp, and only when every value parses as a relative
        // timestamp.
        if (operator == Operator.LAST) {
            return field.equalsIgnoreCase("timestamp") && validTimestampLastConstraint();
        } else if (APIConstants.NUMERIC_FIELDS.contains(field) && !operator.isNumeric()) {
            return false;
        } else if (operator.isNumeric() && !Iterables.all(values, value -> isNumeric(value))) {
            return false;
        }

        return true;
    }

    private boolean validTimestampLastConstraint() {
        return Iterables.all(values, value -> {
            try {
                Operator.parseRelativeTimestampConstraint(value);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
    }

    private boolean isNumeric(String value) {
        try {
            Double.valueOf(value);
            return true;
        } catch (NumberFormatException ign) {
            return false;
        }
    }

}
