/*
 * Holds one typed query value, tagged with a Kind. The value is either given to the constructor or
 * computed on the first getValue call by invoking a Plugin, and is cached after that call.
 * Equality and hashing use the resolved value, so comparing or hashing a plugin-backed Value runs
 * its plugin. toString and toEscapeString format sets and strings, escaping any double quotes they
 * contain.
 */
package com.vmware.loginsight.piql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Value {

    /**
     * Maps each value category to the Java class that holds it; VERSION also uses String, so only
     * the Kind tells it apart from STRING.
     */
    public enum Kind {
        LONG (Long.class),
        FLOAT (Double.class),
        STRING (String.class),  
        VERSION (String.class),
        SET (Set.class);

        public final Class<?> type;        

        Kind(Class<?> t) {
            type = t;
        }
        
        /**
         * Boxed and primitive classes are both listed, so forClass treats int.class and
         * Integer.class the same way and maps both to LONG.
         */
        private static final Set<Class<?>> LONGS = new HashSet<Class<?>>(Arrays.<Class<?>>asList(Long.class, long.class, 
                                                                             Integer.class, int.class, 
                                                                             Short.class, short.class));
        private static final Set<Class<?>> FLOATS = new HashSet<Class<?>>(Arrays.<Class<?>>asList(Float.class, float.class, 
                                                                              Double.class, double.class));

        /**
         * Checks String first, then the numeric sets, then any Set subtype through
         * isAssignableFrom, so HashSet maps to SET. VERSION is never returned, and any other
         * class, such as Boolean, throws.
         */
        public static Kind forClass(Class<?> clazz) {
            if (clazz == String.class) {
                return STRING;
            } else if (LONGS.contains(clazz)) {
                return LONG;
            } else if (FLOATS.contains(clazz)) {
                return FLOAT;
            } else if (Set.class.isAssignableFrom(clazz)) {
                return SET;
            } else {
                throw new RuntimeException("No value kind for " + clazz.getName());
            }
        }
    };

    private Object value;
    /**
     * Separates "not yet computed" from a computed null, so a plugin that returns null is not
     * invoked again.
     */
    private boolean valueSet;
    private final Kind kind;
    
    public Value(Object v, Kind k) {
        this.value = v;
        this.valueSet = true;
        this.kind = k;
    }

    /**
     * Leaves the value unresolved; createInvokedValue attaches the plugin after calling this
     * constructor.
     */
    public Value(Kind k) {
        this.kind = k;
        this.value = null;
        this.valueSet = false;
    }
    
    public Object getValue() {
        if (!valueSet) {
            createValue();
        }
        return value;
    }

    /**
     * If there is no plugin, the value stays null but is still marked as set, so later calls
     * return null without trying again.
     */
    private void createValue() {
        if (this.plugin != null) {
            this.value = this.plugin.invoke();
        }
        this.valueSet = true;
    }
    
    public Kind getKind() {
        return kind;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Returns null rather than throwing when parsing fails. For example, "12a" or "1.5" with LONG
     * gives null, because Long.valueOf rejects decimals. STRING and VERSION keep s unchanged
     * through the default branch.
     */
    public static Value fromString(String s, Kind k) {
        switch (k) {
            case LONG:
                try {
                    return new Value(Long.valueOf(s), k);
                } catch (NumberFormatException e) {
                    // Intentional fall through.
                }
                return null;
            case FLOAT:
                try {
                    return new Value(Double.valueOf(s), k);
                } catch (NumberFormatException e) {
                    // Intentional fall through.
                }
                return null;                
            case SET:
                throw new IllegalArgumentException("Can't create a SET from " + s);

            case STRING:
            default:
                return new Value(s, k);
        }
    }
    
    public String toString() {
        // Resolving here may run the plugin the first time the value is printed.
        final Object value = getValue();
        switch (this.kind) {
            case SET:
                return setToString((Set) value);
            case LONG:
            case FLOAT:
            case STRING:
            case VERSION:
            default:
                return value.toString();
        }
    }

    /**
     * Recurses into nested sets and quotes string elements with their inner quotes escaped. A set
     * holding 1 and a"b renders as SET(1, "a\"b"), in the set's iteration order.
     */
    public static String setToString(Set<?> set) {        
        StringBuilder setAsStringBuilder = new StringBuilder("SET(");
        boolean first = true;
        for (Object elem: set) {
            if (first) {
                first = false;
            } else {
                setAsStringBuilder.append(", ");
            }
            String elemAsString;
            if (elem instanceof Set) {
                elemAsString = setToString((Set) elem);
            } else if (elem instanceof String) {
                elemAsString = "\"" + escapeString(elem.toString()) + "\"";
            } else {
                elemAsString = elem.toString();
            }
            setAsStringBuilder.append(elemAsString);
        }
        setAsStringBuilder.append(")");
        return setAsStringBuilder.toString();
    }

    /**
     * Uses only the value; this stays consistent with equals, because equal Values always have
     * equal values.
     */
    public int hashCode() {
        return getValue().hashCode();
    }

    public boolean equals(Object v) {
        if (!(v instanceof Value)) {
            return false;
        }

        Value val = (Value) v;
        // The kinds must match, so a LONG holding 1 never equals a FLOAT holding 1.0.
        return (this.kind == val.getKind()) && this.getValue().equals(val.getValue());
    }

    /**
     * Unlike setToString, the SET branch leaves strings unquoted and collects elements into a new
     * HashSet, so the output uses the bracketed [a, b] form. Two elements that match once escaped
     * collapse into one.
     */
    public String toEscapeString() {
        Object value = getValue();
        switch (this.kind) {
            case SET:
                Set<Object> s = new HashSet<Object>();
                for (Object o : (Set) value) {
                    if (o instanceof String) {
                        o = escapeString(o);
                    }
                    s.add(o);
                }
                return s.toString();
            case STRING:
                return escapeString(value);
            default:
                return value.toString();
        }
    }

    /**
     * The replacement text is backslash-quote, so a"b becomes a\"b.
     */
    private static String escapeString(Object value) {
        String sValue = value.toString();
        return sValue.replaceAll("\"", "\\\\\"");
    }

    /**
     * Only createInvokedValue sets this; literal values keep it null.
     */
    private Plugin plugin = null;

    /**
     * The Kind comes from the plugin's declared return kind, while the actual call is deferred
     * until getValue. A SyntaxErrorException raised while the plugin is built propagates to the
     * caller.
     */
    public static Value createInvokedValue(String pluginName, List<Value> args) throws SyntaxErrorException {
        Plugin plugin = new Plugin(pluginName, args.toArray(new Value[0]));
        Value pluginValue = new Value(plugin.getReturnKind());
        pluginValue.plugin = plugin;
        return pluginValue;
    }

    /**
     * Returns the holder class for the Kind; for VERSION this is String.
     */
    public Class<?> getType() {
        return kind.type;
    }
}
