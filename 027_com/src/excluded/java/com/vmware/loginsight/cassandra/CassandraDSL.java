/*
 * Builds CQL statement text and its ordered bind values through a fluent API, then binds and runs
 * them through a CassandraClient. A Column produces Constraints, and each Operator renders its
 * text fragment. Each query class appends one value per placeholder to a shared values list, so
 * the order of builder calls must match the order of placeholders its toString emits. For tables
 * with a partition count, a synthetic int partition column is derived by hashing a routing
 * column's encoded value. Reads without a fixed partition are split into one statement per
 * partition and run in parallel. Writes add a client timestamp to the values unless they are
 * conditional or use server timestamps.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.ProtocolVersion;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.api.core.type.codec.TypeCodec;
import com.datastax.oss.driver.api.core.type.codec.registry.CodecRegistry;
import com.datastax.oss.driver.internal.core.cql.ResultSets;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.codecs.CodecRegistryFactory;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class CassandraDSL {

    private static final Logger logger = CustomLogger.getLogger(CassandraDSL.class);

    /**
     * Global switch read by the getValues of Insert, Update and Delete. When true, every bind logs
     * the table, whether the write is conditional, and the query text at info level. It is static,
     * so it applies to every query in the process.
     */
    protected static boolean logQueryType = false;

    public static void setLogQueryType(boolean log) {
        logQueryType = log;
    }

    /**
     * Named schema element. Two items are equal only when their runtime classes are identical and
     * their names match ignoring case. So a Column named "ID" matches one named "id", but the
     * Select COUNT column never equals a plain Column.
     */
    private static abstract class Item {
        private String name;

        protected Item(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || name == null || !getClass().equals(obj.getClass())) {
                return false;
            }

            return name.equalsIgnoreCase(((Item) obj).name);
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 31).append(name).toHashCode();
        }
    }

    public static class Column extends Item {
        /**
         * Null when built with the name-only constructor; routing and partition logic skip columns
         * without a type.
         */
        private final DataType dataType;

        public Column(String name) {
            super(name);
            dataType = null;
        }

        public Column(String name, DataType dataType) {
            super(name);
            this.dataType = dataType;
        }

        public DataType getDataType() {
            return dataType;
        }

        /**
         * Renders as "name in ?", with the whole list bound to that single placeholder.
         */
        public <T> Constraint in(List<T> values) {
            return constrain(Operator.IN, values);
        }

        public <T> Constraint in(Iterable<T> values) {
            return in(Lists.newArrayList(values));
        }

        public <T> Constraint in(T... values) {
            return in(Arrays.asList(values));
        }

        public Constraint eq(Object value) {
            return constrain(Operator.EQ, value);
        }

        public Constraint gt(Object value) {
            return constrain(Operator.GT, value);
        }

        public Constraint lt(Object value) {
            return constrain(Operator.LT, value);
        }

        /**
         * Renders as "name = name + ?", the update form that adds to the current value or
         * collection.
         */
        public Constraint increment(Object value) {
            return constrain(Operator.INCREMENT, value);
        }

        /**
         * Wraps a single element in a one-element set, so the increment adds it to a set column.
         */
        public Constraint add(Object value) {
            return increment(new TinySet<>(value));
        }

        public <T extends Set<?>> Constraint addAll(T value) {
            return increment(value);
        }

        /**
         * Wraps the element in a one-element list, so the increment appends it to a list column.
         */
        public Constraint append(Object value) {
            return increment(Arrays.asList(value));
        }

        public Constraint decrement(Object value) {
            return constrain(Operator.DECREMENT, value);
        }

        /**
         * Removes one element from a set column by subtracting a one-element set.
         */
        public Constraint remove(Object value) {
            return decrement(new TinySet<>(value));
        }

        public <T extends Set<?>> Constraint removeAll(T value) {
            return decrement(value);
        }

        /**
         * Empties a collection column by assigning a new, empty instance of the given class,
         * created reflectively. The class needs an accessible no-argument constructor, and any
         * failure is rethrown as CassandraException.
         */
        public <T extends Collection<?>> Constraint clear(Class<T> clazz) throws CassandraException {
            try {
                return eq(clazz.newInstance());
            }
            catch (Exception e) {
                throw new CassandraException("Can't clear collection", e);
            }
        }

        private Constraint constrain(Operator operator, Object value) {
            return new Constraint(this, operator, value);
        }
    }

    public static class Table extends Item {
        /**
         * Columns accepted by validate. For partitioned tables this set also holds the partition
         * and routing columns.
         */
        private final Set<Column> columns;
        /**
         * Number of hash buckets. Zero or less means the table is not split, and queries run as a
         * single statement.
         */
        protected final int partitionCount;
        private final Column partitionColumn;
        protected final Column partitionRoutingColumn;

        public Table(String name, Column... columns) {
            super(name);
            this.columns = new TinySet<>(columns);
            this.partitionCount = 0;
            this.partitionColumn = null;
            this.partitionRoutingColumn = null;
        }

        /**
         * Partitioned form. The partition column takes only the name of partitionKey and is always
         * typed INT, because partition numbers are ints. Both it and the routing column are added
         * to the column set, so constraints and inserts on them pass validate.
         */
        public Table(String name, Column partitionKey, int partitionCount, Column partitionRoutingColumn, Column... columns) {
            super(name);
            this.columns = new TinySet<>(columns);
            this.partitionCount = partitionCount;
            this.partitionColumn = new Column(partitionKey.getName(), DataTypes.INT);
            this.columns.add(partitionColumn);
            this.columns.add(partitionRoutingColumn);
            this.partitionRoutingColumn = partitionRoutingColumn;
        }

        /**
         * When a subclass returns true, the fan-out covers -partitionCount+1 through
         * partitionCount-1, which is 2*partitionCount-1 values. With the default false it covers 0
         * through partitionCount-1.
         */
        protected boolean hasNegativePartitions() {
            return false;
        }

        /**
         * Returns 0, not null, when there is no routing column, the routing column has no type, or
         * the count is not positive. Otherwise it hashes the value using the DriverV3 codec
         * registry.
         */
        protected Integer calculatePartition(Object routingValue) {
            if (partitionRoutingColumn == null || partitionRoutingColumn.dataType == null || partitionCount <= 0) {
                return 0;
            }
            return encodeRoutingValue(CodecRegistryFactory.DriverV3, routingValue, partitionRoutingColumn.dataType, partitionCount);
        }

        /**
         * The routing value is serialized with the codec for its CQL type at the default protocol
         * version. A given value therefore always maps to the same partition, as long as the codec
         * accepts its Java type.
         */
        public static Integer encodeRoutingValue(CodecRegistry codecRegistry, Object routingValue, DataType dataType, int partitionCount) {
            TypeCodec codec = codecRegistry.codecFor(dataType);
            byte[] routingData = codec.encode(routingValue, ProtocolVersion.DEFAULT).array();
            // The remainder below keeps the sign of the hash. A hash of -7 with partitionCount 4
            // gives -3, and abs turns it into 3, so the result stays within 0 to partitionCount-1.
            int hash = Hashing.murmur3_32().hashBytes(routingData).asInt();
            // partition is the 32-bit murmur3 hash of the encoded routing value, folded into [0, partitionCount)
            int partition = Math.abs(hash % partitionCount);
            return partition;
        }

        /**
         * Rejects an empty column list and any column whose name, ignoring case, is not in the
         * table's set. Column data types are not compared.
         */
        public void validate(Iterable<Column> columns) throws CassandraException {
            if (Iterables.isEmpty(columns)) {
                throw new CassandraException("Missing columns");
            }

            for (Column column : columns) {
                if (!this.columns.contains(column)) {
                    throw new CassandraException("Invalid column " + column + " for table " + this);
                }
            }
        }

        public void validate(Column... columns) throws CassandraException {
            validate(Arrays.asList(columns));
        }
    }

    /**
     * Each operator renders its column and one placeholder. Update operators repeat the column on
     * the right, so the bound value is added to or subtracted from the current one.
     */
    public enum Operator {
        IN("in", false),
        EQ("=", false),
        INCREMENT("+", true),
        DECREMENT("-", true),
        GT(">", false),
        LT("<", false);

        private final String op;
        private final boolean update;

        Operator(String op, boolean update) {
            this.op = op;
            this.update = update;
        }

        /**
         * For column c, EQ gives "c = ?", IN gives "c in ?", INCREMENT gives "c = c + ?" and
         * DECREMENT gives "c = c - ?".
         */
        public String toString(Column column) {
            String s = column + " ";
            if (update) {
                s += "= " + column + " ";
            }
            return s + op + " ?";
        }
    }

    /**
     * Pairs a column and an operator with the value to bind. The text holds only a placeholder;
     * the value reaches the statement through the query's values list.
     */
    public static class Constraint {
        private Column column;
        private Operator operator;
        private Object value;

        public Constraint(Column column, Operator operator, Object value) {
            this.column = column;
            this.operator = operator;
            this.value = value;
        }

        @Override
        public String toString() {
            return operator.toString(column);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Constraint)) {
                return false;
            }
            if (obj == this) {
                return true;
            }

            Constraint rhs = (Constraint) obj;
            return
                column.equals(rhs.column) &&
                operator.equals(rhs.operator) &&
                value.equals(rhs.value);
        }
    }

    /**
     * Base of all statements. values collects bind values in call order and must line up with the
     * placeholders the subclass toString emits. When partition is set, it fixes the single
     * partition the statement targets and becomes its routing key.
     */
    public abstract static class Query {
        protected final CassandraClient client;
        protected Integer partition = null;
        private boolean serverTimestamp = false;
        protected Table table;

        public Query(CassandraClient client) {
            this.client = client;
        }

        protected List<Object> values = new ArrayList<>();

        protected void setTable(Table table) {
            this.table = table;
        }

        protected void addValue(Object value) {
            addValues(value);
        }

        protected void addValues(Object... vals) {
            values.addAll(Arrays.asList(vals));
        }

        public Object[] getValues() {
            return values.toArray();
        }

        /**
         * Puts the timestamp first, for statements whose text starts with a using timestamp
         * clause: values [a, b] become [ts, a, b].
         */
        protected Object[] getValuesPreceededByTimestamp() {
            Object[] valueArray = new Object[values.size() + 1];
            System.arraycopy(values.toArray(), 0, valueArray, 1, values.size());
            valueArray[0] = client.getTimestamp();
            return valueArray;
        }

        /**
         * Puts the timestamp last, for inserts, whose using clause follows the values list: [a, b]
         * become [a, b, ts].
         */
        protected Object[] getValuesFollowedByTimestamp() {
            Object[] valueArray = Arrays.copyOf(values.toArray(), values.size() + 1);
            valueArray[values.size()] = client.getTimestamp();
            return valueArray;
        }

        /**
         * Per-query switch. Either this flag or the client-wide setting makes writes omit the
         * timestamp clause and its value.
         */
        public Query useServerTimestamp() {
            this.serverTimestamp = true;
            return this;
        }

        protected boolean usesServerTimestamp() {
            return serverTimestamp || client.usesServerTimestamp();
        }

        public ResultSet exec() throws CassandraException {
            // Blocks until the async result arrives, without reacting to interrupts, then wraps it
            // as a synchronous ResultSet.
            AsyncResultSet resultSet = CompletableFutures.getUninterruptibly(execAsync());
            return ResultSets.newInstance(resultSet);
        }

        public CompletableFuture<AsyncResultSet> execAsync() throws CassandraException {
            // A partitioned table with no fixed partition goes through bindByPartition and
            // parallel execution. Everything else, including every unpartitioned table, binds and
            // runs one statement.
            if (table.partitionCount > 0 && partition == null) {
                return client.executeParallelAsync(bindByPartition());
            } else {
                return client.executeAsync(bind());
            }
        }

        public Row one() throws CassandraException {
            return exec().one();
        }

        /**
         * Meant for a count(*) select. A CompositeAsyncResultSet supplies its own count. Otherwise
         * the first row's first column is read as a long, and an empty result throws.
         */
        public long count() throws CassandraException {
            AsyncResultSet rs = CompletableFutures.getUninterruptibly(execAsync());
            if(rs instanceof CompositeAsyncResultSet) {
                return ((CompositeAsyncResultSet) rs).count();
            } else {
                Row r = rs.one();
                if (r != null) {
                    return r.getLong(0);
                }
                throw new CassandraException("Cannot retrieve count from query: " + toString());
            }
        }

        public BoundStatement bind() throws CassandraException {
            // The text comes from toString and the values from getValues, which write subclasses
            // override to add the timestamp. Both must agree on the number and order of
            // placeholders.
            BoundStatement statement = client.bindStatement(toString(), getValues());
            statement.setConsistencyLevel(getConsistencyLevel());
            statement.setExecutionProfileName(getProfile().name);
            if (partition != null) {
                // The partition number is encoded with the INT codec of the partition column and
                // set as the statement's routing key.
                statement.setRoutingKey(CodecRegistry.DEFAULT.codecFor(table.partitionColumn.dataType).encode(partition, client.getProtocolVersion()));
            }
            return statement;
        }

        public List<Statement> bindByPartition() throws CassandraException {
            // Statements that cannot carry constraints, such as Truncate, always yield exactly one
            // statement here.
            return Arrays.asList(bind());
        }

        /**
         * Hashes the routing value into partition; later binds use it as the routing key.
         */
        protected void setPartition(Object routingValue) {
            partition = table.calculatePartition(routingValue);
        }

        protected abstract ConsistencyLevel getConsistencyLevel();

        protected abstract CassandraDriverProfiles getProfile();
    }

    /**
     * Adds where and if clauses. Each added constraint appends exactly one value, so all where
     * calls must come before any onlyIf call for the placeholders to line up.
     */
    public abstract static class ConstrainableQuery extends Query {
        protected List<Constraint> constraints = new ArrayList<>();
        protected List<Constraint> ifConstraints = new ArrayList<>();

        public ConstrainableQuery(CassandraClient client) {
            super(client);
        }

        /**
         * Validates the column, then records the constraint and its value together. For a Select
         * this keeps constraint index i and values index i aligned, which the split methods rely
         * on.
         */
        public ConstrainableQuery where(Constraint constraint) throws CassandraException {
            table.validate(constraint.column);
            constraints.add(constraint);
            addValue(constraint.value);

            // An equality on a typed routing column fixes the partition. The partition number is
            // computed from the value, and an equality on the partition column is added right
            // after it. The statement then names its partition, and execAsync runs it once instead
            // of fanning out.
            if (constraint.operator == Operator.EQ && constraint.column.equals(table.partitionRoutingColumn) && table.partitionRoutingColumn.dataType != null) {
                setPartition(constraint.value);
                where(table.partitionColumn.eq(partition));
            }

            return this;
        }

        /**
         * After the first if-constraint, further and calls extend the if clause; before it, they
         * extend the where clause.
         */
        public ConstrainableQuery and(Constraint constraint) throws CassandraException {
            if (!ifConstraints.isEmpty()) {
                return onlyIf(constraint);
            } else {
                return where(constraint);
            }
        }

        public ConstrainableQuery onlyIf(Constraint constraint) throws CassandraException {
            table.validate(constraint.column);
            ifConstraints.add(constraint);
            addValue(constraint.value);

            return this;
        }

        /**
         * Turns a previously read row into a conditional guard. Every column in the row becomes an
         * if-equality with its current value, decoded from raw bytes with the default codec
         * registry at the client's protocol version. Null cells are compared with null.
         */
        public ConstrainableQuery ifUnchanged(Row row) throws CassandraException {
            ColumnDefinitions columnDefinitions = row.getColumnDefinitions();

            for (int i = 0; i < columnDefinitions.size(); ++i) {
                ColumnDefinition columnDefinition = columnDefinitions.get(i);

                String columnName = columnDefinition.getName().toString();
                DataType columnType = columnDefinition.getType();
                Object value = null;

                if (!row.isNull(i)) {
                    value = CodecRegistry.DEFAULT.codecFor(columnType).decode(row.getBytesUnsafe(i), client.getProtocolVersion());
                }

                // Columns are built from the row metadata, and validate matches them to the table
                // by name only.
                onlyIf(new Column(columnName, columnType).eq(value));
            }

            return this;
        }

        /**
         * Index of the IN constraint on the routing column, or -1.
         */
        private int findRoutingColumnInConstraintIndex() {
            return findSpecificColumnInConstraintIndex(table.partitionRoutingColumn, Operator.IN);
        }

        private int findPartitionColumnEqConstraintIndex() {
            return findSpecificColumnInConstraintIndex(table.partitionColumn, Operator.EQ);
        }

        /**
         * Finds the first constraint that uses op and returns its index only if it is on the given
         * column, otherwise -1. With constraints [a = ?, p = ?] and column p, the first EQ is on
         * a, so the result is -1.
         */
        private int findSpecificColumnInConstraintIndex(Column column, Operator op) {
            int inIndex = -1;
            for (int i =0; i < constraints.size(); i++) {
                Constraint constraint = constraints.get(i);
                if (constraint.operator != op) {
                    continue;
                }

                // only the first constraint with the given operator is considered
                if (constraint.column.equals(column)) {
                    inIndex = i;
                }
                break;
            }

            return inIndex;
        }

        /**
         * Groups the IN keys by the partition each hashes to and binds one statement per group.
         * Each statement has the IN list cut to that group's keys plus an equality on the
         * partition column. A temporary constraint and value slot for the partition are appended
         * at the end. Afterwards they are removed, and the original IN list and a null partition
         * are restored, so the query can be bound again.
         */
        private List<Statement> splitSelectInStatementByPartition(int inConstraintIndex) throws CassandraException {
            // The capacity is only a size hint. The real count is the number of distinct
            // partitions among the keys, and an empty IN list yields no statements.
            List<Statement> statements = new ArrayList<>(table.hasNegativePartitions() ? 2 * table.partitionCount - 1 : table.partitionCount);
            int partitionContstraintIndex = constraints.size();
            constraints.add(null);
            values.add(partitionContstraintIndex, null);

            Constraint inConstraint = constraints.get(inConstraintIndex);
            // Reading values at the constraint's index relies on where adding one constraint and
            // one value at a time. The original list is kept so it can be restored after the loop.
            Object inConstraintValue = values.get(inConstraintIndex);
            Map<Integer, List<Object>> partitionedInKeys = new HashMap<>();

            // Keys [a, b, c] hashing to partitions 1, 3 and 1 give two statements: partition 1
            // with [a, c] and partition 3 with [b].
            for (Object key : (List<?>) inConstraint.value) {
                Integer partition = table.calculatePartition(key);

                List<Object> keyList = partitionedInKeys.get(partition);
                if (keyList == null) {
                    keyList = new ArrayList<>();
                    partitionedInKeys.put(partition, keyList);
                }

                keyList.add(key);
            }

            // HashMap iteration order is unspecified, so the statements are not ordered by
            // partition.
            for (Map.Entry<Integer, List<Object>> partitionKeys : partitionedInKeys.entrySet()) {
                values.set(inConstraintIndex, partitionKeys.getValue());
                partition = partitionKeys.getKey();
                values.set(partitionContstraintIndex, partition);
                constraints.set(partitionContstraintIndex, table.partitionColumn.eq(partition));
                // partition must be set before bind, so each statement gets its own partition's
                // routing key.
                statements.add(bind());
            }

            values.set(inConstraintIndex, inConstraintValue);
            constraints.remove(partitionContstraintIndex);
            values.remove(partitionContstraintIndex);
            partition = null;
            return statements;
        }

        /**
         * Full fan-out, used when there is no partition or routing constraint: one statement per
         * partition number, each with an added equality on the partition column. With
         * partitionCount 4 this binds partitions 0 to 3, or -3 to 3 when the table has negative
         * partitions.
         */
        private List<Statement> splitSelectAllStatementByPartition() throws CassandraException {
            List<Statement> statements = new ArrayList<>(table.hasNegativePartitions() ? 2 * table.partitionCount - 1 : table.partitionCount);
            int partitionContstraintIndex = constraints.size();
            constraints.add(null);
            values.add(partitionContstraintIndex, null);

            for (int partition = table.hasNegativePartitions() ? -table.partitionCount + 1 : 0; partition < table.partitionCount; partition++) {
                constraints.set(partitionContstraintIndex, table.partitionColumn.eq(partition));
                values.set(partitionContstraintIndex, partition);
                this.partition = partition;
                statements.add(bind());
            }

            constraints.remove(partitionContstraintIndex);
            values.remove(partitionContstraintIndex);
            // Resetting partition keeps later execAsync calls on the fan-out path.
            partition = null;
            return statements;
        }

        @Override
        public List<Statement> bindByPartition() throws CassandraException {
            if (table.partitionCount <= 0) {
                return super.bindByPartition();
            }
            int partitionIndex = findPartitionColumnEqConstraintIndex();
            if (partitionIndex >= 0) {
                // The value is the Integer that where passed to the partition column's eq.
                partition = ((Integer) constraints.get(partitionIndex).value).intValue();
            }
            if (partition != null) {
                return super.bindByPartition();
            }

            int routingIndex = findRoutingColumnInConstraintIndex();
            if(routingIndex >= 0) {
                return splitSelectInStatementByPartition(routingIndex);
            } else {
                return splitSelectAllStatementByPartition();
            }
        }

        @Override
        public String toString() {
            // Joins the where constraints with "and", followed by the if clause; each part is
            // omitted when its list is empty.
            return
                (constraints.isEmpty() ? "" : " where " + StringUtils.join(constraints, " and ")) +
                (ifConstraints.isEmpty() ? "" : " if " + StringUtils.join(ifConstraints, " and "));
        }
    }

    public static class Select extends ConstrainableQuery {
        /**
         * Used when limit is not called. The limit is written into the text as a literal, not
         * bound as a value.
         */
        public static final int DEFAULT_LIMIT = 1000000;

        /**
         * Having its own class keeps COUNT unequal to every table column, which is why validate
         * special-cases it.
         */
        private static class Count extends Column {
            public Count() {
                super("count(*)");
            }
        }

        public static final Column COUNT = new Count();

        protected final Column[] columns;
        private int limit = DEFAULT_LIMIT;

        public Select(CassandraClient client, Column[] columns) {
            super(client);
            this.columns = columns;
        }

        /**
         * Columns are checked only here, once the table is known. The table must be set before any
         * where call, because where validates against it.
         */
        public Select from(Table table) throws CassandraException {
            setTable(table);
            validate();
            return this;
        }

        public Select limit(int limit) {
            this.limit = limit;
            return this;
        }

        private void validate() throws CassandraException {
            // A lone COUNT column skips validation; COUNT mixed with other columns fails validate.
            if (columns.length == 1 && columns[0] instanceof Count) {
                return;
            }

            table.validate(columns);
        }

        @Override
        public Select where(Constraint constraint) throws CassandraException {
            return (Select) super.where(constraint);
        }

        @Override
        public Select and(Constraint constraint) throws CassandraException {
            // Select has no if clause, so and always extends where.
            return where(constraint);
        }

        @Override
        public String toString() {
            // Example: "select id, name from t where id = ? limit 1000000".
            return "select " + csv(columns) + " from " + table + super.toString() + " limit " + limit;
        }

        @Override
        protected ConsistencyLevel getConsistencyLevel() {
            return client.getReadConsistencyLevel();
        }

        @Override
        protected CassandraDriverProfiles getProfile() { return client.getReadProfile(); }

        @Override
        public BoundStatement bind() throws CassandraException {
            // An unconstrained select on an unpartitioned table reads the whole table, so it is
            // logged before binding.
            if (table.partitionCount == 0 && constraints.isEmpty()) {
                logger.info("Table scan: " + toString());
            }
            return super.bind();
        }
    }

    /**
     * Placeholders read: timestamp, ttl, set values, where values, if values. The timestamp is
     * prepended at bind time, so usingTtl must be called before set, and set before where.
     */
    public static class Update extends ConstrainableQuery {
        private boolean ttl = false;
        List<Constraint> assignments = new ArrayList<>();

        public Update(CassandraClient client, Table table) {
            super(client);
            setTable(table);
        }

        public Update set(Constraint constraint) throws CassandraException {
            table.validate(constraint.column);
            addValue(constraint.value);
            assignments.add(constraint);
            return this;
        }

        public Update usingTtl(Number ttl) {
            this.ttl = true;
            addValue(ttl);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder query = new StringBuilder("update " + table);
            // Conditional and server-timestamp updates carry no timestamp clause, and getValues
            // then adds no timestamp value. In that case a ttl gets its own using clause.
            if (ifConstraints.isEmpty() && !usesServerTimestamp()) {
                query.append(" using timestamp ?");
                if (ttl) {
                    query.append(" and ttl ?");
                }
            } else if (ttl) {
                query.append(" using ttl ?");
            }
            query.append(" set " + csv(assignments) + super.toString());
            return query.toString();
        }

        @Override
        protected ConsistencyLevel getConsistencyLevel() {
            return client.getWriteConsistencyLevel();
        }

        @Override
        protected CassandraDriverProfiles getProfile() { return client.getWriteProfile(); }

        @Override
        public Object[] getValues() {
            if (logQueryType) {
                logger.info(String.format("[Table: %s] [CAS: %s] [Query: %s]", table, !ifConstraints.isEmpty(), toString()));
            }
            return ifConstraints.isEmpty() && !usesServerTimestamp() ? getValuesPreceededByTimestamp() : super.getValues();
        }
    }

    /**
     * Deletes the rows matching the where clause, as "delete from t using timestamp ? where ...",
     * unless the delete is conditional or uses server timestamps.
     */
    public static class Delete extends ConstrainableQuery {
        public Delete(CassandraClient client) {
            super(client);
        }

        /**
         * Returns a new Delete on the table and leaves the receiver unmodified. Flags set on the
         * receiver, such as useServerTimestamp, are not carried over.
         */
        public Delete from(Table table) {
            Delete delete = new Delete(client);
            delete.setTable(table);
            return delete;
        }

        @Override
        public String toString() {
            StringBuilder query = new StringBuilder("delete from ");
            query.append(table);
            if (ifConstraints.isEmpty() && !usesServerTimestamp()) {
                query.append(" using timestamp ?");
            }
            query.append(super.toString());
            return query.toString();
        }

        @Override
        public Object[] getValues() {
            if (logQueryType) {
                logger.info(String.format("[Table: %s] [CAS: %s] [Query: %s]", table, !ifConstraints.isEmpty(), toString()));
            }
            return ifConstraints.isEmpty() && !usesServerTimestamp() ? getValuesPreceededByTimestamp() : super.getValues();
        }

        @Override
        protected ConsistencyLevel getConsistencyLevel() {
            return client.getWriteConsistencyLevel();
        }

        @Override
        protected CassandraDriverProfiles getProfile() { return client.getWriteProfile(); }
    }

    /**
     * Has no constraints. On a partitioned table, execAsync still takes the parallel path, but
     * with the single statement from the base bindByPartition.
     */
    public static class Truncate extends Query {
        public Truncate(CassandraClient client, Table table) {
            super(client);
            setTable(table);
        }

        @Override
        public String toString() {
            return "truncate " + table;
        }

        @Override
        protected ConsistencyLevel getConsistencyLevel() {
            return client.getWriteConsistencyLevel();
        }

        @Override
        protected CassandraDriverProfiles getProfile() { return client.getWriteProfile(); }
    }

    /**
     * Placeholders read: column values, the partition for a partitioned table, the ttl, then the
     * timestamp appended at bind time. So values must be called before usingTtl.
     */
    public static class Insert extends Query {
        private Column[] columns = new Column[0];

        private boolean ttl = false;
        private boolean cas = false;
        /**
         * Position of the routing column within the insert's column list; set by into for
         * partitioned tables.
         */
        private int partitionRoutingColumnIndex = 0;

        public Insert(CassandraClient client) {
            super(client);
        }

        /**
         * Acts as a factory: validates the columns and returns a new Insert, leaving the receiver
         * unchanged.
         */
        public Insert into(Table table, Column... columns) throws CassandraException {
            table.validate(columns);
            Insert insert = new Insert(client);
            insert.setTable(table);
            if (table.partitionCount > 0) {
                // the partition column is appended so the insert targets the computed partition
                insert.columns = Arrays.copyOf(columns, columns.length + 1);
                insert.columns[insert.columns.length - 1] = table.partitionColumn;
                // values uses this index to pick the routing value out of the supplied values.
                insert.partitionRoutingColumnIndex = ArrayUtils.indexOf(insert.columns, table.partitionRoutingColumn);
            } else {
                insert.columns = columns;
            }
            return insert;
        }

        /**
         * Expects one value per column passed to into, in the same order. For a partitioned table,
         * the partition is derived from the routing value and appended to match the extra column.
         * Columns (id, msg) with values ("k", "m") yield values [k, m, p].
         */
        public Insert values(Object... values) {
            addValues(values);
            if (table.partitionCount > 0) {
                setPartition(values[partitionRoutingColumnIndex]);
                addValue(partition);
            }
            return this;
        }

        public Insert ifNotExists() {
            cas = true;
            return this;
        }

        public Insert usingTtl(Number ttl) {
            this.ttl = true;
            addValue(ttl);
            return this;
        }

        @Override
        public String toString() {
            // n counts only the column placeholders. The ttl value sits in values but belongs to
            // the using clause, and the timestamp is not in values yet. Three column values plus a
            // ttl give size 4 and n = 3.
            int n = values.size();
            if (ttl) {
                n--;
            }
            StringBuilder query = new StringBuilder("insert into ");
            query.append(table)
                    .append(" (").append(csv(columns)).append(") values (")
                    .append(csv(Iterables.limit(Iterables.cycle("?"), n))).append(")");

            // Conditional and server-timestamp inserts take no timestamp. Otherwise the timestamp
            // placeholder comes last to match getValuesFollowedByTimestamp. Example: "values (?,
            // ?, ?) using ttl ? and timestamp ?" with five bound values.
            if (cas) {
                query.append(" if not exists");
                if (ttl) {
                    query.append(" using ttl ?");
                }
            } else if (usesServerTimestamp()) {
                if (ttl) {
                    query.append(" using ttl ?");
                }
            } else if (ttl) {
                query.append(" using ttl ? and timestamp ?");
            } else {
                query.append(" using timestamp ?");
            }

            return query.toString();
        }

        @Override
        public Object[] getValues() {
            if (logQueryType) {
                logger.info(String.format("[Table: %s] [CAS: %s] [Query: %s]", table, cas, toString()));
            }
            return cas || usesServerTimestamp() ? super.getValues() : getValuesFollowedByTimestamp();
        }

        @Override
        protected ConsistencyLevel getConsistencyLevel() {
            return client.getWriteConsistencyLevel();
        }

        @Override
        protected CassandraDriverProfiles getProfile() { return client.getWriteProfile(); }
    }

    /**
     * Joins the elements with a comma and a space using each element's toString. For columns that
     * is the name; for constraints it is the rendered fragment.
     */
    private static <T> String csv(Iterable<T> objects) {
        return StringUtils.join(objects, ", ");
    }

    private static <T> String csv(T[] objects) {
        return csv(Arrays.asList(objects));
    }
}
