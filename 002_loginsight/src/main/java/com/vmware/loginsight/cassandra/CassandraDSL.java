/*
 * Builds CQL statement text and its ordered bind values through a fluent API, then binds and runs
 * the statements through a CassandraClient. Columns produce Constraints that serve as where
 * conditions, if conditions or set assignments. Tables check column membership and can map a
 * routing value to an integer bucket by murmur3 hashing. Query subclasses render select, update,
 * delete, truncate and insert text, and each '?' placeholder lines up with one entry in a values
 * list filled by the builder calls. For a partitioned table with no fixed bucket, a query fans out
 * into several bound statements that the client runs in parallel. Insert, update and delete add a
 * client timestamp unless server timestamps are in use or the write is conditional.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.CodecRegistry;
import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.policies.RetryPolicy;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class CassandraDSL {
   private static final Logger logger = CustomLogger.getLogger(CassandraDSL.class);
   /**
    * Shared by every query; when true, getValues on Insert, Update and Delete logs the table,
    * whether the write is conditional and the statement text.
    */
   protected static boolean logQueryType = false;

   public static void setLogQueryType(boolean log) {
      logQueryType = log;
   }

   /**
    * Equality ignores the case of the name but requires the exact same runtime class, so a Column
    * never equals an instance of a Column subclass with the same name.
    */
   private abstract static class Item {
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
         if (obj == null || name == null)
            return false;
         if (!getClass().equals(obj.getClass()))
            return false;

         return name.equalsIgnoreCase(((Item) obj).name);
      }

      @Override
      public int hashCode() {
         return new HashCodeBuilder(17, 31).append(name).toHashCode();
      }

   }

   public static class Column extends Item {
      private final DataType dataType;

      public Column(String name) { // for functions
         super(name);
         dataType = null;
      }

      /**
       * The data type selects the codec used to serialize this column's values when it acts as a
       * table's routing column.
       */
      public Column(String name, DataType dataType) {
         super(name);
         this.dataType = dataType;
      }

      public DataType getDataType() {
         return dataType;
      }

      public <T> Constraint in(List<T> values) {
         return constrain(Operator.IN, values);
      }

      /**
       * Copies into a list because splitting an IN by partition later casts the bound value to
       * List.
       */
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

      // Sets

      public Constraint increment(Object value) {
         // Renders 'col = col + ?', the CQL form for adding to a counter, set or list; add, addAll
         // and append all route here.
         return constrain(Operator.INCREMENT, value);
      }

      public Constraint add(Object value) {
         // Wraps one element in a single-item set so it binds as a set value.
         return increment(new TinySet(new Object[]{value}));
      }

      public <T extends Set<?>> Constraint addAll(T value) {
         return increment(value);
      }

      // Lists

      public Constraint append(Object value) {
         return increment(Arrays.asList(value));
      }

      public Constraint decrement(Object value) {
         return constrain(Operator.DECREMENT, value);
      }

      public Constraint remove(Object value) {
         return decrement(new TinySet(new Object[]{value}));
      }

      public <T extends Set<?>> Constraint removeAll(T value) {
         return decrement(value);
      }

      // Both

      public <T extends Collection<?>> Constraint clear(Class<T> clazz) throws CassandraException {
         // Assigns an empty instance of the given class, e.g. HashSet.class gives 'col = ?' bound
         // to an empty set; a class that cannot be built through a no-arg constructor, such as an
         // interface, fails as CassandraException.
         try {
            return eq(clazz.newInstance());
         } catch (Exception e) {
            throw new CassandraException("Can't clear collection", e);
         }
      }

      private Constraint constrain(Operator operator, Object value) {
         return new Constraint(this, operator, value);
      }
   }

   /**
    * The second constructor makes the table partitioned: it adds an int partition column holding a
    * bucket number computed from the routing column's value.
    */
   public static class Table extends Item {
      private final Set<Column> columns;
      /**
       * Zero for unpartitioned tables; queries test > 0 to decide whether to fan out.
       */
      protected final int partitionCount;
      private final Column partitionColumn;
      protected final Column partitionRoutingColumn;

      public Table(String name, Column... columns) {
         super(name);
         this.columns = new TinySet(columns);
         this.partitionCount = 0;
         this.partitionColumn = null;
         this.partitionRoutingColumn = null;
      }

      public Table(String name, Column partitionKey, int partitionCount, Column partitionRoutingColumn,
            Column... columns) {
         super(name);
         this.columns = new TinySet(columns);
         this.partitionCount = partitionCount;
         // Only the key's name is kept; the column is always typed int because it stores the
         // computed bucket.
         this.partitionColumn = new Column(partitionKey.getName(), DataType.cint());
         this.columns.add(this.partitionColumn);
         this.columns.add(partitionRoutingColumn);
         this.partitionRoutingColumn = partitionRoutingColumn;
      }

      /**
       * When an override returns true, full scans cover buckets -(partitionCount-1) to
       * partitionCount-1, that is 2*partitionCount-1 of them, instead of 0 to partitionCount-1.
       */
      protected boolean hasNegativePartitions() {
         return false;
      }

      /**
       * Serializes the value with the routing column's codec under protocol V2, fixed so the
       * bucket does not depend on the client's negotiated version, hashes it with murmur3_32 and
       * keeps abs(hash % partitionCount), always in [0, partitionCount); e.g. hash -7 with 4
       * partitions gives -7 % 4 = -3, then 3.
       */
      protected Integer calculatePartition(Object routingValue) {
         // Unpartitioned tables and routing columns without a data type all land in bucket 0.
         if (partitionRoutingColumn == null || partitionRoutingColumn.dataType == null || partitionCount <= 0)
            return 0;

         byte[] routingData = CodecRegistry.DEFAULT_INSTANCE.codecFor(partitionRoutingColumn.dataType)
               .serialize(routingValue, ProtocolVersion.V2).array();
         int hash = Hashing.murmur3_32().hashBytes(routingData).asInt();
         return Math.abs(hash % partitionCount);
      }

      /**
       * Rejects an empty list and any column not declared on the table, by Item equality.
       */
      public void validate(Iterable<Column> columns) throws CassandraException {
         if (Iterables.isEmpty(columns))
            throw new CassandraException("Missing columns");
         for (Column column : columns) {
            if (!this.columns.contains(column))
               throw new CassandraException("Invalid column " + column + " for table " + this);
         }
      }

      public void validate(Column... columns) throws CassandraException {
         validate(Arrays.asList(columns));
      }

   }

   /**
    * update marks operators that render as an assignment computed from the column's own value.
    */
   public enum Operator {
      IN("in", false), EQ("=", false), INCREMENT("+", true), DECREMENT("-", true), GT(">", false), LT("<", false);

      private final String op;
      private final boolean update;

      Operator(String op, boolean update) {
         this.op = op;
         this.update = update;
      }

      /**
       * Renders one clause with one placeholder, e.g. EQ on id gives 'id = ?' and INCREMENT on
       * tags gives 'tags = tags + ?'.
       */
      public String toString(Column column) {
         String s = column + " ";
         if (update)
            s += "= " + column + ' ';

         return s + op + " ?";
      }
   }

   /**
    * The value becomes exactly one bind value, added by whichever builder call accepts the
    * constraint.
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
         if (!(obj instanceof Constraint))
            return false;
         if (obj == this)
            return true;
         Constraint rhs = (Constraint) obj;
         return (this.column.equals(rhs.column) && this.operator.equals(rhs.operator) && Objects.equals(this.value, rhs.value));
      }
   }

   public static abstract class Query {
      protected final CassandraClient client;
      /**
       * Known bucket for a partitioned table; when set, the statement carries it as routing key
       * and no fan-out happens.
       */
      protected Integer partition = null;
      private boolean serverTimestamp = false;
      /**
       * Must be set before where, set or values calls, since they read it.
       */
      protected Table table;

      public Query(CassandraClient client) {
         this.client = client;
      }

      protected List<Object> values = new ArrayList<Object>();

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
       * For text that starts with 'using timestamp ?': [a, b] becomes [ts, a, b].
       */
      protected Object[] getValuesPreceededByTimestamp() {
         Object[] valueArray = new Object[values.size() + 1];
         System.arraycopy(values.toArray(), 0, valueArray, 1, values.size());
         valueArray[0] = client.getTimestamp();

         return valueArray;
      }

      /**
       * For text whose timestamp placeholder comes last, as in insert: [a, b] becomes [a, b, ts].
       */
      protected Object[] getValuesFollowedByTimestamp() {
         Object[] valueArray = Arrays.copyOf(values.toArray(), values.size() + 1);
         valueArray[values.size()] = client.getTimestamp();
         return valueArray;
      }

      public Query useServerTimestamp() {
         serverTimestamp = true;
         return this;
      }

      /**
       * The client-level setting can switch server timestamps on for every query.
       */
      protected boolean usesServerTimestamp() {
         return serverTimestamp || client.usesServerTimestamp();
      }


      public ResultSet exec() throws CassandraException {
         return execAsync().getUninterruptibly();
      }

      public ResultSetFuture execAsync() throws CassandraException {
         // A partitioned table with no fixed bucket becomes a list of statements run in parallel.
         if (table.partitionCount > 0 && partition == null)
            return client.executeParallelAsync(bindByPartition());
         return client.executeAsync(bind());
      }

      public Row one() throws CassandraException {
         return exec().one();
      }

      /**
       * A parallel run yields a CompositeResultSet asked for its own count; otherwise count(*) is
       * read as a long from the first column of the first row, and an empty result raises
       * CassandraException.
       */
      public long count() throws CassandraException {
         ResultSet rs = exec();
         if (rs instanceof CompositeResultSet)
            return ((CompositeResultSet)rs).count();
         Row r = rs.one();
         if (r != null)
            return r.getLong(0);
         throw new CassandraException("Cannot retrieve count from query: " + toString());
      }
      
      /**
       * getValues is overridden by the write subclasses to add the timestamp; consistency and
       * retry policy come from the read or write settings each subclass picks.
       */
      public BoundStatement bind() throws CassandraException {
         BoundStatement statement = client.bindStatement(toString(), getValues());
         statement.setConsistencyLevel(getConsistencyLevel());
         statement.setRetryPolicy(getRetryPolicy());
         // The routing key is the bucket serialized with the partition column's int codec, letting
         // the driver route to that bucket's replicas.
         if (partition != null)
            statement.setRoutingKey(CodecRegistry.DEFAULT_INSTANCE.codecFor(table.partitionColumn.dataType)
                  .serialize(partition, client.getProtocolVersion()));
         return statement;
      }

      public List<Statement> bindByPartition() throws CassandraException {
         return Arrays.asList((Statement) bind());
      }

      protected void setPartition(Object routingValue) {
         partition = table.calculatePartition(routingValue);
      }

      protected abstract ConsistencyLevel getConsistencyLevel();

      protected abstract RetryPolicy getRetryPolicy();

   }

   /**
    * Where constraints and if constraints render in separate clauses, but their values share one
    * list in call order, so all where calls must precede onlyIf.
    */
   public static abstract class ConstrainableQuery extends Query {
      protected List<Constraint> constraints = new ArrayList<Constraint>();
      protected List<Constraint> ifConstraints = new ArrayList<Constraint>();

      public ConstrainableQuery(CassandraClient client) {
         super(client);
      }

      /**
       * An EQ on the routing column also fixes the bucket and appends an EQ on the partition
       * column, e.g. where(host.eq(h1)) renders 'where host = ? and <partition column> = ?' with
       * values [h1, bucket].
       */
      public ConstrainableQuery where(Constraint constraint) throws CassandraException {
         table.validate(constraint.column);
         constraints.add(constraint);
         addValue(constraint.value);
         if (constraint.operator == Operator.EQ && constraint.column.equals(table.partitionRoutingColumn)
               && table.partitionRoutingColumn.dataType != null) {
            setPartition(constraint.value);
            where(table.partitionColumn.eq(partition));
         }
         return this;
      }

      public ConstrainableQuery and(Constraint constraint) throws CassandraException {
         // Once an if clause has started, further and calls extend it instead of the where clause.
         if (!ifConstraints.isEmpty())
            return onlyIf(constraint);

         return where(constraint);
      }

      public ConstrainableQuery onlyIf(Constraint constraint) throws CassandraException {
         table.validate(constraint.column);
         ifConstraints.add(constraint);
         addValue(constraint.value);
         return this;
      }

      /**
       * Adds an if equality for every column of a row read earlier, so the write applies only
       * while the row still holds those values; null cells become null values.
       */
      public ConstrainableQuery ifUnchanged(Row row) throws CassandraException {
         ColumnDefinitions columnDefinitions = row.getColumnDefinitions();
         for (int i = 0; i < columnDefinitions.size(); i++) {
            String columnName = columnDefinitions.getName(i);
            DataType columnType = columnDefinitions.getType(i);
            Object value = null;
            if (!row.isNull(i))
               value = CodecRegistry.DEFAULT_INSTANCE.codecFor(columnType).deserialize(row.getBytesUnsafe(i),
                     client.getProtocolVersion());

            onlyIf(new Column(columnName, columnType).eq(value));
         }

         return this;
      }

      private int findRoutingColumnInConstraintIndex() {
         return findSpecificColumnInConstraintIndex(table.partitionRoutingColumn, Operator.IN);
      }

      private int findPartitionColumnEqConstraintIndex() {
         return findSpecificColumnInConstraintIndex(table.partitionColumn, Operator.EQ);
      }

      /**
       * Examines only the first constraint using op and returns its index if it is on column, else
       * -1; e.g. [a in ?, host in ?] searched for host returns -1.
       */
      private int findSpecificColumnInConstraintIndex(Column column, Operator op) {
         int inIndex = -1;
         for (int i = 0; i < constraints.size(); i++) {
            Constraint constraint = constraints.get(i);
            if (constraint.operator != op)
               continue;
            if (constraint.column.equals(column))
               inIndex = i;
            break;
         }
         return inIndex;
      }

      /**
       * Groups the IN keys by calculatePartition and binds one statement per bucket with a
       * temporary partition EQ, e.g. keys [k1, k2, k3] in buckets 0, 2, 0 give bucket 0 with [k1,
       * k3] and bucket 2 with [k2]. Values is indexed with constraint indices, which match while
       * where values are the only bound values.
       */
      private List<Statement> splitSelectInStatementByPartition(int inConstraintIndex) throws CassandraException {
         List<Statement> statements = new ArrayList<Statement>(
               table.hasNegativePartitions() ? 2 * table.partitionCount - 1 : table.partitionCount);

         int partitionContstraintIndex = constraints.size();
         constraints.add(null);
         // Inserted at the constraints' index so the temporary placeholder lines up with the last
         // where clause.
         values.add(partitionContstraintIndex, null);

         Constraint inConstraint = constraints.get(inConstraintIndex);
         Object inConstraintValue = values.get(inConstraintIndex);

         Map<Integer, List<Object>> partitionedInKeys = new HashMap<>();

         for (Object key : (List<Object>) inConstraint.value) {
            Integer partition = table.calculatePartition(key);
            List<Object> keyList = partitionedInKeys.get(partition);
            if (keyList == null) {
               keyList = new ArrayList<>();
               partitionedInKeys.put(partition, keyList);
            }
            keyList.add(key);
         }

         for (Map.Entry<Integer, List<Object>> partitionKeys : partitionedInKeys.entrySet()) {
            values.set(inConstraintIndex, partitionKeys.getValue());
            partition = partitionKeys.getKey();
            values.set(partitionContstraintIndex, partition);
            constraints.set(partitionContstraintIndex, table.partitionColumn.eq(partition));
            statements.add(bind());
         }

         // Restores the IN value, drops the temporary slot and clears partition so the query can
         // be bound again unchanged.
         values.set(inConstraintIndex, inConstraintValue);
         constraints.remove(partitionContstraintIndex);
         values.remove(partitionContstraintIndex);
         partition = null;
         return statements;
      }

      /**
       * With 4 partitions binds 4 statements for buckets 0..3, or 7 for -3..3 when negative
       * buckets are on, each with a partition EQ and routing key.
       */
      private List<Statement> splitSelectAllStatementByPartition() throws CassandraException {
         List<Statement> statements = new ArrayList<Statement>(
               table.hasNegativePartitions() ? 2 * table.partitionCount - 1 : table.partitionCount);

         int partitionContstraintIndex = constraints.size();
         constraints.add(null);
         values.add(partitionContstraintIndex, null);

         for (int partition = table.hasNegativePartitions()
               ? -table.partitionCount + 1
               : 0; partition < table.partitionCount; partition++) {
            constraints.set(partitionContstraintIndex, table.partitionColumn.eq(partition));
            values.set(partitionContstraintIndex, partition);
            this.partition = partition;
            statements.add(bind());
         }
         constraints.remove(partitionContstraintIndex);
         values.remove(partitionContstraintIndex);
         partition = null;
         return statements;
      }

      @Override
      public List<Statement> bindByPartition() throws CassandraException {
         if (table.partitionCount <= 0)
            return super.bindByPartition();

         // An explicit EQ on the partition column pins the bucket, whose value must be an Integer.
         int partitionIndex = findPartitionColumnEqConstraintIndex();
         if (partitionIndex >= 0) {
            partition = ((Integer) constraints.get(partitionIndex).value).intValue();
         }

         if (partition != null) {
            return super.bindByPartition();
         }

         // Otherwise split an IN on the routing column by bucket, or else query every bucket.
         int routingIndex = findRoutingColumnInConstraintIndex();
         if (routingIndex >= 0) {
            return splitSelectInStatementByPartition(routingIndex);
         } else {
            return splitSelectAllStatementByPartition();
         }
      }

      @Override
      public String toString() {
         // Leading spaces let subclasses append this directly, e.g. ' where a = ? and b in ? if c
         // = ?'.
         return (constraints.isEmpty() ? "" : " where " + StringUtils.join(constraints, " and "))
               + (ifConstraints.isEmpty() ? "" : " if " + StringUtils.join(ifConstraints, " and "));
      }
   }

   public static class Select extends ConstrainableQuery {
      /**
       * Emitted as literal text in the statement, not as a bind value.
       */
      public static final int DEFAULT_LIMIT = 1000000;
      private static class Count extends Column {
         public Count() {
            super("count(*)");
         }
      }

      /**
       * Has no data type and, being a Column subclass, never equals a declared table column.
       */
      public static final Column COUNT = new Count();
      protected final Column[] columns;
      private int limit = DEFAULT_LIMIT;

      public Select(CassandraClient client, Column[] columns) {
         super(client);
         this.columns = columns;
      }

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
         // A lone COUNT skips validation because it could not match any table column.
         if (columns.length == 1 && columns[0] instanceof Count)
            return;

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
         return "select " + csv(columns) + " from " + table + super.toString() + " limit " + limit;
      }

      @Override
      protected ConsistencyLevel getConsistencyLevel() {
         return client.getReadConsistencyLevel();
      }

      @Override
      protected RetryPolicy getRetryPolicy() {
         return client.getReadRetryPolicy();
      }

      @Override
      public BoundStatement bind() throws CassandraException {
         // Unpartitioned selects without a where clause are logged as table scans.
         if (table.partitionCount == 0) {
            if (this.constraints.isEmpty()) {
               logger.info("Table scan: " + this.toString());
            }
         }
         return super.bind();
      }
   }

   /**
    * Values follow clause order, so call usingTtl, then set, then where, then onlyIf.
    */
   public static class Update extends ConstrainableQuery {
      private boolean ttl = false;
      List<Constraint> assignments = new ArrayList<Constraint>();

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
         // Unconditional updates with client timestamps get 'using timestamp ?' and optionally '
         // and ttl ?'; others carry at most 'using ttl ?'.
         if (this.ifConstraints.isEmpty() && !usesServerTimestamp()) {
            query.append(" using timestamp ?");
            if (this.ttl)
               query.append(" and ttl ?");
         } else if (this.ttl) {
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
      protected RetryPolicy getRetryPolicy() {
         return client.getWriteRetryPolicy();
      }

      @Override
      public Object[] getValues() {
         if (logQueryType)
            logger.info(String.format("[Table: %s] [CAS: %s] [Query: %s]", table, !ifConstraints.isEmpty(), toString()));
         // Prepends the timestamp exactly when toString emits 'using timestamp ?'.
         return (ifConstraints.isEmpty() && !usesServerTimestamp()) ? getValuesPreceededByTimestamp() : super.getValues();
      }
   }

   public static class Delete extends ConstrainableQuery {
      public Delete(CassandraClient client) {
         super(client);
      }

      /**
       * Returns a new Delete on the table sharing the client; this instance stays unconfigured, so
       * chain on the result.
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
         // Same rule as update, mirrored by getValues.
         if (ifConstraints.isEmpty() && !usesServerTimestamp()) {
            query.append(" using timestamp ?");
         }
         query.append(super.toString());
         return query.toString();
      }

      @Override
      public Object[] getValues() {
         if (logQueryType)
            logger.info(String.format("[Table: %s] [CAS: %s] [Query: %s]", table, !ifConstraints.isEmpty(), toString()));
         return (ifConstraints.isEmpty() && !usesServerTimestamp()) ? getValuesPreceededByTimestamp() : super.getValues();
      }

      @Override
      protected ConsistencyLevel getConsistencyLevel() {
         return client.getWriteConsistencyLevel();
      }

      @Override
      protected RetryPolicy getRetryPolicy() {
         return client.getWriteRetryPolicy();
      }
   }

   /**
    * Has no bind values; on a partitioned table it still yields a single statement through
    * Query.bindByPartition.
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
      protected RetryPolicy getRetryPolicy() {
         return client.getWriteRetryPolicy();
      }
   }

   /**
    * On partitioned tables into appends the partition column last and values appends the computed
    * bucket to match it.
    */
   public static class Insert extends Query {
      private Column[] columns = new Column[0];
      private boolean ttl = false;
      private boolean cas = false;
      /**
       * values reads the routing value at this position, so the routing column is expected among
       * the given columns.
       */
      private int partitionRoutingColumnIndex = 0;

      public Insert(CassandraClient client) {
         super(client);
      }

      /**
       * Returns a new Insert, e.g. into(t, host, msg) on a partitioned table gives columns [host,
       * msg, <partition column>].
       */
      public Insert into(Table table, Column... columns) throws CassandraException {
         table.validate(columns);
         Insert insert = new Insert(client);
         insert.setTable(table);
         if (table.partitionCount > 0) {
            insert.columns = Arrays.copyOf(columns, columns.length + 1);
            insert.columns[insert.columns.length - 1] = table.partitionColumn;
            insert.partitionRoutingColumnIndex = ArrayUtils.indexOf(insert.columns, table.partitionRoutingColumn);
         } else {
            insert.columns = columns;
         }

         return insert;
      }

      /**
       * One value per given column, in order; call before usingTtl.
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
         // One placeholder per value except the ttl, e.g. [h1, m, bucket, ttl] gives 'values (?,
         // ?, ?)'.
         int n = values.size();
         if (ttl) --n;
         StringBuilder query = new StringBuilder("insert into ");
         query.append(table).append(" (").append(csv(columns)).append(") values (")
               .append(csv(Iterables.limit(Iterables.cycle("?"), n))).append(")");
         // Conditional inserts add only a ttl, server timestamps omit the timestamp, otherwise the
         // timestamp comes last after any ttl, matching getValues.
         if (cas) {
            query.append(" if not exists");
            if (this.ttl)
               query.append(" using ttl ?");
         } else if (usesServerTimestamp()) {
            if (this.ttl)
               query.append(" using ttl ?");
         } else if (this.ttl) {
            query.append(" using ttl ? and timestamp ?");
         } else {
            query.append(" using timestamp ?");
         }
         return query.toString();
      }

      @Override
      public Object[] getValues() {
         if (logQueryType)
            logger.info(String.format("[Table: %s] [CAS: %s] [Query: %s]", table, cas, toString()));
         return (cas || usesServerTimestamp()) ? super.getValues() : getValuesFollowedByTimestamp();
      }

      @Override
      protected ConsistencyLevel getConsistencyLevel() {
         return client.getWriteConsistencyLevel();
      }

      @Override
      protected RetryPolicy getRetryPolicy() {
         return client.getWriteRetryPolicy();
      }
   }

   private static <T> String csv(Iterable<T> objects) {
      return StringUtils.join(objects, ", ");
   }

   private static <T> String csv(T[] objects) {
      return csv(Arrays.asList(objects));
   }
}
