/*
 * Builds an Apache Thrift struct from a JSON object by reflection, loading the struct class by
 * name and walking its declared fields. Each field's runtime type string picks a helper that reads
 * the JSON member of the same name, converts it, and passes it to the public setter named "set"
 * plus the capitalized field name. Lists, sets, maps, enums and nested structs are handled by
 * recursing into make, so a JSON tree maps onto a tree of structs. Enum values arrive as integers
 * and are turned into constants through the enum's static findByValue method.
 */
package com.vmware.loginsight.lib.thrift;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vmware.loginsight.commons.collections.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TBase;
import org.apache.thrift.TEnum;

/**
 * Holds no state, so one instance can serve any number of make calls, including the nested calls
 * it issues itself.
 */
public class ThriftStructMaker {

    /**
     * Returns a new instance of className with every field present in root set through its setter;
     * fields missing from root are left as the constructor made them, because each helper returns
     * early on a null lookup.
     */
    public TBase<?, ?> make(String className, JsonObject root) throws Exception {
        Class<?> clazz = Class.forName(className);
        // Needs a public no-argument constructor; any reflection failure surfaces as the declared
        // Exception.
        TBase<?, ?> t = (TBase<?, ?>) clazz.newInstance();

        // All declared fields, static ones included, go through the dispatch below, so every one
        // needs a JSON-absent path that does nothing.
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            String fieldName = f.getName();
            // Class.toString gives bare names for primitives ("int") but "class X" or "interface
            // X" for reference types, which is why the comparisons below include those prefixes.
            String typeName = f.getType().toString();

            if (typeName.equals("int")) {
                setFieldAsI32(clazz, t, root, fieldName);
            } else if (typeName.equals("long")) {
                setFieldAsI64(clazz, t, root, fieldName);
            } else if (typeName.equals("class java.lang.String")) {
                setFieldAsString(clazz, t, root, fieldName);
            } else if (typeName.equals("boolean")) {
                setFieldAsBool(clazz, t, root, fieldName);
            } else if (typeName.equals("double")) {
                setFieldAsDouble(clazz, t, root, fieldName);
            } else if (typeName.equals("short")) {
                setFieldAsShort(clazz, t, root, fieldName);
            } else if (typeName.equals("byte")) {
                setFieldAsByte(clazz, t, root, fieldName);
            } else if (typeName.equals("interface java.util.List")) {
                setFieldAsList(clazz, t, root, fieldName, genericTypeOfList(f));
            } else if (typeName.equals("interface java.util.Set")) {
                setFieldAsSet(clazz, t, root, fieldName, genericTypeOfSet(f));
            } else if (typeName.equals("interface java.util.Map")) {
                // Checked before genericTypeOfMap runs, so the generic signature of a map that is
                // absent from the JSON is never parsed and cannot throw.
                if (root.has(fieldName)) {
                    setFieldAsMap(clazz, t, root, fieldName, genericTypeOfMap(f));
                }
            } else { // enum or struct
                // The "class " prefix is stripped here for the enum lookup, while the struct
                // branch gets the raw string and strips it itself.
                if (isEnumType(cleanTypeName(typeName))) {
                    setFieldAsEnum(clazz, t, root, fieldName, cleanTypeName(typeName));
                } else {
                    setFieldAsStruct(clazz, t, root, fieldName, typeName);
                }
            }
        }
        return t;
    }

    /**
     * Example: "count" becomes "setcount", then the character at index 3 is upper-cased, giving
     * "setCount".
     */
    private String setterName(String fieldName) {
        StringBuilder s = new StringBuilder();
        s.append("set").append(fieldName);
        s.setCharAt(3, Character.toUpperCase(fieldName.charAt(0)));
        return s.toString();
    }

    // strips the prefix before the first space, e.g. "class some.pkg.Type" -> "some.pkg.Type"
    private String cleanTypeName(String typeName) {
        int space = typeName.indexOf(' ');
        if (space >= 0) {
            typeName = typeName.substring(space + 1);
        }
        return typeName;
    }

    private boolean isEnumType(String typeName) {
        try {
            // Class.forName also loads and initializes the class; an unknown name counts as not an
            // enum.
            return Class.forName(typeName).isEnum();
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void setFieldAsI32(Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName)
            throws Exception {
        // Gson returns null for a missing member, which is the only skip path; a present member
        // that is not a primitive makes the cast fail.
        JsonPrimitive p = root.getAsJsonPrimitive(fieldName);
        if (p != null) {
            int i32 = p.getAsInt();

            Method m = clazz.getMethod(setterName(fieldName), int.class);
            m.invoke(t, i32);
        }
    }

    private void setFieldAsI64(Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName)
            throws Exception {
        JsonPrimitive p = root.getAsJsonPrimitive(fieldName);
        if (p != null) {
            long i64 = p.getAsLong();

            Method m = clazz.getMethod(setterName(fieldName), long.class);
            m.invoke(t, i64);
        }
    }

    private void setFieldAsDouble(Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName)
            throws Exception {
        JsonPrimitive p = root.getAsJsonPrimitive(fieldName);
        if (p != null) {
            double d = p.getAsDouble();

            Method m = clazz.getMethod(setterName(fieldName), double.class);
            m.invoke(t, d);
        }
    }

    private void setFieldAsString(Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName)
            throws Exception {
        JsonPrimitive p = root.getAsJsonPrimitive(fieldName);
        if (p != null) {
            String str = p.getAsString();

            Method m = clazz.getMethod(setterName(fieldName), String.class);
            m.invoke(t, str);
        }
    }

    private void setFieldAsBool(Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName)
            throws Exception {
        JsonPrimitive p = root.getAsJsonPrimitive(fieldName);
        if (p != null) {
            // getAsBoolean accepts only the JSON value true or the text "true" (case-insensitive)
            // as true; anything else gives false.
            Boolean b = p.getAsBoolean();

            Method m = clazz.getMethod(setterName(fieldName), boolean.class);
            m.invoke(t, b);
        }
    }

    private void setFieldAsShort(Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName)
            throws Exception {
        JsonPrimitive p = root.getAsJsonPrimitive(fieldName);
        if (p != null) {
            // Read as int and narrowed, so out-of-range input wraps: 40000 becomes -25536.
            int i = p.getAsInt();

            Method m = clazz.getMethod(setterName(fieldName), short.class);
            m.invoke(t, (short) i);
        }
    }

    private void setFieldAsByte(Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName)
            throws Exception {
        JsonPrimitive p = root.getAsJsonPrimitive(fieldName);
        if (p != null) {
            // Same narrowing as for short: 300 becomes 44, since only the low eight bits survive
            // the cast.
            int i = p.getAsInt();

            Method m = clazz.getMethod(setterName(fieldName), byte.class);
            m.invoke(t, (byte) i);
        }
    }

    private void setFieldAsEnum(
            Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName, String typeName)
            throws Exception {
        JsonPrimitive p = root.getAsJsonPrimitive(fieldName);
        if (p != null) {
            // Enums are encoded in the JSON as their integer Thrift value, not their name.
            int i = p.getAsInt();

            // The setter is looked up by the enum class itself, which must match the field's
            // declared type exactly.
            Method m = clazz.getMethod(setterName(fieldName), Class.forName(typeName));
            m.invoke(t, makeEnum(i, typeName));
        }
    }

    /**
     * findByValue is a static method, hence the null receiver; whatever it returns, including
     * null, is passed on unchecked.
     */
    private TEnum makeEnum(int value, String typeName) throws Exception {
        Method ctor = Class.forName(typeName).getDeclaredMethod("findByValue", int.class);
        return (TEnum) ctor.invoke(null, value);
    }

    private void setFieldAsList(
            Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName, String fieldType)
            throws Exception {
        // A missing member gives null and leaves the field unset; a present member that is not an
        // array makes the cast fail.
        JsonArray array = root.getAsJsonArray(fieldName);
        if (array == null) {
            return;
        }

        // Keeps JSON order and duplicates; element conversion follows the same type chain as the
        // scalar setters, with anything unrecognized treated as a nested struct.
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.size(); i++) {
            JsonElement e = array.get(i);
            if (fieldType.equals("java.lang.Integer")) {
                list.add(e.getAsInt());
            } else if (fieldType.equals("java.lang.Long")) {
                list.add(e.getAsLong());
            } else if (fieldType.equals("java.lang.String")) {
                list.add(e.getAsString());
            } else if (fieldType.equals("java.lang.Boolean")) {
                list.add(e.getAsBoolean());
            } else if (fieldType.equals("java.lang.Double")) {
                list.add(e.getAsDouble());
            } else if (fieldType.equals("java.lang.Short")) {
                list.add((short) e.getAsInt());
            } else if (fieldType.equals("java.lang.Byte")) {
                list.add((byte) e.getAsInt());
            } else if (isEnumType(fieldType)) {
                list.add(makeEnum(e.getAsInt(), fieldType));
            } else {
                // fieldType here is already a bare class name from the generic signature, so make
                // can load it directly.
                list.add(make(fieldType, e.getAsJsonObject()));
            }
        }

        Method m = clazz.getMethod(setterName(fieldName), List.class);
        m.invoke(t, list);
    }

    private void setFieldAsSet(
            Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName, String fieldType)
            throws Exception {
        JsonArray array = root.getAsJsonArray(fieldName);
        if (array == null) {
            return;
        }

        // Duplicate JSON elements collapse, so [1, 1, 2] yields a two-element set; iteration order
        // is whatever HashSet gives.
        Set<Object> set = new HashSet<Object>();
        for (int i = 0; i < array.size(); i++) {
            JsonElement e = array.get(i);
            if (fieldType.equals("java.lang.Integer")) {
                set.add(e.getAsInt());
            } else if (fieldType.equals("java.lang.Long")) {
                set.add(e.getAsLong());
            } else if (fieldType.equals("java.lang.String")) {
                set.add(e.getAsString());
            } else if (fieldType.equals("java.lang.Boolean")) {
                set.add(e.getAsBoolean());
            } else if (fieldType.equals("java.lang.Double")) {
                set.add(e.getAsDouble());
            } else if (fieldType.equals("java.lang.Short")) {
                set.add((short) e.getAsInt());
            } else if (fieldType.equals("java.lang.Byte")) {
                set.add((byte) e.getAsInt());
            } else if (isEnumType(fieldType)) {
                set.add(makeEnum(e.getAsInt(), fieldType));
            } else {
                set.add(make(fieldType, e.getAsJsonObject()));
            }
        }

        Method m = clazz.getMethod(setterName(fieldName), Set.class);
        m.invoke(t, set);
    }

    private void setFieldAsMap(
            Class<?> clazz,
            TBase<?, ?> t,
            JsonObject root,
            String fieldName,
            Pair<String, String> fieldTypes)
            throws Exception {
        // JSON object keys are always strings, so every key type below is parsed back from text.
        JsonObject obj = root.getAsJsonObject(fieldName);
        if (obj == null) {
            return;
        }

        Map<Object, Object> map = new HashMap<Object, Object>();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            String type = fieldTypes.getFirst();
            Object key = null;
            if (type.equals("java.lang.Integer")) {
                // Example: key "42" with key type Integer becomes 42; non-numeric text throws
                // NumberFormatException.
                key = Integer.valueOf(e.getKey());
            } else if (type.equals("java.lang.Long")) {
                key = Long.valueOf(e.getKey());
            } else if (type.equals("java.lang.String")) {
                key = e.getKey();
            } else if (type.equals("java.lang.Boolean")) {
                key = Boolean.valueOf(e.getKey());
            } else if (type.equals("java.lang.Double")) {
                key = Double.valueOf(e.getKey());
            } else if (type.equals("java.lang.Short")) {
                key = Short.valueOf(e.getKey());
            } else if (type.equals("java.lang.Byte")) {
                key = Byte.valueOf(e.getKey());
            } else if (isEnumType(type)) {
                // Enum keys are the integer value written as text, e.g. "3", parsed before
                // findByValue.
                key = makeEnum(Integer.valueOf(e.getKey()), type);
            } else {
                // Struct keys must themselves be JSON object text, which is parsed again before
                // recursing into make.
                key = make(type, (new JsonParser()).parse(e.getKey()).getAsJsonObject());
            }

            type = fieldTypes.getSecond();
            Object value = null;
            if (type.equals("java.lang.Integer")) {
                value = e.getValue().getAsInt();
            } else if (type.equals("java.lang.Long")) {
                value = e.getValue().getAsLong();
            } else if (type.equals("java.lang.String")) {
                value = e.getValue().getAsString();
            } else if (type.equals("java.lang.Boolean")) {
                value = e.getValue().getAsBoolean();
            } else if (type.equals("java.lang.Double")) {
                value = e.getValue().getAsDouble();
            } else if (type.equals("java.lang.Short")) {
                value = (short) e.getValue().getAsInt();
            } else if (type.equals("java.lang.Byte")) {
                value = (byte) e.getValue().getAsInt();
            } else if (isEnumType(type)) {
                value = makeEnum(e.getValue().getAsInt(), type);
            } else {
                value = make(type, e.getValue().getAsJsonObject());
            }

            // If two JSON keys parse to equal values, such as "1" and "01" for Integer, the later
            // one replaces the earlier.
            map.put(key, value);
        }

        Method m = clazz.getMethod(setterName(fieldName), Map.class);
        m.invoke(t, map);
    }

    private void setFieldAsStruct(
            Class<?> clazz, TBase<?, ?> t, JsonObject root, String fieldName, String typeName)
            throws Exception {

        JsonObject s = root.getAsJsonObject(fieldName);
        if (s != null) {
            // typeName still carries the "class " prefix from Class.toString, so its six
            // characters are cut to get a loadable name.
            typeName = typeName.substring(("class ").length());
            TBase<?, ?> struct = make(typeName, s);
            Method m = clazz.getMethod(setterName(fieldName), Class.forName(typeName));
            m.invoke(t, struct);
        }
    }

    private String genericTypeOfList(Field f) {
        String n = f.getGenericType().toString();
        // Example: "java.util.List<java.lang.String>" loses the prefix and the closing bracket,
        // leaving "java.lang.String".
        return n.substring("java.util.List<".length(), n.length() - 1);
    }

    private String genericTypeOfSet(Field f) {
        String n = f.getGenericType().toString();
        return n.substring("java.util.Set<".length(), n.length() - 1);
    }

    private Pair<String, String> genericTypeOfMap(Field f) {
        String n = f.getGenericType().toString();
        // Example: "java.util.Map<java.lang.String, java.lang.Integer>" becomes "java.lang.String,
        // java.lang.Integer", split at its one comma into the trimmed key and value names.
        n = n.substring("java.util.Map<".length(), n.length() - 1);

        int comma = n.indexOf(',');
        // A second comma means a type argument has its own comma-separated arguments, as in a map
        // whose values are maps, which the single split cannot handle.
        if (n.indexOf(',', comma + 1) > 0) {
            throw new UnsupportedOperationException("Nested generic type not supported");
        }
        return new Pair<String, String>(
                n.substring(0, comma).trim(), n.substring(comma + 1, n.length()).trim());
    }

    /**
     * Command-line entry: args[0] is the struct class name and args[1] the JSON text; the built
     * struct is printed with its toString.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Constructing an instance of " + args[0] + " from JSON");
        JsonElement element = new JsonParser().parse(args[1]);
        JsonObject root = element.getAsJsonObject();
        TBase<?, ?> t = (new ThriftStructMaker()).make(args[0], root);

        System.out.println("Result:");
        System.out.println(t);
    }
}
