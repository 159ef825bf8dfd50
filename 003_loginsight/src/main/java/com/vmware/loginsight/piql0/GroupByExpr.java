/*
 * Represents a GROUP BY clause as an array of group fields, each a message.field reference that
 * may be bucketed by a fixed size, bucketed by a custom list of bounds, or computed by a plugin
 * invocation over arguments. check() requires at least one field, all from the same message, and
 * no negative bucket size. importSymbols() resolves each field's message in the symbol table,
 * stores the item id in refIds at the same index, and marks the symbol groupable. refIds stays
 * zero-filled until importSymbols() runs. toString() rebuilds the clause text from the fields.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupByExpr implements IImportSymbolsExpr
{
    /**
     * One grouping key. toString checks bucketSize, then customBuckets, then plugin, so if more
     * than one is set only the first non-null one is printed.
     */
    public static class GroupField {
        public final String message;
        public final String field;
        public Double bucketSize;
        public BucketsList customBuckets;
        public Plugin plugin;

        public GroupField(final String message, final String field) {
            this(message, field, null, null, null);
        }

        public GroupField(final String message, final String field, final Double bucketSize) {
            this(message, field, bucketSize, null, null);
        }

        public GroupField(final String message, final String field, final BucketsList buckets) {
            this(message, field, null, buckets, null);
        }

        /**
         * Plugin form: message and field are taken from the first FieldArgument in the list, so
         * firstField runs twice, and a list without one fails with a RuntimeException before any
         * field is set. The full argument array, including that field argument, goes to the
         * Plugin.
         */
        public GroupField(final String invokeFunction, final List<Argument> arguments) throws SyntaxErrorException {
            this(GroupByExpr.Argument.firstField(arguments).getMessage(), GroupByExpr.Argument.firstField(arguments).getField(), null, null, new Plugin(invokeFunction, arguments.toArray(new Argument[0])));
        }

        public GroupField(final String message, final String field, final Double bucketSize, final BucketsList customBuckets, final Plugin plugin) {
            // message must be non-null, while field may be null. Lowercasing makes Msg.f and msg.f
            // compare equal in check().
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

        @Override
        public String toString() {
            if (bucketSize == null && customBuckets == null && plugin == null) {
                return String.format("%s.%s", this.message, this.field);
            }
            else if (bucketSize != null) {
                // %f prints six decimals, so a bucket size of 5 on m.f gives "m.f/5.000000".
                return String.format("%s.%s/%f", this.message, this.field, this.bucketSize);
            }
            else if (customBuckets != null) {
                return String.format("BUCKETS(%s.%s, %s)", this.message, this.field, this.customBuckets);
            }
            else {
                return plugin.toString();
            }
        }
    }

    public final GroupField[] fields;
    /**
     * Parallel to fields: refIds[i] is the symbol id of fields[i].message, filled in by
     * importSymbols.
     */
    public final int[] refIds;

    /**
     * Ordered bucket bounds. The constructor always adds the first bound, so a list is never
     * empty. toString joins the bounds with ", " and formats each with formatRoundFloat.
     */
    public static class BucketsList {
        public final List<Double> buckets;

        public BucketsList(final double firstBucket) {
            buckets = new ArrayList<>();

            add(firstBucket);
        }

        public void add(final double nextBucket) {
            buckets.add(nextBucket);
        }

        @Override
        public String toString() {
            String string = "";
            String comma = "";

            for (final double bucket : buckets) {
                string += comma + StringUtils.formatRoundFloat(bucket);

                comma = ", ";
            }

            return string;
        }
    }

    /**
     * The array and refIds have the same length, and refIds starts as all zeros.
     */
    public GroupByExpr(final List<GroupField> fields) {
        this.fields = fields.toArray(new GroupField[0]);
        this.refIds = new int[this.fields.length];
    }

    /**
     * The result keeps field order, and an entry is null for a group field that has no field part.
     */
    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i=0; i<fields.length; ++i) {
            names[i] = fields[i].field;
        }
        return names;
    }

    @Override
    public void importSymbols(final SymbolTable symTable) throws SymbolTable.SymbolNotFoundException {
        for(int i=0; i<fields.length; ++i)
        {
            String msg = fields[i].message;
            SymbolTable.ItemId symbol = symTable.lookup(msg);
            if (symbol == null) {
                throw new SymbolTable.SymbolNotFoundException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.GroupByExpr.messageInGroupNotDefined", msg}));
            }
            refIds[i] = symbol.id;
            // NumericFunctionExpr.importSymbols rejects a message whose item does not report
            // groupable(), so this import has to run before those HAVING imports.
            symbol.setGroupable();
        }
    }

    @Override
    public void check() throws SyntaxErrorException {
        // An empty GROUP BY list is rejected here rather than at construction.
        if (fields.length == 0) {
            throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.GroupByExpr.noGroupFieldSpecified"}));
        }
        String firstMessage = fields[0].message;
        // The loop starts at 0, so field 0 is compared with itself and still gets the bucket-size
        // check.
        for (int i=0; i<fields.length; ++i) {
            if (!firstMessage.equals(fields[i].message)) {
                throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.GroupByExpr.groupByFieldsNotFromSameMsg"}));
            }

            // Only negative sizes are rejected, so a bucket size of 0 passes check().
            if (fields[i].bucketSize != null && fields[i].bucketSize < 0)
                throw new SyntaxErrorException("Invalid bucket size: " + fields[i].bucketSize);
        }
    }

    @Override
    public String toString(final PIQLQuery query)
    {
        return toString();
    }

    @Override
    public String toString()
    {
        // For fields m.a and m.b this gives "GROUP BY m.a, m.b", with each field printed by
        // GroupField.toString.
        StringBuilder sb = new StringBuilder();
        sb.append("GROUP BY ");

        for (int i=0; i<fields.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }

            sb.append(fields[i]);
        }

        return sb.toString();
    }

    // =================================================================================================================

    public static abstract class Argument {
        /**
         * Base of plugin arguments. The default getValue, getMessage and getField all return null,
         * and each subclass overrides only the ones it supports.
         */
        public abstract Class<?> getType();

        public Value getValue() {
            return null;
        }

        /**
         * Returns the first FieldArgument in list order. An empty list, or one holding only value
         * arguments, throws a RuntimeException.
         */
        public static FieldArgument firstField(final List<Argument> arguments) {
            for (final Argument argument : arguments) {
                if (argument instanceof FieldArgument) {
                    return (FieldArgument) argument;
                }
            }

            throw new RuntimeException("At least one field must be referenced by a GROUP-BY INVOKE expression");
        }

        public String getMessage() {
            return null;
        }

        public String getField() {
            return null;
        }
    }

    /**
     * Literal plugin argument. toString wraps STRING values in double quotes without escaping
     * them, and prints other kinds as they are.
     */
    public static class ValueArgument extends Argument {
        private final Value value;

        public ValueArgument(final Value value) {
            this.value = value;
        }

        @Override
        public Value getValue() {
            return value;
        }

        @Override
        public Class<?> getType() {
            return value.getType();
        }

        @Override
        public String toString() {
            if (value.getKind() == Value.Kind.STRING) {
                return "\"" + value.toString() + "\"";
            } else {
                return value.toString();
            }
        }
    }

    /**
     * Field plugin argument. It wraps an unbucketed GroupField so that the name is lowercased and
     * prints as message.field. Its type is reported as Object.class.
     */
    public static class FieldArgument extends Argument {
        private final GroupField groupField;

        public FieldArgument(final String message, final String field) {
            this.groupField = new GroupField(message, field);
        }

        @Override
        public String getMessage() {
            return groupField.message;
        }

        @Override
        public String getField() {
            return groupField.field;
        }

        @Override
        public Class<?> getType() {
            return Object.class;
        }

        @Override
        public String toString() {
            return groupField.toString();
        }
    }
}
