/*
 * Holds a variable value as both its original text and a parsed double, so it behaves as a string
 * through StringVal but compares as a number. equals and compareTo first pass the other operand
 * through create(VarValue), which turns number-shaped strings into NumericVal. Two numbers are
 * compared within EPSILON. A non-numeric string makes equals false, and makes compareTo fall back
 * to comparing text. The two static create methods decide whether a value becomes a NumericVal or
 * a StringVal.
 */
package com.vmware.loginsight.commons.expr;

import com.vmware.loginsight.i18n.I18nUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Numeric value of a variable
 */
public class NumericVal extends StringVal {
    /** Epsilon used for numbers comparison. */
    protected static final double EPSILON = 0.000000000001D;

    /**
     * Shadows the parent's field: inside this class super.val is the original text and val is the
     * parsed number.
     */
    protected final double val;

    public NumericVal(String strVal) {
        super(strVal);
        // parseDouble throws NumberFormatException for text that is not a double; both create
        // factories catch it and fall back to the unconverted value.
        val = Double.parseDouble(strVal);
    }

    @Override
    public String typeStr() {
        return "numeric";
    }

    @Override
    public String toString() {
        // Returns the stored text, not a re-formatted double, so "6183.89" prints exactly as
        // given; it calls super.toRawString because toRawString here calls back into toString.
        return super.toRawString();
    }

    @Override
    public String toRawString() {
        return toString();
    }

    @Override
    public boolean equals(VarValue value) throws ValueError {
        if (!(value instanceof NumericVal) && !(value instanceof StringVal)) {
            throw new ValueError(I18nUtil.getMessage(
                    "com.vmware.loginsight.commons.expr.NumericVal.typeIncompatibleWithNumeric",
                    value.typeStr()));
        }
        value = create(value);
        boolean result = false;
        if (value instanceof NumericVal) {
            // Example: 306.3 and 306.3001 differ by 0.0001, far above EPSILON, so the result is
            // false.
            result = Math.abs(val - ((NumericVal)value).val) < EPSILON;
        }
        return result;
    }

    @Override
    public int compareTo(VarValue value) throws ValueError {
        if (!(value instanceof NumericVal) && !(value instanceof StringVal)) {
            throw new ValueError(I18nUtil.getMessage(
                    "com.vmware.loginsight.commons.expr.NumericVal.typeIncompatibleWithNumeric",
                    value.typeStr()));
        }
        value = create(value);
        int result;
        if (value instanceof NumericVal) {
            double dif = val - ((NumericVal) value).val;
            if (Math.abs(dif) < EPSILON) {
                result = 0;
            } else {
                result = (dif < 0D) ? -1 : 1;
            }
        } else {
            // Fallback when the other text is not numeric: the raw strings are compared, so "345"
            // against "9," gives -1 because '3' precedes '9'; signum clamps the result to -1, 0 or
            // 1.
            result = Integer.signum(super.val.compareTo(((StringVal) value).val));
        }
        return result;
    }

    /**
     * Creates instance of {@link VarValue} from other {@link VarValue}. All values which are convertible to
     * {@link NumericVal} converted.
     * @throws ValueError if the value is neither numeric nor string
     */
    public static VarValue create(VarValue value) throws ValueError {
        if (!(value instanceof NumericVal) && !(value instanceof StringVal)) {
            throw new ValueError(I18nUtil.getMessage(
                    "com.vmware.loginsight.commons.expr.NumericVal.typeIncompatibleWithNumeric",
                    value.typeStr()));
        }

        VarValue result = value;
        try {
            if (!(value instanceof NumericVal)) {
                String raw = value.toRawString();
                // isNumber screens the text; a string it accepts but parseDouble rejects throws
                // NumberFormatException, which is caught, so the original value is returned.
                if (NumberUtils.isNumber(raw)) {
                    result = new NumericVal(raw);
                }
            }
        } catch (NumberFormatException ignore) {
        }
        return result;
    }

    /**
     * Creates instance of {@link VarValue} instance from string. String values which are convertible to
     * {@link NumericVal} are converted.
     */
    public static VarValue create(String strVal) {
        VarValue result = null;
        try {
            if (NumberUtils.isNumber(strVal)) {
                result = new NumericVal(strVal);
            }
        } catch (NumberFormatException ignore) {
        }
        // Empty text, non-numeric text and text that failed to parse all end up as a plain
        // StringVal.
        if (result == null) {
            result = new StringVal(strVal);
        }
        return result;
    }

}
