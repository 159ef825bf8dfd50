/*
 * Models a GROUP BY clause as an array of GroupField entries. Each entry names a message item and
 * a field, and may carry a fixed bucket size, a custom BucketsList or a Plugin built from parsed
 * Arguments. importSymbols resolves each entry's message in the SymbolTable, stores the id in
 * refIds at the same index and marks the item groupable, which NumericFunctionExpr.importSymbols
 * later requires. check requires at least one entry, all from one message, with no negative bucket
 * size. toString rebuilds the clause text.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.commons.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupByExpr implements IImportSymbolsExpr {
    /**
     * One slot per entry in fields. The slots stay 0 until importSymbols fills them.
     */
    public final int[] refIds;
    public final GroupField fields[];

    /**
     * message and field are stored lowercased, and field may be null. The bucket and plugin fields
     * are public and mutable. toString picks the first non-null of bucketSize, customBuckets and
     * plugin, in that order.
     */
    public static class GroupField {
        public final String message;
        public final String field;
        public Double bucketSize = null;
        public BucketsList customBuckets = null;
        public Plugin plugin = null;

        public GroupField(String message, String field) {
            this(message, field, null, null, null);
        }

        public GroupField(String message, String field, Double bucketSize) {
            this(message, field, bucketSize, null, null);
        }

        public GroupField(String message, String field, BucketsList customBuckets) {
            this(message, field, null, customBuckets, null);
        }

        /**
         * Takes message and field from the first FieldArgument in args. A RuntimeException, not
         * SyntaxErrorException, is thrown when none exists. The Plugin receives all arguments in
         * their original order.
         */
        public GroupField(String methodName, List<Argument> args) throws SyntaxErrorException {
            this(Argument.firstField(args).getMessage(), Argument.firstField(args).getField(), null, null,
                    new Plugin(methodName, args.toArray(new Argument[0])));
        }

        /**
         * message must be non-null because it is lowercased unconditionally, while a null field is
         * kept as null.
         */
        public GroupField(String message, String field, Double bucketSize, BucketsList customBuckets, Plugin plugin) {
            this.message = message.toLowerCase();
            if(field != null)
                this.field = field.toLowerCase();
            else
                this.field = null;
            this.bucketSize = bucketSize;
            this.customBuckets = customBuckets;
            this.plugin = plugin;
        }

        @Override
        public String toString() {
            // With no modifier the result is "message.field". With bucketSize 10.0 the %f format
            // gives "m.f/10.000000".
            if (bucketSize == null && customBuckets == null && plugin == null)
                return String.format("%s.%s", message, field);
            else {
                if (bucketSize != null)
                    return String.format("%s.%s/%f", message, field, bucketSize);
                else if (customBuckets != null)
                    return String.format("BUCKETS(%s.%s, %s)", message, field, customBuckets);
                // Reached only when plugin is set, so the text comes entirely from
                // Plugin.toString.
                return plugin.toString();
            }
        }
    }

    /**
     * Starts with one value, and add appends further values in call order without sorting or
     * removing duplicates.
     */
    public static class BucketsList {
        public final List<Double> buckets = new ArrayList<>();

        public BucketsList(double b) {
            add(b);
        }

        public void add(double b) {
            buckets.add(b);
        }

        @Override
        public String toString() {
            // Joins the values with ", " and no leading separator, so a single value renders on
            // its own.
            String s = "";
            String comma = "";
            for (double b: buckets) {
                s += comma + StringUtils.formatRoundFloat(b);
                comma = ", ";
            }
            return s;
        }
    }

    /**
     * Base for INVOKE arguments. The default getters return null, and each subclass overrides only
     * those that match its kind.
     */
    public abstract static class Argument {

        abstract public Class<?> getType();


        /**
         * Get first field
         * */
        static public FieldArgument firstField(List<Argument> args) {
            // Scans in list order and returns the first field argument. An empty list, or one with
            // only values, throws.
            for(Argument arg : args) {
                if (arg instanceof FieldArgument) return ((FieldArgument) arg);
            }

            throw new RuntimeException("At least one field must be referenced by a GROUP-BY INVOKE expression");
        }

        /**
         * Get value if this argument type is value
         * */
        public Value getValue() {
            return null;
        }

        /**
         * Get message if this argument type is field
         * */
        public String getMessage() {
            return null;
        }

        /**
         * Get field if this argument type is field
         * */
        public String getField() {
            return null;
        }
    }

    /**
     * Wraps a GroupField so that message and field are lowercased and formatted the same way as
     * grouping fields.
     */
    public static class FieldArgument extends Argument {
        private final GroupField groupField;

        public FieldArgument(String message, String field) {
            groupField = new GroupField(message, field);
        }

        @Override
        public String getMessage() {return groupField.message;}
        @Override
        public String getField() {return groupField.field;}

        @Override
        public Class<?> getType() {
            return Object.class;
        }

        @Override
        public String toString() {
            return groupField.toString();
        }
    }

    public static class ValueArgument extends Argument {
        private final Value value;

        public ValueArgument(Value value) {
            this.value = value;
        }

        @Override
        public Value getValue() { return value; }

        @Override
        public Class<?> getType() {
            return value.getType();
        }

        @Override
        public String toString() {
            // String values are wrapped in double quotes as-is, without escaping inner quotes.
            if(value.getKind() == Value.Kind.STRING )
                return "\"" + value.toString() + "\"";
            else
                return value.toString();
        }
    }

    /**
     * refIds is sized to match fields, so index i in both arrays refers to the same entry.
     */
    public GroupByExpr(List<GroupField> fields) {
        this.fields = fields.toArray(new GroupField[0]);
        this.refIds = new int[this.fields.length];
    }

    /**
     * Returns field names in clause order. An entry built with a null field gives a null name.
     */
    public String[] getFieldNames() {
        String s[] = new String[fields.length];
        for (int i = 0; i < fields.length; ++i)
            s[i] = fields[i].field;
        return s;
    }

    @Override
    public void importSymbols(SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
        // Stops at the first unknown message. Entries before it already have their refIds set and
        // are marked groupable.
        for (int i = 0; i < fields.length; ++i) {
            String msg = fields[i].message;
            SymbolTable.ItemId id = symTable.lookup(msg);
            if (id == null)
                throw new SymbolTable.SymbolNotFoundException("Message item '" + msg + "' used in GROUP BY not defined.");
            refIds[i] = id.id;
            id.setGroupable();
        }
    }

    @Override
    public void check() throws SyntaxErrorException {
        if (fields.length == 0)
            throw new SyntaxErrorException("No GROUP BY field specified.");
        // Messages were lowercased at construction, so this comparison ignores the case of the
        // original query text.
        String m = fields[0].message;
        for (int i = 0; i < fields.length; ++i) {
            if (!m.equals(fields[i].message))
                throw new SyntaxErrorException("All GROUP BY fields are not from the same message");
            // A bucket size of exactly 0 passes, and only negative values are rejected.
            if (fields[i].bucketSize != null && fields[i].bucketSize < 0)
                throw new SyntaxErrorException("Invalid bucket size: " + fields[i].bucketSize);
        }
    }

    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GROUP BY ");
        // Entries are separated by ", ", e.g. "GROUP BY m.a, m.b".
        for (int i = 0; i < fields.length; ++i) {
            if (i > 0)
                sb.append(", ");
            sb.append(fields[i]);
        }
        return sb.toString();
    }
}
