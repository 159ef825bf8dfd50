/*
 * One aggregation of the SELECT stanza: a function plus an optional field. The enum records
 * whether each function needs a field and whether it can be sorted on. COUNT needs no field,
 * SAMPLE needs no field and cannot be sorted on, and every other function needs a field and can be
 * sorted on.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;

import java.util.Optional;

class AggregationDef extends BaseClauseDef {
    public static enum AggregationFunction {
        COUNT(false),
        UCOUNT,
        SAMPLE(false, false),
        AVG,
        MIN,
        MAX,
        SUM,
        STDDEV,
        VARIANCE;

        private final boolean needField;
        private final boolean canSort;

        private AggregationFunction() {
            this(true);
        }

        private AggregationFunction(boolean needField) {
            this(needField, true);
        }

        private AggregationFunction(boolean needField, boolean canSort) {
            this.needField = needField;
            this.canSort = canSort;
        }

        /**
         * Functions that need a field require FieldUtils to accept it. The others are valid only
         * when StringUtils.empty accepts the field, so a field-less function given a field fails.
         */
        public boolean isValid(String field) {
            return needField ? FieldUtils.isValid(field) : StringUtils.empty(field);
        }

        public Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> toPIQL(String field) {
            // For example, COUNT renders as "COUNT(event)", and AVG with field x renders as
            // "AVG(event.x)". Alias and content-pack names are translated through toPIQLField, and
            // a content-pack field is returned alongside.
            String piql = name() + "(" + "event";
            Optional<ContentPackFieldProvider.ContentPackField> optionalCpField = Optional.empty();

            if (needField) {
                Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> piqlField = toPIQLField(field);
                final String firstField = piqlField.getFirst();
                piql += "." + firstField;
                optionalCpField = piqlField.getSecond();
            }

            piql += ")";

            return new Pair<>(piql, optionalCpField);
        }

        public boolean canSort() {
            return canSort;
        }

        /**
         * The name must match exactly, case-sensitively. Unlike valueOf, an unknown name yields an
         * empty Optional instead of an exception.
         */
        public static Optional<AggregationFunction> tryValueOf(String name) {
            for (AggregationFunction aggFunc : values()) {
                if (aggFunc.name().equals(name)) {
                    return Optional.of(aggFunc);
                }
            }

            return Optional.empty();
        }
    }

    private final AggregationFunction func;
    private String field = null;

    public AggregationDef(AggregationFunction func) {
        this.func = func;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isValid() {
        return func.isValid(field);
    }

    public AggregationFunction getFunc() {
        return func;
    }

    @Override
    protected Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> toPIQL() {
        return func.toPIQL(field);
    }
}
