/*
 * Wraps one typed configuration value bound to an XML child tag and attribute, and keeps its
 * construction value as the default. The runtime class of that first value decides which
 * XmlConfigReader method read calls. write sends the current and default values as strings to
 * XmlConfigSetter.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class SimpleSetting<T> {

    /**
     * One constant for each supported boxed type; the constructor picks it once and it never
     * changes afterwards.
     */
    private enum Type {
        B, I, L, F, S,
    }

    private final String tag;
    private final T defaultValue;
    private final Type type;
    private String attribute;
    private T value;

    public SimpleSetting(String tag, T value) {
        this(tag, value, "value");
    }

    public SimpleSetting(String tag, T value, String attribute) {
        this.tag = tag;
        this.attribute = attribute;
        this.defaultValue = value;
        this.value = value;
        // The type comes from the runtime class of the initial value, so new
        // SimpleSetting<>("leo", true, "enabled") gets B; a null value falls through to the else
        // branch, where getClass throws NullPointerException.
        if (value instanceof Integer) {
            this.type = Type.I;
        } else if (value instanceof Boolean) {
            this.type = Type.B;
        } else if (value instanceof Long) {
            this.type = Type.L;
        } else if (value instanceof Float) {
            this.type = Type.F;
        } else if (value instanceof String) {
            this.type = Type.S;
        } else {
            throw new IllegalArgumentException(
                "Unsupported type " + value.getClass().getName() + " (tag " + tag + "; value " + value + "; attribute " + attribute
                    + ")");
        }
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        this.value = newValue;
    }

    public void read(Element element) {
        T newValue = null;
        switch (type) {
        case B:
            // Each case passes the current value as the last argument and casts the result back to
            // T with an unchecked cast, so T has to match the constructor value's class.
            newValue = (T) (Boolean) XmlConfigReader.readBooleanAttribute(element, tag, attribute, (Boolean) value);
            break;
        case I:
            newValue = (T) (Integer) XmlConfigReader.readIntAttribute(element, tag, attribute, (Integer) value);
            break;
        case L:
            newValue = (T) (Long) XmlConfigReader.readLongAttribute(element, tag, attribute, (Long) value);
            break;
        case F:
            newValue = (T) (Float) XmlConfigReader.readFloatAttribute(element, tag, attribute, (Float) value);
            break;
        case S:
            newValue = (T) XmlConfigReader.readStringAttribute(element, tag, attribute, (String) value);
            break;
        default:
            break;
        }
        this.value = newValue;
    }

    public void write(Element element, boolean leaveOutDefaults) {
        // Both values go through String.valueOf, so a Float of 0.10f is passed as "0.1"; the
        // boolean argument is the negation of leaveOutDefaults.
        XmlConfigSetter.setAttributeValue(element, tag, attribute, String.valueOf(value), !leaveOutDefaults,
            String.valueOf(defaultValue));
    }
}
