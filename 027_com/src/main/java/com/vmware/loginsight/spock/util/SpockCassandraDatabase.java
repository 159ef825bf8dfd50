/*
 * Stores and reads Spock machine-learning data in one Cassandra keyspace: clusters and their
 * features, patterns with the clusters and field names they cover, per-cluster counts, leases,
 * pattern-learning status, a per-minute log of added and deleted clusters, global query slots and
 * exclusive task locks. Most public operations run as a Callable inside invokeAndTime, with
 * SPOCK_EXCEPTION_TRANSFORMER and a context string. Patterns and clusters point at each other
 * through CLUSTERS_TBL.patterns and PATTERNS_TBL.clusters, so saveEventType, deleteCluster and
 * deletePattern write both sides in one batch. updateClusters keeps a local ClusterModel in step
 * with the shared tables and, when the model runs high, discharges clusters under an exclusive
 * lock.
 */
package com.vmware.loginsight.spock.util;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.google.common.collect.Lists;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Constraint;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraDSL.Update;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.SimpleDataTimeIterator;
import com.vmware.loginsight.commons.SimpleDateTime;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.InvocationTimer;
import com.vmware.loginsight.spock.leo.BowFeatureVector;
import com.vmware.loginsight.spock.leo.ClusterModel;
import com.vmware.loginsight.spock.leo.LeoDischargeQueue;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.leo.LeoLeader;
import com.vmware.loginsight.spock.tip.Tip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Built on CassandraClient with the fixed KEYSPACE; the select, insert, update, delete and execute
 * helpers used throughout come from that base class.
 */
public class SpockCassandraDatabase extends CassandraClient implements SpockData {
    /**
     * Turns stored field names back into FieldType objects in getEventType and getAllEventTypes.
     */
    private final Tip tip = new Tip();
    /**
     * Used only by hasNamedFields, which passes it the guid's field value.
     */
    private ExtractedFieldDAO fieldDAO = new ExtractedFieldDAO();

    /**
     * Builds the SpockException message as "Exception while <context>: <cause>", where context is
     * the string each caller passes to invokeAndTime, for example "getting event type".
     */
    private static final InvocationTimer.ExceptionTransformer<SpockException> SPOCK_EXCEPTION_TRANSFORMER = new InvocationTimer.ExceptionTransformer<SpockException>() {
        @Override
        public SpockException transform(String context, Exception e) {
            return new SpockException("Exception while " + context + ": " + e, e);
        }
    };

    /**
     * A Table whose partition is the routing column's hashCode modulo partitionCount, with
     * negative partitions allowed.
     */
    public static class SpockTable extends Table {

        public SpockTable(String name, Column partitionKey, int partitionCount, Column partitionRoutingColumn, Column... columns) {
            super(name, partitionKey, partitionCount, partitionRoutingColumn, columns);
        }

        protected boolean hasNegativePartitions() { return true; }
        /**
         * Java's remainder keeps the sign of the dividend, so with 256 partitions a hashCode of
         * -300 gives -44 and one of 300 gives 44; partitions therefore run from -255 to 255.
         */
        protected Integer calculatePartition(Object routingValue) {
            // The remainder may be negative, which hasNegativePartitions() allows.
            return routingValue.hashCode() % partitionCount;
        }
    }

    protected String getPrefix() {
        return "spock-data";
    }

