/*
 * Models a GROUP BY clause as an ordered array of grouping fields, each a plain message.field
 * reference, a fixed-width bucket, a custom bucket list or a plugin INVOKE built from arguments.
 * After construction, importSymbols resolves each field's message through the symbol table into
 * the parallel refIds array and marks that item groupable. check then rejects empty clauses,
 * fields from different messages and negative bucket sizes, and toString renders the clause from
 * each field's own text.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.commons.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupByExpr implements IImportSymbolsExpr {
    /**
     * Ordered custom bucket boundaries; the constructor seeds one value so the list is never
     * empty, and later values are appended in the order add is called.
     */
    public static class BucketsList {
        public final List<Double> buckets = new ArrayList<Double>();

        public BucketsList(double b) {
            add(b);
        }

        public void add(double b) {
            buckets.add(b);
        }

        /**
         * Joins the formatted boundaries with ", " and no trailing separator; because comma starts
         * empty, a single bucket prints with no comma at all.
         */
        public String toString() {
            String s = "";
            String comma = "";
            for (double b : buckets) {
                s += comma + StringUtils.formatRoundFloat(b);
                comma = ", ";
            }
            return s;
        }
    }

    /**
     * toString checks bucketSize first, then customBuckets, then plugin, so a field with several
     * of these set prints only the first one found.
     */
    public static class GroupField {
        public final String message;
        public final String field;
        public Double   bucketSize;
        public BucketsList customBuckets;
        public Plugin       plugin;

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
         * Takes message and field from the first FieldArgument in args; firstField throws a
         * RuntimeException, not a SyntaxErrorException, when args holds no field reference.
         */
        public GroupField(String methodName, List<Argument> args) throws SyntaxErrorException {
            this(Argument.firstField(args).getMessage(), Argument.firstField(args).getField(), null, null,
                    new Plugin(methodName, args.toArray(new Argument[] {})));
        }

        /**
         * Message and field are lower-cased so later comparisons ignore case; message must be
         * non-null, while a null field stays null.
         */
        public GroupField(String message, String field, Double bucketSize, BucketsList customBuckets, Plugin plugin) {
            this.message = message.toLowerCase();
            if (field != null) {
                this.field = field.toLowerCase();
            } else {
                this.field = null;
            }
            this.bucketSize = bucketSize;
            this.customBuckets = customBuckets;
            this.plugin = plugin;
        }

        public String toString() {
            if (bucketSize == null && customBuckets == null && plugin == null) {
                return String.format("%s.%s", message, field);
            } else if (bucketSize != null) {
                // For example, message m, field f and bucket size 10 print as m.f/10.000000, since
                // %f always gives six decimals.
                return String.format("%s.%s/%f", message, field, bucketSize);
            } else if (customBuckets != null) {
                return String.format("BUCKETS(%s.%s, %s)", message, field, customBuckets);
            } else {
                return plugin.toString();
            }
        }
    }

    public final GroupField[] fields;
    /**
     * Parallel to fields: refIds[i] holds the symbol id of fields[i].message, filled only by
     * importSymbols and all zero before it runs.
     */
    public final int[]        refIds;

    public GroupByExpr(List<GroupField> fieldList) {
        fields = fieldList.toArray(new GroupField[] {});
        refIds = new int[fields.length];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].field;
        }
        return names;
    }

    @Override
    public void importSymbols(SymbolTable symbolTable) throws SymbolTable.SymbolNotFoundException {
        for (int i = 0; i < fields.length; i++) {
            String msg = fields[i].message;
            // Each field's message must already be defined; the first missing one aborts the loop,
            // leaving earlier refIds set and later ones unchanged.
            SymbolTable.ItemId id = symbolTable.lookup(msg);
            if (id == null) {
                throw new SymbolTable.SymbolNotFoundException("Message item '" + msg
                        + "' used in GROUP BY not defined.");
            }
            refIds[i] = id.id;
            id.setGroupable();
        }
    }

    @Override
    public void check() throws SyntaxErrorException {
        if (fields.length == 0) {
            throw new SyntaxErrorException("No GROUP BY field specified.");
        }
        // Every field is compared with the first field's message, so GROUP BY a.x, b.y fails; a
        // bucket size of zero passes because only values below 0.0 are rejected.
        String m = fields[0].message;
        for (int i = 0; i < fields.length; i++) {
            if (!m.equals(fields[i].message)) {
                throw new SyntaxErrorException("All GROUP BY fields are not from the same message");
            }
            if (fields[i].bucketSize != null && fields[i].bucketSize < 0.0) {
                throw new SyntaxErrorException("Invalid bucket size: " + fields[i].bucketSize);
            }
        }
    }

    @Override
    public String toString(PIQLQuery query) {
        return this.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GROUP BY ");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fields[i]);
        }
        return sb.toString();
    }

    /**
     * Arguments of a GROUP BY INVOKE; the base getters return null and each subclass overrides
     * only what it carries, while getType feeds Plugin's method matching.
     */
    public static abstract class Argument {
        public Value getValue() {
            return null;
        }

        public String getMessage() {
            return null;
        }

        public String getField() {
            return null;
        }

        public abstract Class<?> getType();

        public static FieldArgument firstField(List<Argument> args) {
            for (Argument arg : args) {
                if (arg instanceof FieldArgument) {
                    return (FieldArgument) arg;
                }
            }
            throw new RuntimeException("At least one field must be referenced by a GROUP-BY INVOKE expression");
        }
    }

    public static class FieldArgument extends Argument {
        private final GroupField groupField;

        public FieldArgument(String message, String field) {
            this.groupField = new GroupField(message, field);
        }

        public String getMessage() {
            return groupField.message;
        }

        public String getField() {
            return groupField.field;
        }

        /**
         * Object.class means a field argument only matches a plugin parameter declared as Object
         * during Plugin's assignability check.
         */
        public Class<?> getType() {
            return Object.class;
        }

        public String toString() {
            return groupField.toString();
        }
    }

    public static class ValueArgument extends Argument {
        private final Value value;

        public ValueArgument(Value value) {
            this.value = value;
        }

        public Value getValue() {
            return value;
        }

        public Class<?> getType() {
            return value.getType();
        }

        /**
         * String values are wrapped in double quotes so the rendered INVOKE reads back as a string
         * literal.
         */
        public String toString() {
            if (value.getKind() == Value.Kind.STRING) {
                return "\"" + value.toString() + "\"";
            }
            return value.toString();
        }
    }
}