    /**
     * 3600 seconds; it is the TTL of every CLUSTER_DIFF_TBL write and, multiplied by 1000, the age
     * limit past which updateClusters does a full sync instead of reading minute diffs.
     */
    private static final int LEO_MAX_DRIFT_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);
    // In the case of Leo DB time drift, we need to do a diff calculation in overlapped region
    private static final long LEO_DIFF_OVERLAP = TimeUnit.MINUTES.toMillis(5);

    /**
     * Passed to the CassandraClient constructor.
     */
    public static final String KEYSPACE = "machine_learning";

    /**
     * Partition column of the bucketed tables; getPendingEventTypes filters on it directly when it
     * samples buckets.
     */
    public static final Column BUCKET = new Column("bucket");

    /**
     * Holds the LeoGuid.toFieldValue string of a cluster; EventTypeUtil.toLeoGuid turns it back
     * into a LeoGuid.
     */
    public static final Column GUID = new Column("guid", DataType.text());

    // Column values in Leo cluster tables.
    static final Column PATTERNS = new Column("patterns");
    static final Column FEATURES = new Column("features");
    static final Column FIRST_TIME = new Column("first_time");
    public static final Column LAST_TIME = new Column("last_time");
    /**
     * Set to true by markClusterAsFrozen; instantiateLeader skips frozen rows unless includeFreeze
     * is true, and getOrphanClusters applies a separate cutoff to them.
     */
    static final Column FROZEN = new Column("frozen_state");



    // Column values in Leo cluster count table.
    static final Column COUNT = new Column("count");



    // Column values in Leo cluster lease table.
    static final Column EXPIRATION = new Column("expiration");



    // Column values used in cluster pattern tables.
    static final Column PATTERN = new Column("pattern", DataType.text());
    static final Column CLUSTERS = new Column("clusters");
    static final Column FIELDS = new Column("fields");



    // Column values used in pattern status tables.
    public static final Column TIME = new Column("time");
    public static final Column FAILURE_COUNT = new Column("failure_count");
    /**
     * Text of the most recent failure; set to null by savePatternLearningSuccess.
     */
    public static final Column NEWEST_FAILURE = new Column("newest_failure");



    // Column values used in global queries tables.
    static final Column ID = new Column("id");



    // Column values used in cluster diff tables.
    static final Column DAY = new Column("day");
    static final Column HOUR = new Column("hour");
    static final Column MINUTE = new Column("minute");
    static final Column ADDED = new Column("added");
    /**
     * ADDED and DELETED hold guid strings for one minute; pushNewLocalCluster adds to ADDED and
     * removes from DELETED, deleteCluster adds to DELETED.
     */
    static final Column DELETED = new Column("deleted");



    // Column values used in exclusive tasks tables.
    static final Column TASK = new Column("task_name");
    /**
     * Token of the current lock holder; renew and release only take effect when the stored token
     * matches.
     */
    static final Column NODE_TOKEN = new Column("node_token");

    // Default number of buckets of the Spock tables.
    public static final int BUCKET_COUNT = 256;
    // Number of buckets of the global queries table.
    private static final int GLOBAL_QUERIES_BUCKET_COUNT = 1;

    /**
     * Routed by GUID hashCode into 256 buckets, so a guid's bucket lies between -255 and 255.
     */
    static final Table CLUSTERS_TBL = new SpockTable("spock_clusters", BUCKET, BUCKET_COUNT, GUID, FEATURES, PATTERNS, FIRST_TIME, LAST_TIME, FROZEN);
    /**
     * One row per cluster that still waits for a pattern; saveEventType and validatePattern remove
     * rows, pushNewLocalCluster and deletePattern add them.
     */
    static final Table PENDING_CLUSTERS = new SpockTable("spock_pending_clusters", BUCKET, BUCKET_COUNT, GUID);
    /**
     * Keyed by day, hour and minute of the write time; built with Table rather than SpockTable, so
     * SpockTable.calculatePartition does not route its rows.
     */
    static final Table CLUSTER_DIFF_TBL = new Table("spock_cluster_diffs", DAY, HOUR, MINUTE, ADDED, DELETED);
    /**
     * COUNT is changed only through increment, in pushLocalCount and pushNewLocalCluster, and the
     * row is removed outright by deleteCluster.
     */
    static final Table CLUSTER_COUNTS = new SpockTable("spock_cluster_counts", BUCKET, BUCKET_COUNT, GUID, COUNT);
    /**
     * EXPIRATION holds an absolute time in milliseconds; leaseEventType also gives each row a TTL
     * so it disappears on its own.
     */
    static final Table CLUSTER_LEASES = new SpockTable("spock_cluster_leases", BUCKET, BUCKET_COUNT, GUID, EXPIRATION);
    /**
     * A plain Table with 512 as its count argument; each row maps a pattern to its cluster guids
     * and its field names in order.
     */
    static final Table PATTERNS_TBL = new Table("spock_patterns_v2", BUCKET, 512, PATTERN, CLUSTERS, FIELDS);
    public static final String PATTERN_STATUS_NAME = "spock_pattern_status";
    /**
     * One status row per cluster guid; deleteCluster removes it, and deletePattern removes it when
     * the cluster goes back to pending.
     */
    static final Table PATTERN_STATUS = new SpockTable(PATTERN_STATUS_NAME, BUCKET, BUCKET_COUNT, GUID, TIME, LAST_TIME, FAILURE_COUNT, NEWEST_FAILURE);
    /**
     * A single bucket, so select(count) over the table counts every live query slot.
     */
    static final Table GLOBAL_QUERIES = new Table("spock_global_queries_v2", BUCKET, GLOBAL_QUERIES_BUCKET_COUNT, ID);
    /**
     * One row per task name; acquireExclusiveTask inserts only when no row exists and the row's
     * TTL acts as the lease.
     */
    static final Table EXCLUSIVE_TASKS = new Table("spock_exclusive_tasks", TASK, NODE_TOKEN);

    /**
     * Task name of the lock taken by dischargeAndSync.
     */
    private static final String DISCHARGE_TASK = "discharge-clusters";
    // Lease of the exclusive discharge task.
    private static final long DISCHARGE_LEASE = TimeUnit.MINUTES.toMillis(5);

    public SpockCassandraDatabase() {
        super(KEYSPACE);
    }

    /**
     * Gathers candidate guids from PENDING_CLUSTERS, drops those under an active lease or with a
     * count below minCount, and returns the rest ordered from highest count to lowest.
     */
    @Override
    public List<PendingEventType> getPendingEventTypes(final int minCount, final int clusterSize) throws SpockException {
        return invokeAndTime("getting pending event types", SPOCK_EXCEPTION_TRANSFORMER, new Callable<List<PendingEventType>>() {
            // Each draw in sampleRandomBuckets adds a bucket and its negation, so for clusterSize
            // 4 this is 256 / 4 = 64 draws covering up to 128 of the 511 partitions; a clusterSize
            // of 0 is treated as 1.
            private int numSampleBuckets = BUCKET_COUNT / Math.max(clusterSize, 1);

            // Seeded with the current time; duplicate draws collapse in the set, and drawing 0
            // adds only one entry because -0 equals 0.
            private Iterable<Integer> sampleRandomBuckets(int numBucket, int numSample) {
                Set<Integer> sampleBuckets = new HashSet<>(numSample);
                Random rand = new Random(System.currentTimeMillis());

                for (int n = 0; n < numSample; ++n) {
                    // nextInt returns 0 to numBucket - 1; the negation added next reaches the
                    // negative partitions that SpockTable.calculatePartition can produce.
                    int bucketId = rand.nextInt(numBucket);
                    sampleBuckets.add(bucketId);
                    // Partitions may also be negative.
                    sampleBuckets.add(-bucketId);
                }
                return sampleBuckets;
            }
            @Override
            public List<PendingEventType> call()
                    throws InterruptedException, ExecutionException, CassandraException, SpockException
            {
                Set<String> guids = new HashSet<>();


                // With one node, or a clusterSize of zero or below, every bucket is scanned rather
                // than a sample.
                if (clusterSize <= 1) {
                    for (Row row : select(GUID).from(PENDING_CLUSTERS).exec()) {
                        guids.add(row.getString(0));
                    }
                } else {
                    // Only query a random sample of the buckets.
                    for (Integer bucketId : sampleRandomBuckets(BUCKET_COUNT, numSampleBuckets)) {
                        for (Row row : select(GUID).from(PENDING_CLUSTERS).where(BUCKET.eq(bucketId)).exec()) {
                            guids.add(row.getString(0));
                        }
                    }
                }

                // Both reads are started before either result is awaited, so they run at the same
                // time.
                ResultSetFuture leasesFuture = select(GUID, EXPIRATION).from(CLUSTER_LEASES).where(GUID.in(guids)).execAsync();
                ResultSetFuture countsFuture = select(GUID, COUNT).from(CLUSTER_COUNTS).where(GUID.in(guids)).execAsync();
                // Remove guids that are leased.
                for (Row row : leasesFuture.get()) {
                    // A lease counts only while its stored expiration is still ahead of the
                    // current time.
                    if (System.currentTimeMillis() < row.getLong(1)) {
                        guids.remove(row.getString(0));
                    }
                }

                // Only include pending clusters above the minimum count and capture their
                // counts for sorting purposes.
                // Map<lguid, counts>
                Map<String, Long> counts = new HashMap<>();
                // A guid with no CLUSTER_COUNTS row is never removed here; it stays in guids and
                // is later given count 0.
                for (Row row : countsFuture.get()) {
                    String guid = row.getString(0);
                    long count = row.getLong(1);
                    if (count < minCount) {
                        guids.remove(guid);
                    } else {
                        counts.put(guid, count);
                    }
                }

                // Sort by counts using a TreeMap.
                SortedMap<Long, Collection<PendingEventType>> petCounts = new TreeMap<>();
                if (!guids.isEmpty()) {
                    // Guids that have no row in CLUSTERS_TBL produce no entry in the result.
                    for (Row row : select(GUID, FIRST_TIME, LAST_TIME).from(CLUSTERS_TBL).where(GUID.in(guids)).exec()) {
                        String guid = row.getString(0);
                        long count = counts.containsKey(guid) ? counts.get(guid) : 0;
                        // Negating the count makes the ascending TreeMap hold the largest count
                        // first: counts 50 and 7 become keys -50 and -7, so 50 comes out first.
                        // Equal counts share one list in row order.
                        long key = -count;
                        Collection<PendingEventType> value = petCounts.get(key);
                        if (value == null) {
                            petCounts.put(key, value = new ArrayList<>());
                        }
                        value.add(new PendingEventType(EventTypeUtil.toLeoGuid(guid), count, row.getLong(1), row.getLong(2)));
                    }
                }

                // Load the pending clusters into a list in order so they are already sorted.
                List<PendingEventType> pets = new ArrayList<>();
                // Walking values in key order flattens the map into the final descending order.
                for (Collection<PendingEventType> c: petCounts.values()) {
                    pets.addAll(c);
                }

                return pets;
            }
        });
    }

    /**
     * Sends three statements together through execute: adds the guid to the pattern's cluster set
     * and stores its field names, removes the guid from PENDING_CLUSTERS, and adds the pattern to
     * the cluster's pattern set.
     */
    @Override
    public void saveEventType(final SpockData.EventType eventType) throws SpockException {
        invokeAndTime("saving event type", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException, ExecutionException, SpockException, CassandraException {
                LeoGuid guid = eventType.getGuid();
                String pat = eventType.getPattern();
                List<Statement> batch = new ArrayList<>();
                // Keeps field names in the order of getTypes; getEventType rebuilds the types from
                // this list in the same order.
                List<String> fields = new ArrayList<String>(eventType.getTypes().size()) {{
                    for (FieldType fieldType : eventType.getTypes())
                        add(fieldType.getName());
                }};
                batch.add(update(PATTERNS_TBL).set(CLUSTERS.add(guid.toFieldValue())).set(FIELDS.eq(fields)).where(PATTERN.eq(pat)).bind());
                batch.add(delete.from(PENDING_CLUSTERS).where(GUID.eq(guid.toFieldValue())).bind());
                batch.add(update(CLUSTERS_TBL).set(PATTERNS.add(pat)).where(GUID.eq(guid.toFieldValue())).bind());
                execute(batch);
                return null;
            }
        });
    }

    /**
     * Throws SpockException when no cluster row exists; when the cluster has no patterns, pattern
     * and types are both null.
     */
    @Override
    public SpockData.EventType getEventType(final LeoGuid guid) throws SpockException {
        return invokeAndTime("getting event type", SPOCK_EXCEPTION_TRANSFORMER, new Callable<SpockData.EventType>() {
            @Override public SpockData.EventType call() throws SpockException, CassandraException {

                Row cluster = select(PATTERNS).from(CLUSTERS_TBL).where(GUID.eq(guid.toFieldValue())).one();
                if (cluster == null) {
                    throw new SpockException("Event type " + EventTypeUtil.forLog(guid) + " not found.");
                } else {
                    String pattern = null;
                    List<FieldType> types = null;
                    Set<String> patterns = cluster.getSet(0, String.class);
                    if (!patterns.isEmpty()) {
                        // Only the first pattern the set iterator returns is used, so with several
                        // patterns the choice follows the set's order.
                        pattern = patterns.iterator().next();
                        final Row row = select(FIELDS).from(PATTERNS_TBL).where(PATTERN.eq(pattern)).one();
                        // Left empty when the pattern row is missing, which differs from the null
                        // types returned when the cluster has no pattern.
                        types = new ArrayList<FieldType>() {{
                            if (row != null) {
                                for (String name : row.getList(0, String.class))
                                    add(tip.getType(name));
                            }
                        }};
                    }
                    return new SpockData.EventType(guid, pattern, types);
                }
            }
        });
    }

    /**
     * Returns 0 when the counter row does not exist.
     */
    @Override
    public long getEventTypeCount(final LeoGuid guid) throws SpockException {
        return invokeAndTime("getting event type count", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Long>() {
            @Override public Long call() throws CassandraException {
                Row cluster = select(COUNT).from(CLUSTER_COUNTS).where(GUID.eq(guid.toFieldValue())).one();
                return cluster == null ? 0L : cluster.getLong(0);
            }
        });
    }


    /**
     * Scans the whole pattern table and returns one EventType per pattern and guid pair, so a guid
     * listed under two patterns appears twice.
     */
    public Collection<SpockData.EventType> getAllEventTypes() throws SpockException {
        return invokeAndTime("getting all event types", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Collection<SpockData.EventType>>() {
            @Override
            public Collection<SpockData.EventType> call() throws CassandraException, SpockException {

                // Fetching all event types (with multiple clusters each)
                List<SpockData.EventType> eventTypes = new ArrayList<>();
                for (Row row : select(PATTERN, FIELDS, CLUSTERS).from(PATTERNS_TBL).exec()) {
                    String pattern = row.getString(0);
                    List<FieldType> types = new ArrayList<FieldType>() {{
                        for (String name : row.getList(1, String.class))
                            add(tip.getType(name));
                    }};
                    // Every EventType built from one row shares the same types list.
                    for (String guid : row.getSet(2, String.class))
                        eventTypes.add(new SpockData.EventType(EventTypeUtil.toLeoGuid(guid), pattern, types));
                }

                return eventTypes;
            }
        });
    }


    /**
     * Keeps patterns whose cluster set has at least minClusters entries; a minClusters of 0 or
     * below also keeps patterns with an empty set.
     */
    @Override
    public Collection<SpockData.PatternGuids> getAllPatterns(final int minClusters) throws SpockException {
        return invokeAndTime("getting all patterns", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Collection<SpockData.PatternGuids>>() {
            @Override
            public Collection<SpockData.PatternGuids> call() throws CassandraException, SpockException {

                // Fetching all patterns with the clusters of each
                Collection<SpockData.PatternGuids> pgs = new ArrayList<>();
                for (Row row : select(PATTERN, CLUSTERS).from(PATTERNS_TBL).exec()) {
                    Set<String> guids = row.getSet(1, String.class);
                    if (guids.size() >= minClusters)
                        pgs.add(new SpockData.PatternGuids(row.getString(0), new HashSet<LeoGuid>() {{
                            for (String guid : guids) add(EventTypeUtil.toLeoGuid(guid));
                        }}));
                }

                return pgs;
            }
        });
    }

    /**
     * Returns the given guid plus every guid that shares any pattern with it; the given guid is
     * included even when its cluster row is missing.
     */
    @Override
    public Set<LeoGuid> expandEventType(final LeoGuid guid) throws SpockException
    {
        return invokeAndTime("expanding event type", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Set<LeoGuid>>() {
            @Override
            public Set<LeoGuid> call() throws CassandraException, SpockException {

                Set<LeoGuid> guids = new HashSet<>();
                guids.add(guid);
                Row cluster = select(PATTERNS).from(CLUSTERS_TBL).where(GUID.eq(guid.toFieldValue())).one();
                if (cluster != null) {
                    Set<String> patterns = cluster.getSet(0, String.class);
                    List<Statement> selectStatements = new ArrayList<Statement>(patterns.size());
                    // One select per pattern, run together by executeParallelAsync and read from
                    // one combined result.
                    for (String pattern : patterns)
                        selectStatements.add(select(CLUSTERS).from(PATTERNS_TBL).where(PATTERN.eq(pattern)).bind());

                    for (Row row : executeParallelAsync(selectStatements).getUninterruptibly()) {
                        List<LeoGuid> lguids = new ArrayList<LeoGuid>() {{
                            for (String guid : row.getSet(0, String.class))
                                add(EventTypeUtil.toLeoGuid(guid));
                        }};
                        guids.addAll(lguids);
                    }
                }

                return guids;
            }
        });
    }

    /**
     * Pushes local counts and last times, pulls remote changes by minute diff or full scan, waits
     * for the queued writes, writes newly found local clusters, discharges if the model is high,
     * and only then records the new update time.
     */
    @Override
    public void updateClusters(final ClusterModel<Long> clusterModel, final boolean load) throws SpockException {
        invokeAndTime("updating clusters", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {

            // Both snapshots are taken when this Callable is created, before call runs, and later
            // steps use them instead of rereading the model.
            private final Set<Long> newLocalClusters = clusterModel.getNewClusters();
            private final Map<Long, Long> updatedLocalClusters = clusterModel.getAndClearUpdatedSet();
            // Holds every async write queued by saveFuture; call waits on all of them before
            // pushing new clusters.
            private final List<ResultSetFuture> futures = new ArrayList<>();

            @Override
            public Void call() throws InterruptedException, ExecutionException, CassandraException, SpockException {

                // One timestamp serves as the end of the diff window, the minute under which new
                // clusters are logged, and the model's next lastUpdateTimestamp.
                final long currentTimestamp = System.currentTimeMillis();

                // Writes are only queued here; their futures are awaited further down.
                pushUpdatedLocalCounts();


                updateRemoteClusters();

                // The limit is 3600 * 1000 = 3,600,000 ms, matching the TTL of the diff rows: a
                // model last updated 30 minutes ago reads minute diffs, one last updated 2 hours
                // ago does a full sync.
                if (currentTimestamp - clusterModel.getLastUpdateTimestamp() <= LEO_MAX_DRIFT_SECONDS * 1000) {
                    // Incremental update clusters from the server.
                    final Pair<Set<LeoGuid>, Set<LeoGuid>> remoteClusterDiff = getClusterModelDiff(clusterModel.getLastUpdateTimestamp(), currentTimestamp);
                    incrementalSyncClusters(remoteClusterDiff.getFirst(), remoteClusterDiff.getSecond());
                } else {
                    // Do a full sync clusters from the server.
                    fullSyncClusters(getAllRemoteClusters(false).values(), true);
                }

                // Wait for all the above update/insert futures to complete
                for (ResultSetFuture future: futures) {
                    future.getUninterruptibly();
                }


                // Runs only after every queued count and last-time write has completed.
                pushNewLocalClusters(currentTimestamp);

                // Discharge clusters when the local model is running high.
                if (clusterModel.isHigh()) {
                    dischargeAndSync();
                }

                // Set last, so if any earlier step throws the timestamp does not advance and the
                // next call covers the same window again.
                clusterModel.setLastUpdateTimestamp(currentTimestamp);

                return null;
            }

            // Issues one select per guid and runs them together, returning the combined future
            // without waiting on it.
            private ResultSetFuture getRemoteClusters(Set<LeoGuid> remoteAddedSet) throws CassandraException {
                final List<Statement> statements = new ArrayList<>(remoteAddedSet.size());
                for (LeoGuid lguid : remoteAddedSet) {
                    String sguid = lguid.toFieldValue();
                    statements.add(select(GUID, FIRST_TIME, LAST_TIME, FEATURES, FROZEN)
                            .from(CLUSTERS_TBL).where(GUID.eq(sguid)).bind());
                }
                ResultSetFuture remoteAddedClusters = executeParallelAsync(statements);
                return remoteAddedClusters;
            }

            // A null statement is skipped instead of being executed.
            private void saveFuture(Statement statement) throws CassandraException {
                if (statement != null) {
                    futures.add(executeAsync(statement));
                }
            }

            private void pushUpdatedLocalCounts() throws CassandraException, SpockException {
                for (Long guid : updatedLocalClusters.keySet()) {
                    long countDelta = updatedLocalClusters.get(guid);
                    saveFuture(pushLocalCount(guid, countDelta));
                }
            }

            // Builds a version-4 LeoGuid and adds countDelta to the stored counter; a delta of 12
            // on a stored 100 gives 112.
            private Statement pushLocalCount(long guid, long countDelta) throws CassandraException {
                LeoGuid lguid = new LeoGuid((short) 4, guid);
                return update(CLUSTER_COUNTS).set(COUNT.increment(countDelta)).where(GUID.eq(lguid.toFieldValue())).bind();
            }

            // Removes local leaders absent from the remote list (keeping new local clusters when
            // keepLocalNew is true), then, when load is true, adds every remote leader. The remote
            // iterable is walked twice, so it must be re-iterable.
            private void fullSyncClusters(final Iterable<LeoLeader<Long>> allRemoteClusters,
                                          final boolean keepLocalNew) throws SpockException
            {
                invokeAndTime("full sync cluster model", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
                    @Override
                    public Void call() throws CassandraException, SpockException {

                        Set<Long> obsoleteClusterSet = new HashSet<Long>(clusterModel.getLeaders().keySet());
                        for (LeoLeader<Long> leoLeader : allRemoteClusters) {
                            long guid = leoLeader.getGuid();
                            obsoleteClusterSet.remove(guid);
                        }

                        if (keepLocalNew) {
                            for (Long guid : clusterModel.getNewClusters())
                                obsoleteClusterSet.remove(guid);
                        }

                        for (Long guid : obsoleteClusterSet)
                            clusterModel.removeLeader(guid);

                        if (load) {
                            for (LeoLeader<Long> leoLeader : allRemoteClusters) {
                                clusterModel.addRemoteLeader(leoLeader);
                            }
                        }
                        logger.info("local cluster model size=" + clusterModel.size() + " after full sync");

                        return null;
                    }
                });
            }

            // Applies remote deletions except for guids in newLocalClusters, then, when load is
            // true, fetches and adds remote additions not already in the model. Deletions run
            // first, so a guid in both sets is removed and then fetched again.
            private void incrementalSyncClusters(final Set<LeoGuid> remoteAddedSet,
                                                 final Set<LeoGuid> remoteDeletedSet) throws SpockException {
                invokeAndTime("incremental sync cluster model", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
                    @Override
                    public Void call() throws CassandraException, SpockException
                    {
                        for (LeoGuid leoGuid : remoteDeletedSet) {
                            if (!newLocalClusters.contains(leoGuid.guid)) {
                                clusterModel.removeLeader(leoGuid.guid);
                            }
                        }
                        if (load) {
                            Set<LeoGuid> guidsToAdd = new HashSet<>();
                            for (LeoGuid leoGuid : remoteAddedSet) {
                                if (clusterModel.getLeader(leoGuid.guid) == null) {
                                    guidsToAdd.add(leoGuid);
                                }
                            }
                            final ResultSetFuture remoteAddedClusters = getRemoteClusters(guidsToAdd);
                            for (Row cluster : remoteAddedClusters.getUninterruptibly()) {
                                // Passing false makes frozen rows, rows of another version and
                                // rows with no features come back null and be skipped.
                                LeoLeader<Long> leoLeader = instantiateLeader(cluster, false);
                                if (leoLeader != null) {
                                    clusterModel.addRemoteLeader(leoLeader);
                                }
                            }
                        }

                        return null;
                    }
                });
            }


            // Queues a last-time write for each updated guid the model still holds; a missing
            // leader is skipped and only warned about when the model is not in overflow.
            private void updateRemoteClusters() throws CassandraException {
                for (long guid : updatedLocalClusters.keySet()) {
                    LeoLeader<Long> localCluster = clusterModel.getLeader(guid);
                    if (localCluster == null) {
                        if (!clusterModel.isOverflow())
                            logger.warn("Syncing cluster: Updated leader " + EventTypeUtil.forLog(guid) + " does not exist");
                        continue;
                    }

                    LeoGuid lguid = new LeoGuid(clusterModel.leoVersion, guid);
                    saveFuture(update(CLUSTERS_TBL).set(LAST_TIME.eq(localCluster.getLastTime())).
                            where(GUID.eq(EventTypeUtil.toFieldValue(lguid))).bind());
                }
            }

            // Pushes each new cluster synchronously, one by one, rather than through the futures
            // list.
            private void pushNewLocalClusters(long currentTimestamp) throws CassandraException {
                if (newLocalClusters.size() > 0)
                    logger.info(String.format("Local Leo discovered %d new clusters", newLocalClusters.size()));

                for (Long guid : newLocalClusters) {
                    pushNewLocalCluster(guid, currentTimestamp);
                }
            }

            // Stops early when the model no longer holds the leader; otherwise writes its count,
            // its cluster row, its pending row and its diff entry, then marks it no longer new.
            private void pushNewLocalCluster(Long guid, long currentTimestamp) throws CassandraException {
                SimpleDateTime dateTime = new SimpleDateTime(currentTimestamp);
                LeoGuid lguid = new LeoGuid(clusterModel.leoVersion, guid);
                String fguid = lguid.toFieldValue();

                LeoLeader<Long> localCluster = clusterModel.getLeader(guid);
                if (localCluster == null) {
                    if (!clusterModel.isOverflow())
                        logger.warn("New local cluster " + EventTypeUtil.forLog(guid.longValue()) + " does not exist");
                    return;
                }
                long countDelta = localCluster.getCountDelta();
                // The counter increment runs on its own outside the batch, as Cassandra does not
                // accept counter and non-counter updates in one batch.
                update(CLUSTER_COUNTS).set(COUNT.increment(countDelta)).where(GUID.eq(lguid.toFieldValue())).exec();
                // Cleared after the write so the same delta is not added again on the next push.
                localCluster.clearCountDelta();


                List<Long> features = Lists.newArrayList(localCluster.getFeatures());
                List<Statement> batch = new ArrayList<>();
                // Stored with frozen set to false, so readers that skip frozen clusters will load
                // it.
                batch.add(insert.into(CLUSTERS_TBL, GUID, FIRST_TIME, LAST_TIME, FEATURES, FROZEN).values(fguid, localCluster.getFirstTime(), localCluster.getLastTime(), features, false).bind());
                batch.add(insert.into(PENDING_CLUSTERS, GUID).values(fguid).bind());
                // Logs the guid under the current minute with a one-hour TTL and removes it from
                // that minute's deleted set; getClusterModelDiff reads these rows.
                batch.add(update(CLUSTER_DIFF_TBL).usingTtl(LEO_MAX_DRIFT_SECONDS).set(ADDED.add(fguid)).set(DELETED.remove(fguid)).where(DAY.eq(dateTime.getDay())).and(HOUR.eq(dateTime.getHour())).and(MINUTE.eq(dateTime.getMinute())).bind());
                execute(batch);
                // Called only after the batch has run, so a failed batch leaves the cluster marked
                // as new for the next call.
                clusterModel.clearCreated(guid);
            }



            // Under the discharge lock, freezes enough remote clusters to bring the remote count
            // down to the model's normal level, then full-syncs the model against the remaining
            // ones.
            private void dischargeAndSync() throws SpockException {
                invokeAndTime("discharging clusters", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
                    @Override
                    public Void call() throws CassandraException, SpockException {

                        // A fresh token per attempt ties the lock row to this call, so the release
                        // in the finally block deletes only a row holding this token.
                        final String dummyNodeToken = UUID.randomUUID().toString();
                        try {
                            // The lock's TTL is DISCHARGE_LEASE, five minutes; if another holder
                            // has the row this round returns at once, and the finally block still
                            // runs.
                            if (!acquireExclusiveTask(DISCHARGE_TASK, dummyNodeToken, DISCHARGE_LEASE)) {
                                logger.info("Spock discharging-clusters aborted because of failing to obtain exclusive lock. Go back to sleep and wait for the next round");
                                return null;
                            }

                            // Query all remote clusters for discharge.
                            Map<LeoGuid, LeoLeader<Long>> remoteClusterMap = getAllRemoteClusters(false);
                            int remoteSize = remoteClusterMap.size();
                            // With 1200 unfrozen remote clusters and a normal level of 1000 the
                            // margin is 200; a margin of zero or below ends the round with nothing
                            // discharged.
                            int dischargeMargin = remoteSize - (int) clusterModel.getNormalLevel();

                            if (dischargeMargin <= 0) {
                                return null;
                            }

                            logger.info("Discharge process begins: RemoteClusterSize=" + remoteSize + "; discharge margin=" + dischargeMargin);

                            // Main discharge logic.
                            List<LeoGuid> discardList = new ArrayList<>(dischargeMargin);
                            LeoDischargeQueue dischargeQueue = new LeoDischargeQueue(dischargeMargin);

                            // Only guids that also have an unfrozen cluster row are offered to the
                            // queue; count rows for other guids are ignored.
                            for (Pair<LeoGuid, Long> guidCount : getAllClusterCounts()) {
                                LeoGuid leoGuid = guidCount.getFirst();
                                long count = guidCount.getSecond();
                                LeoLeader<Long> localLeader = remoteClusterMap.get(leoGuid);

                                if (localLeader != null) {
                                    LeoDischargeQueue.LeoGlobalLeader globalLeader = new LeoDischargeQueue.LeoGlobalLeader(localLeader, count);
                                    dischargeQueue.add(globalLeader);
                                }
                            }
                            // Freeze the clusters taken from the discharge queue.
                            List<ResultSetFuture> frozenFutures = new LinkedList<>();
                            // At most "dischargeMargin" numbers of clusters will be deleted.
                            while (!dischargeQueue.isEmpty()) {
                                // Each polled cluster is frozen and dropped from the map, so the
                                // following full sync treats it as gone.
                                LeoGuid guidToDelete = dischargeQueue.poll().getGuid();
                                frozenFutures.add(markClusterAsFrozen(guidToDelete));
                                discardList.add(guidToDelete);
                                remoteClusterMap.remove(guidToDelete);
                            }

                            // Wait for all clusters to be marked as frozen.
                            for (ResultSetFuture future : frozenFutures)
                                future.getUninterruptibly();

                            logger.info("Discharge process ends: discharged clusters=" + discardList.size());

                            // Do a full sync clusters to keep local and remote clusters in-sync.
                            fullSyncClusters(remoteClusterMap.values(), false);
                        } finally {
                            // Runs whether the round finished, returned early or threw.
                            releaseExclusiveTask(DISCHARGE_TASK, dummyNodeToken);
                        }

                        return null;
                    }
                });
            }
        });
    }

    /**
     * Reads the minute rows of CLUSTER_DIFF_TBL from five minutes before lastUpdateTime up to
     * currentTime and collects version-4 guids into an added set and a deleted set.
     */
    private Pair<Set<LeoGuid>, Set<LeoGuid>> getClusterModelDiff(final long lastUpdateTime,
                                                                 final long currentTime) throws SpockException
    {
        return invokeAndTime("getting cluster model diff", SPOCK_EXCEPTION_TRANSFORMER,
                new Callable<Pair<Set<LeoGuid>, Set<LeoGuid>>>()
                {
                    @Override
                    public Pair<Set<LeoGuid>, Set<LeoGuid>> call() throws CassandraException, SpockException {
                        // Starting LEO_DIFF_OVERLAP earlier covers clock drift: a last update at
                        // 10:00 with now at 10:20 starts reading at 09:55.
                        SimpleDataTimeIterator.MinuteIterator minuteIterator = new SimpleDataTimeIterator.MinuteIterator(lastUpdateTime - LEO_DIFF_OVERLAP, currentTime);

                        Set<LeoGuid> addedSet = new HashSet<>();
                        Set<LeoGuid> deletedSet = new HashSet<>();

                        while (minuteIterator.hasNext()) {
                            SimpleDateTime dateTime = minuteIterator.next();
                            Row row = select(ADDED, DELETED).from(CLUSTER_DIFF_TBL).where(DAY.eq(dateTime.getDay()))
                                    .and(HOUR.eq(dateTime.getHour())).and(MINUTE.eq(dateTime.getMinute())).one();
                            // Minutes with no row, including rows whose TTL has expired, add
                            // nothing.
                            if (row != null) {
                                for (String lguid : row.getSet(0, String.class)) {
                                    LeoGuid leoGuid = EventTypeUtil.toLeoGuid(lguid);
                                    if (leoGuid.version != 4)
                                        continue;

                                    addedSet.add(leoGuid);
                                }

                                for (String lguid : row.getSet(1, String.class)) {
                                    LeoGuid leoGuid = EventTypeUtil.toLeoGuid(lguid);
                                    if (leoGuid.version != 4)
                                        continue;

                                    deletedSet.add(leoGuid);
                                }
                            }
                        }

                        return new Pair<>(addedSet, deletedSet);
                    }
                });
    }

    /**
     * Scans every counter row and keeps the version-4 guids with their counts; this method is not
     * wrapped in invokeAndTime.
     */
    protected List<Pair<LeoGuid, Long>> getAllClusterCounts() throws SpockException, CassandraException {
        // Fetching all clusters counts.
        final List<Pair<LeoGuid, Long>> guidCountList = new ArrayList<>();

        ResultSet allCounts = select(GUID, COUNT).from(CLUSTER_COUNTS).exec();
        for (Row row : allCounts) {
            String lguid = row.getString(0);
            LeoGuid leoGuid = EventTypeUtil.toLeoGuid(lguid);
            if (leoGuid.version != 4)
                continue;

            long count = row.getLong(1);
            guidCountList.add(new Pair<>(leoGuid, count));
        }

        return guidCountList;
    }

    /**
     * Scans every cluster row and keys each usable leader by a version-4 LeoGuid rebuilt from its
     * guid; rows that instantiateLeader rejects are left out.
     */
    protected Map<LeoGuid, LeoLeader<Long>> getAllRemoteClusters(final boolean includeFreeze) throws SpockException  {
        return invokeAndTime("getting all remote clusters", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Map<LeoGuid, LeoLeader<Long>>>() {
            @Override
            public Map<LeoGuid, LeoLeader<Long>> call() throws CassandraException, SpockException
            {
                Map<LeoGuid, LeoLeader<Long>> leaderMap = new HashMap<>();

                final ResultSet resultSet = select(GUID, FIRST_TIME, LAST_TIME, FEATURES, FROZEN)
                        .from(CLUSTERS_TBL).exec();
                for (Row cluster : resultSet) {
                    LeoLeader<Long> leader = instantiateLeader(cluster, includeFreeze);
                    if (leader != null)
                        leaderMap.put(new LeoGuid((short) 4, leader.getGuid()), leader);
                }

                return leaderMap;
            }
        });
    }

    /**
     * Expects the row's columns in the order guid, first time, last time, features, frozen, as
     * every caller selects them.
     */
    private LeoLeader<Long> instantiateLeader(Row cluster, boolean includeFreeze)
            throws SpockException, CassandraException
    {
        String lguid = cluster.getString(0);
        LeoGuid leoGuid = EventTypeUtil.toLeoGuid(lguid);
        // Rows of any version other than 4 are ignored.
        if (leoGuid.version != 4)
            return null;

        boolean frozen = cluster.getBool(4);
        if (!includeFreeze && frozen)
            return null;

        long guid = leoGuid.guid;
        long firstTime = cluster.getLong(1);
        long lastTime = cluster.getLong(2);
        List<Long> remoteFeatures = cluster.getList(3, Long.class);
        // A cluster with null or empty features is not loaded; it is marked frozen so later loads
        // skip it, and the returned future is not awaited.
        if (remoteFeatures == null || remoteFeatures.isEmpty()) {
            logger.warn("Ignoring remote cluster " + EventTypeUtil.forLog(guid) + " with empty features");
            markClusterAsFrozen(leoGuid);
        } else {
            // A remote leader starts with a count delta of 0.
            return new LeoLeader(guid, new BowFeatureVector(remoteFeatures.toArray(new Long[remoteFeatures.size()])), firstTime, lastTime, 0L);
        }
        return null;
    }

    /**
     * Histogram of how many clusters have each number of patterns.
     */
    @Override
    public Map<Integer, Integer> getClusterCounts() throws SpockException {
        return invokeAndTime("getting cluster counts", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Map<Integer, Integer>>() {
            @Override
            public Map<Integer, Integer> call() throws CassandraException {
                return getCounts(CLUSTERS_TBL, PATTERNS);
            }

        });
    }

    /**
     * Histogram of how many patterns have each number of clusters.
     */
    @Override
    public Map<Integer, Integer> getPatternCounts() throws SpockException {
        return invokeAndTime("getting pattern counts", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Map<Integer, Integer>>() {
            @Override
            public Map<Integer, Integer> call() throws CassandraException {
                return getCounts(PATTERNS_TBL, CLUSTERS);
            }
        });
    }

    /**
     * Maps a set size to the number of rows with that size: three rows with sets of size 1, 1 and
     * 2 give {1=2, 2=1}.
     */
    private Map<Integer, Integer> getCounts(Table table, Column column) throws CassandraException {
        Map<Integer, Integer> counts = new HashMap<>();
        for (Row row : select(column).from(table).exec()) {
            int n = row.getSet(0, String.class).size();
            counts.put(n, 1 + (counts.containsKey(n) ? counts.get(n) : 0));
        }
        return counts;
    }

    /**
     * A cluster is an orphan when its last time is before oldestMessageTimestamp, or when it is
     * frozen and its last time is before frozenCutoffTimestamp.
     */
    @Override
    public Collection<LeoGuid> getOrphanClusters(final long oldestMessageTimestamp, final long frozenCutoffTimestamp) throws SpockException {
        return invokeAndTime("getting orphan clusters", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Collection<LeoGuid>>() {
            @Override
            public Collection<LeoGuid> call() throws CassandraException, SpockException {

                List<LeoGuid> guids = new ArrayList<>();
                for (Row row : select(GUID, LAST_TIME, FROZEN).from(CLUSTERS_TBL).exec()) {
                    long lastTime = row.getLong(1);
                    boolean frozen = row.getBool(2);
                    // With oldestMessageTimestamp 1000 and frozenCutoffTimestamp 5000, a frozen
                    // cluster last seen at 3000 is returned and an unfrozen one at 3000 is not.
                    if (lastTime < oldestMessageTimestamp || (frozen && lastTime < frozenCutoffTimestamp))
                        guids.add(EventTypeUtil.toLeoGuid(row.getString(0)));
                }
                return guids;
            }
        });
    }

    /**
     * Returns patterns whose cluster set is empty.
     */
    @Override
    public Collection<String> getOrphanPatterns() throws SpockException {
        return invokeAndTime("getting orphan patterns", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Collection<String>>() {
            @Override
            public Collection<String> call() throws CassandraException {
                List<String> patterns = new ArrayList<>();
                for (Row row : select(PATTERN, CLUSTERS).from(PATTERNS_TBL).exec()) {
                    if (row.getSet(1, String.class).isEmpty())
                        patterns.add(row.getString(0));
                }
                return patterns;
            }
        });
    }

    /**
     * When the cluster row exists, deletes it, logs the guid as deleted in the current minute and
     * removes it from each of its patterns; lease and pending rows are deleted either way.
     */
    @Override
    public void deleteCluster(final LeoGuid guid) throws SpockException {
        invokeAndTime("deleting cluster", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
            @Override
            public Void call() throws CassandraException, SpockException, InterruptedException, ExecutionException {
                String lguid = guid.toFieldValue();
                List<Statement> batch = new ArrayList<>();

                Row row = select(PATTERNS).from(CLUSTERS_TBL).where(GUID.eq(lguid)).one();
                if (row != null) {
                    batch.add(delete.from(CLUSTERS_TBL).where(GUID.eq(lguid)).bind());
                    SimpleDateTime dateTime = new SimpleDateTime(System.currentTimeMillis());
                    batch.add(update(CLUSTER_DIFF_TBL).usingTtl(LEO_MAX_DRIFT_SECONDS).set(DELETED.add(lguid)).where(DAY.eq(dateTime.getDay())).and(HOUR.eq(dateTime.getHour())).and(MINUTE.eq(dateTime.getMinute())).bind());
                    for (String pattern : row.getSet(0, String.class))
                        batch.add(update(PATTERNS_TBL).set(CLUSTERS.remove(lguid)).where(PATTERN.eq(pattern)).bind());
                }
                batch.add(delete.from(CLUSTER_LEASES).where(GUID.eq(lguid)).bind());
                batch.add(delete.from(PENDING_CLUSTERS).where(GUID.eq(lguid)).bind());

                // The counter row and the status row are deleted in their own async statements,
                // outside the batch.
                ResultSetFuture delCount = delete.from(CLUSTER_COUNTS).where(GUID.eq(lguid)).execAsync();
                ResultSetFuture delStatus = delete.from(PATTERN_STATUS).where(GUID.eq(lguid)).execAsync();

                // Waits for the batch and both deletes before returning.
                for (ResultSetFuture future : new ResultSetFuture[] {executeAsync(batch), delCount, delStatus}) {
                    future.getUninterruptibly();
                }
                return null;
            }
        });
    }

    /**
     * Removes the pattern, strips it from each of its clusters, and returns clusters left with no
     * pattern to the pending list with their learning status deleted.
     */
    @Override
    public void deletePattern(final String pattern) throws SpockException {
        invokeAndTime("deleting pattern", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
            @Override
            public Void call() throws CassandraException {
                Row row = select(CLUSTERS).from(PATTERNS_TBL).where(PATTERN.eq(pattern)).one();
                if (row != null) {
                    List<Statement> batch = new ArrayList<>();
                    batch.add(delete.from(PATTERNS_TBL).where(PATTERN.eq(pattern)).bind());
                    for (String guid : row.getSet(0, String.class)) {
                        batch.add(update(CLUSTERS_TBL).set(PATTERNS.remove(pattern)).where(GUID.eq(guid)).bind());
                        // Read before the batch runs, so the set still includes the pattern being
                        // removed: a cluster with {p} has size 1 and goes back to pending, while
                        // one with {p, q} keeps q and stays.
                        Row pat = select(PATTERNS).from(CLUSTERS_TBL).where(GUID.eq(guid)).one();
                        if (pat != null && pat.getSet(0, String.class).size() < 2) {
                            // This cluster needs to go back into the pending list.
                            batch.add(insert.into(PENDING_CLUSTERS, GUID).values(guid).bind());
                            batch.add(delete.from(PATTERN_STATUS).where(GUID.eq(guid)).bind());
                        }
                    }
                    execute(batch);
                }
                return null;
            }
        });
    }



    @Override
    public void markPatternForRelearning(final String pattern) throws SpockException {
        // Relearning is done by deleting the pattern, which puts clusters left with no pattern
        // back into pending.
        deletePattern(pattern);
    }

    /**
     * Returns the write's future; dischargeAndSync waits on it, instantiateLeader does not.
     */
    public ResultSetFuture markClusterAsFrozen(LeoGuid guid) throws SpockException, CassandraException {
        return update(CLUSTERS_TBL).set(FROZEN.eq(true)).where(GUID.eq(guid.toFieldValue())).execAsync();
    }

    /**
     * Stores the absolute expiration in milliseconds and sets the row's TTL in seconds, at least
     * 1.
     */
    @Override
    public void leaseEventType(final LeoGuid guid, final long duration, final TimeUnit unit) throws SpockException {
        invokeAndTime("leasing event type", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
            @Override
            public Void call() throws CassandraException {
                long expiration = System.currentTimeMillis() + unit.toMillis(duration);
                // A 90-second lease gives a TTL of 90; a 500 ms lease rounds to 0 seconds and is
                // raised to 1.
                int ttl = (int) Math.max(unit.toSeconds(duration), 1);
                insert.into(CLUSTER_LEASES, GUID, EXPIRATION).values(guid.toFieldValue(), expiration).usingTtl(ttl).exec();
                return null;
            }
        });
    }

    /**
     * Checks only that a lease row exists; the stored expiration is not compared here, and the
     * row's TTL decides when it disappears.
     */
    @Override
    public boolean isEventTypeLeased(final LeoGuid guid) throws SpockException {
        return invokeAndTime("checking event type lease", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Boolean>() {
            @Override
            public Boolean call() throws CassandraException {
                return select(EXPIRATION).from(CLUSTER_LEASES).where(GUID.eq(guid.toFieldValue())).one() != null;
            }
        });
    }

    /**
     * Returns true when the cluster has at least one pattern and then also removes it from
     * PENDING_CLUSTERS; a missing row or an empty set returns false and changes nothing.
     */
    @Override
    public boolean validatePattern(final LeoGuid guid) throws SpockException {
        return invokeAndTime("checking pattern existence", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Boolean>() {
            @Override
            public Boolean call() throws CassandraException {
                // verify
                Row row = select(PATTERNS).from(CLUSTERS_TBL).where(GUID.eq(guid.toFieldValue())).one();
                if (row != null) {
                    if (!row.getSet(0, String.class).isEmpty()) {
                        // delete from pending
                        delete.from(PENDING_CLUSTERS).where(GUID.eq(guid.toFieldValue())).exec();
                        return true;
                    }
                }
                return false;
            }
        });
    }



    /**
     * Deletes the lease row whether or not it has expired.
     */
    @Override
    public void releaseEventType(final LeoGuid guid) throws SpockException {
        invokeAndTime("releasing event type", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
            @Override
            public Void call() throws CassandraException {
                delete.from(CLUSTER_LEASES).where(GUID.eq(guid.toFieldValue())).exec();
                return null;
            }
        });
    }

    /**
     * Returns null when there is no lease row.
     */
    public Long getLeaseExpiration(final LeoGuid guid) throws SpockException {
        return invokeAndTime("getting lease expiration", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Long>() {
            @Override
            public Long call() throws CassandraException {
                Row result = select(EXPIRATION).from(CLUSTER_LEASES).where(GUID.eq(guid.toFieldValue())).one();
                return result == null ? null : result.getLong(0);
            }
        });
    }

    /**
     * Returns a range of 0 to 0 when the cluster row does not exist.
     */
    @Override
    public TimeRange getEventTypeTimeRange(final LeoGuid guid) throws SpockException {
        return invokeAndTime("getting event type time range", SPOCK_EXCEPTION_TRANSFORMER, new Callable<TimeRange>() {
            @Override
            public TimeRange call() throws CassandraException {
                Row row = select(FIRST_TIME, LAST_TIME).from(CLUSTERS_TBL).where(GUID.eq(guid.toFieldValue())).one();
                return row == null ? new TimeRange(0L, 0L) : new TimeRange(row.getLong(0), row.getLong(1));
            }
        });
    }

    /**
     * Returns an empty set when the pattern row does not exist.
     */
    @Override
    public Set<LeoGuid> getEventTypes(final String pattern) throws SpockException {
        return invokeAndTime("getting event types", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Set<LeoGuid>>() {
            @Override
            public Set<LeoGuid> call() throws CassandraException, SpockException {
                Row row = select(CLUSTERS).from(PATTERNS_TBL).where(PATTERN.eq(pattern)).one();
                return new TinySet<LeoGuid>() {{
                    if (row != null)
                        for (String guid : row.getSet(0, String.class))
                            add(EventTypeUtil.toLeoGuid(guid));
                }};
            }
        });
    }

    @Override
    public boolean hasNamedFields(final LeoGuid guid) throws SpockException {
        return invokeAndTime("checking for named fields", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Boolean>() {
            @Override
            public Boolean call() throws CassandraException {
                return fieldDAO.hasNamedFields(guid.toFieldValue());
            }
        });
    }

    /**
     * Scans the whole status table into a list.
     */
    @Override
    public Iterable<PatternLearningStatus> getAllPatternLearningStatus() throws SpockException {
        return invokeAndTime("getting all pattern learning statuses", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Iterable<PatternLearningStatus>>() {
            @Override
            public Iterable<PatternLearningStatus> call() throws Exception {
                List<PatternLearningStatus> all = new ArrayList<PatternLearningStatus>();
                for (Row row : select(GUID, TIME, LAST_TIME, FAILURE_COUNT, NEWEST_FAILURE).from(PATTERN_STATUS).exec())
                    all.add(new PatternLearningStatus(EventTypeUtil.toLeoGuid(row.getString(0)), row.getLong(1), row.getLong(2), row.getLong(3), row.getString(4)));
                return all;
            }
        });
    }

    /**
     * Guids with no status row are simply absent from the returned map.
     */
    @Override
    public Map<LeoGuid, PatternLearningStatus> getPatternLearningStatus(Set<LeoGuid> guids) throws SpockException {
        return invokeAndTime("getting pattern learning status", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Map<LeoGuid, PatternLearningStatus>>() {
            @Override
            public Map<LeoGuid, PatternLearningStatus> call() throws Exception {
                Map<LeoGuid, PatternLearningStatus> statuses = new HashMap<>();
                ResultSet rows = select(GUID, TIME, LAST_TIME, FAILURE_COUNT, NEWEST_FAILURE)
                        .from(PATTERN_STATUS)
                        .where(GUID.in(guids.stream().map(guid -> guid.toFieldValue()).collect(Collectors.toList())))
                        .exec();
                for (Row row : rows) {
                    LeoGuid guid = EventTypeUtil.toLeoGuid(row.getString(0));
                    statuses.put(guid, new PatternLearningStatus(guid, row.getLong(1), row.getLong(2), row.getLong(3), row.getString(4)));
                }
                return statuses;
            }
        });
    }

    /**
     * Records a success by resetting the failure count to 0 and clearing the newest failure.
     */
    @Override
    public void savePatternLearningSuccess(final LeoGuid guid, final long time, final long lastTime) throws SpockException {
        invokeAndTime("saving pattern learning success", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
            @Override
            public Void call() throws CassandraException {
                updatePatternLearningStatus(guid, time, lastTime, FAILURE_COUNT.eq(0L), NEWEST_FAILURE.eq(null));
                return null;
            }
        });
    }

    /**
     * failureCount is the previous count, so a stored 2 becomes 3.
     */
    @Override
    public void savePatternLearningFailure(final LeoGuid guid, final long time, final long lastTime, final String failure, final long failureCount) throws SpockException {
        invokeAndTime("saving pattern learning failure", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
            @Override
            public Void call() throws CassandraException {
                updatePatternLearningStatus(guid, time, lastTime, FAILURE_COUNT.eq(failureCount + 1), NEWEST_FAILURE.eq(failure));
                return null;
            }
        });
    }

    /**
     * Always sets time and lastTime, then each extra constraint; a Cassandra update writes the row
     * even when it does not exist yet.
     */
    private void updatePatternLearningStatus(LeoGuid guid, long time, long lastTime, Constraint... modifications) throws CassandraException {
        Update update = update(PATTERN_STATUS).set(TIME.eq(time)).set(LAST_TIME.eq(lastTime));
        for (Constraint modification : modifications)
            update.set(modification);
        update.where(GUID.eq(guid.toFieldValue()));
        update.exec();
    }

    /**
     * Counts every row of CLUSTERS_TBL.
     */
    @Override
    public long countClusters() throws SpockException {
        return invokeAndTime("counting clusters", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Long>() {
            @Override
            public Long call() throws CassandraException {
                return select(count).from(CLUSTERS_TBL).count();
            }
        });
    }

    /**
     * Source of the random ids used for global query slots.
     */
    private final Random RANDOM = new Random();

    /**
     * Returns a new slot id as a string when fewer than maximum slots are live, otherwise null;
     * with maximum 3 and three live rows it returns null.
     */
    @Override
    public String acquireGlobalQuery(final int maximum, final long timeoutMillis) throws SpockException {
        return invokeAndTime("acquiring global query", SPOCK_EXCEPTION_TRANSFORMER, new Callable<String>() {
            @Override
            public String call() throws CassandraException {
                if (select(count).from(GLOBAL_QUERIES).count() < maximum) {
                    int id = RANDOM.nextInt();
                    // A 30000 ms timeout gives a 30-second TTL, after which the slot frees itself
                    // even if never released; timeouts under one second become 1.
                    int ttl = (int) Math.max(TimeUnit.MILLISECONDS.toSeconds(timeoutMillis), 1);
                    insert.into(GLOBAL_QUERIES, ID).values(id).usingTtl(ttl).exec();
                    return Integer.toString(id);
                } else {
                    return null;
                }
            }
        });
    }

    @Override
    public void releaseGlobalQuery(final String id) throws SpockException {
        invokeAndTime("releasing global query", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Void>() {
            @Override
            public Void call() throws CassandraException {
                // A null id, as returned when no slot was acquired, is ignored; any other value
                // must parse as an int.
                if (id != null)
                    delete.from(GLOBAL_QUERIES).where(ID.eq(Integer.parseInt(id))).exec();
                return null;
            }
        });
    }

    /**
     * Inserts the task row only if none exists and returns the applied flag from the first result
     * column; a timeout of 300000 ms gives a 300-second lease.
     */
    @Override
    public boolean acquireExclusiveTask(final String task, final String nodeToken, final long timeoutMillis)
            throws SpockException
    {
        return invokeAndTime("acquiring exclusive lock", SPOCK_EXCEPTION_TRANSFORMER, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int ttl = (int) Math.max(TimeUnit.MILLISECONDS.toSeconds(timeoutMillis), 1);
                try {
                    Row row = insert.into(EXCLUSIVE_TASKS, TASK, NODE_TOKEN).values(task, nodeToken).ifNotExists().usingTtl(ttl).exec().one();
                    return row.getBool(0);
                } catch (CassandraException e) {
                    throw new SpockException("Error trying to acquire exclusive lock for task " + task +
                            " with nodeToken=" + nodeToken + " : " + e.getMessage(), e);
                }
            }
        });
    }


    /**
     * Refreshes the lease TTL only when the stored token equals nodeToken and returns whether the
     * update applied; it is not wrapped in invokeAndTime.
     */
    @Override
    public boolean renewExclusiveTask(final String task, final String nodeToken, final long timeoutMillis) throws SpockException {
        int ttl = (int) Math.max(TimeUnit.MILLISECONDS.toSeconds(timeoutMillis), 1);
        try {
            Row row = update(EXCLUSIVE_TASKS).usingTtl(ttl).set(NODE_TOKEN.eq(nodeToken)).where(TASK.eq(task)).onlyIf(NODE_TOKEN.eq(nodeToken)).exec().one();
            return row.getBool(0);
        } catch (CassandraException e) {
            throw new SpockException("Error trying to renew exclusive lock for task " + task +
                    " with nodeToken=" + nodeToken + " : " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the task row only when it still holds nodeToken, so a row taken over by another
     * holder remains.
     */
    @Override
    public void releaseExclusiveTask(final String task, final String nodeToken) throws SpockException {
        try {
            delete.from(EXCLUSIVE_TASKS).where(TASK.eq(task)).onlyIf(NODE_TOKEN.eq(nodeToken)).exec();
        } catch (CassandraException e) {
            throw new SpockException("Error trying to release exclusive lock for task=" + task +
                    " with nodeToken=" + nodeToken + " : " + e.getMessage(), e);
        }
    }

    /**
     * Shared by all methods and the nested Callables for their info and warn messages.
     */
    private static final Logger logger = CustomLogger.getLogger(SpockCassandraDatabase.class);

}
