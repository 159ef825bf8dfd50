/*
 * Wraps the Cassandra driver session from CassandraUtil with a per-client keyspace, consistency
 * levels and execution profiles, and runs single statements, batches and lists of parallel
 * queries. Builder fixes the per-instance settings, and the keyspace falls back to a configured
 * default. That default is loaded lazily, together with the static thread pool and the parallel
 * query count. Synchronous and asynchronous calls both stamp a consistency level and profile onto
 * a statement only when it carries none, then hand it to the session. Batch and parallel calls run
 * a producer task and a consumer task on the shared pool, linked by a small bounded queue, and
 * report through a CompositeCompletableFuture. Every execution marks static meters and histograms
 * that all instances share.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;
import com.datastax.oss.driver.api.core.ProtocolVersion;
import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchType;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.time.TimestampGenerator;
import com.datastax.oss.driver.api.querybuilder.SchemaBuilder;
import com.datastax.oss.driver.api.querybuilder.schema.CreateKeyspace;
import com.google.common.collect.Lists;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.commons.collections.Triplet;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.InvocationTimer;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class CassandraClient extends InvocationTimer {
   protected static final Logger logger = CustomLogger.getLogger(CassandraClient.class);

   /**
    * Builds a per-second meter registered under this class in the metrics singleton; it is called
    * only from static initializers, so every client instance marks the same meters.
    */
   private static final Meter makeRateMeter(String name) {
      return LogInsightMetrics.getInstance().createMeter(CassandraClient.class, name, "rate", TimeUnit.SECONDS);
   }

   private static final Histogram makeHistogram(String name) {
      return LogInsightMetrics.getInstance().createHistogram(CassandraClient.class, name);
   }

   private static final Meter executionRate = makeRateMeter("cassandra-execute");
   private static final Meter executionErrorRate = makeRateMeter("cassandra-execution-error");
   private static final Meter batchExecutionRate = makeRateMeter("cassandra-batch-execution");
   private static final Meter parallelExecutionRate = makeRateMeter("cassandra-parallel-execution");
   
   /**
    * Protected rather than private, so subclasses can mark these submission error meters as well.
    */
   protected static final Meter batchSubmissionErrorRate = makeRateMeter("cassandra-batch-submission-error");
   protected static final Meter parallelQuerySubmissionErrorRate = makeRateMeter("cassandra-parallel-query-submission-error");
   private static final Histogram parallelQueryThreadCount = makeHistogram("cassandra-parallel-query-threads");
   private static final Histogram parallelQueryQueueSize = makeHistogram("cassandra-parallel-query-queue");
   private static final Histogram retryCounts = makeHistogram("cassandra-retries");
   private static final Histogram batchCounts = makeHistogram("cassandra-batches");
   private static final Histogram parallelQueryCounts = makeHistogram("cassandra-parallel-queries");


   /**
    * Null sentinel: a builder that still holds this value makes the constructor use the configured
    * default keyspace instead.
    */
   private static final String DEFAULT_KEYSPACE = null;
   private static final CassandraDriverProfiles DEFAULT_PROFILE = CassandraDriverProfiles.DEFAULT;
   /**
    * Shared by every client; volatile so usesServerTimestamp and getTimestamp see a generator
    * installed by setTimestampGenerator without locking. Null means no client-side timestamps.
    */
   private static volatile TimestampGenerator timestampGenerator = null;
   /**
    * Built lazily by configureDefaults and shared by all batch and parallel executions of every
    * client.
    */
   private static ThreadPoolExecutor parallelQueryExecutor = null;
   private static String configuredDefaultKeyspace = null;
   /**
    * Zero means not yet loaded; getDefaultParallelQueryCount reloads the config for as long as
    * this stays zero.
    */
   private static int defaultParallelQueryCount = 0;
   /**
    * createKeyspace polls once per KEYSPACE_WAIT_INTERVAL_MS until this budget is spent.
    */
   private static int MAX_WAIT_KEYSPACE_AVAILABLE_MS = 300000;
   private static int KEYSPACE_WAIT_INTERVAL_MS = 1000;

   private final String keyspace;

   // NB: The Cassandra client allows customizing consistency level at four levels:
   // 1) Default consistency level (specified by defaultConsistencyLevel, default is QUORUM).
   // 2) Read consistency level (specified by readConsistencyLevel, default is QUORUM).
   // 3) Write consistency level (specified by writeConsistencyLevel, default is QUORUM).
   // 4) Explicitly on all calls to the basic CassandraClient.execute* framework.
   private final ConsistencyLevel defaultConsistencyLevel;
   private final ConsistencyLevel readConsistencyLevel;
   private final ConsistencyLevel writeConsistencyLevel;

   private final CassandraDriverProfiles defaultProfile;
   private final CassandraDriverProfiles readProfile;
   private final CassandraDriverProfiles writeProfile;
   private CassandraUtil cassandraUtil = null;

   /**
    * Size of each chunk when statements are not grouped by routing key; 250 statements become
    * chunks of 100, 100 and 50.
    */
   private static final int BATCH_SIZE_LIMIT = 100;
   /**
    * The batch pending queue gets capacity 2 - 1 = 1, so the producer blocks on put as soon as one
    * submitted batch is already waiting for the consumer.
    */
   private static final int MAX_CONCURRENT_ASYNC_BATCH_EXECUTIONS = 2;

   /**
    * Unset fields keep QUORUM for all three levels and the DEFAULT profile. A null keyspace
    * resolves to the configured default, and a null CassandraUtil resolves to the shared instance.
    */
   public static class Builder {
      private String keyspace = DEFAULT_KEYSPACE;
      private ConsistencyLevel defaultConsistencyLevel = DefaultConsistencyLevel.QUORUM;
      private ConsistencyLevel readConsistencyLevel = DefaultConsistencyLevel.QUORUM;
      private ConsistencyLevel writeConsistencyLevel = DefaultConsistencyLevel.QUORUM;
      private CassandraDriverProfiles readProfile = DEFAULT_PROFILE;
      private CassandraDriverProfiles writeProfile = DEFAULT_PROFILE;
      private CassandraUtil cassandraUtil = null;

      public Builder setKeyspace(String keyspace) {
         this.keyspace = keyspace;
         return this;
      }

      public Builder setDefaultConsLevel(ConsistencyLevel level) {
         this.defaultConsistencyLevel = level;
         return this;
      }

      public Builder setReadConsLevel(ConsistencyLevel level) {
         this.readConsistencyLevel = level;
         return this;
      }

      public Builder setWriteConsLevel(ConsistencyLevel level) {
         this.writeConsistencyLevel = level;
         return this;
      }

      public Builder setReadProfile(CassandraDriverProfiles policy) {
         this.readProfile = policy;
         return this;
      }

      public Builder setWriteProfile(CassandraDriverProfiles policy) {
         this.writeProfile = policy;
         return this;
      }

      public Builder setCassandraUtil(CassandraUtil cassandraUtil) {
         this.cassandraUtil = cassandraUtil;
         return this;
      }

      public CassandraClient build() {
         return new CassandraClient(this);
      }
   }

   public static Builder builder() {
      return new Builder();
   }

   /**
    * Same as builder().build(), so every setting takes its builder default.
    */
   public CassandraClient() {
      this(builder());
   }

   protected CassandraClient(Builder builder) {
      // Only an explicit non-null keyspace bypasses the configured default; resolving the default
      // can trigger configureDefaults on first use.
      this.keyspace = (builder.keyspace == DEFAULT_KEYSPACE ? getDefaultKeyspace() : builder.keyspace);
      this.defaultConsistencyLevel = builder.defaultConsistencyLevel;
      this.readConsistencyLevel = builder.readConsistencyLevel;
      this.writeConsistencyLevel = builder.writeConsistencyLevel;

      // Fixed regardless of the builder, which exposes only read and write profiles.
      this.defaultProfile = DEFAULT_PROFILE;
      this.readProfile = builder.readProfile;
      this.writeProfile = builder.writeProfile;
      this.cassandraUtil = builder.cassandraUtil;
   }

   /**
    * Loads the Cassandra config section, creates the shared executor on the first call and sets
    * the default keyspace and the parallel query count. A failed config read is logged and
    * replaced by a default CassandraConfig rather than thrown. Synchronized on the class, so
    * overlapping calls run one at a time.
    */
   private static synchronized void configureDefaults() {
      CassandraConfig config;
      try {
         config = ConfigReader.getConfigSection(CassandraConfig.class);
      } catch (Exception e) {
         logger.error("Unable to read Cassandra config. Using defaults.", e);
         config = new CassandraConfig();
      }
      // A SynchronousQueue with an unbounded maximum means a task never waits in a queue: it
      // either goes to an idle thread or starts a new one. Threads above the configured minimum
      // exit after one idle minute. This lets the producer and consumer tasks of overlapping batch
      // calls all start at once.
      if (parallelQueryExecutor == null) {
         parallelQueryExecutor =
                 new ThreadPoolExecutor(config.getMinParallelExecThreads(), Integer.MAX_VALUE,
                         1, TimeUnit.MINUTES, new SynchronousQueue<>(),
                         new NamedThreadFactory("CassandraClientParallelExecutor"));
      }
      configuredDefaultKeyspace = config.getDefaultKeyspace().getKeyspace();
      defaultParallelQueryCount = config.getParallelQueryCount();
   }

   public String getKeyspace() {
      return this.keyspace;
   }

   /**
    * Returns the cached value when loaded; otherwise it loads the config first and returns
    * whatever that section supplied.
    */
   private String getDefaultKeyspace() {
      if (configuredDefaultKeyspace != null) {
         return configuredDefaultKeyspace;
      }
      configureDefaults();
      return configuredDefaultKeyspace;
   }

   /**
    * Checks the configured default keyspace, not this client's keyspace, which differs when the
    * builder set one.
    */
   public boolean defaultKeyspaceExists() throws CassandraException {
      return getCassandraUtil().keyspaceExists(getDefaultKeyspace());
   }

   /**
    * Each access records the pool's active thread count and queue size into histograms before
    * returning it. The first access instead builds the pool through configureDefaults and records
    * no sample.
    */
   private synchronized static ThreadPoolExecutor getParallelQueryExecutor() {
      if (parallelQueryExecutor != null) {
         parallelQueryThreadCount.update(parallelQueryExecutor.getActiveCount());
         parallelQueryQueueSize.update(parallelQueryExecutor.getQueue().size());
         return parallelQueryExecutor;
      }
      configureDefaults();
      return parallelQueryExecutor;
   }

   private static int getDefaultParallelQueryCount() {
      if (defaultParallelQueryCount > 0) {
         return defaultParallelQueryCount;
      }
      configureDefaults();
      return defaultParallelQueryCount;
   }

   /**
    * True while no generator is installed; in that state getTimestamp returns 0.
    */
   public boolean usesServerTimestamp() {
      return timestampGenerator == null;
   }

   /**
    * Draws the next value from the shared generator, or returns 0 when none is installed, matching
    * usesServerTimestamp.
    */
   public long getTimestamp() {
      if (timestampGenerator != null) {
         return timestampGenerator.next();
      } else {
         return 0L;
      }
   }

   protected synchronized static TimestampGenerator getTimestampGenerator() {
      return timestampGenerator;
   }

   /**
    * Replaces the generator for every client in the process, not just this one, and logs the
    * warning on each call.
    */
   protected synchronized static void setTimestampGenerator(TimestampGenerator generator) {
      logger.warn("Cassandra Cassandra now using new Timestamp Generator. This can cause unpredictable behavior.");
      timestampGenerator = generator;
   }

   public ProtocolVersion getProtocolVersion() {
      return getCassandraUtil().getProtocolVersion();
   }

   public ConsistencyLevel getWriteConsistencyLevel() {
      return writeConsistencyLevel;
   }

   public ConsistencyLevel getReadConsistencyLevel() {
      return readConsistencyLevel;
   }

   public CassandraDriverProfiles getReadProfile() {
      return readProfile;
   }

   public CassandraDriverProfiles getWriteProfile() {
      return writeProfile;
   }

   /**
    * Falls back to the shared CassandraUtil instance on every call when none was injected; that
    * fallback is never stored in the field.
    */
   public CassandraUtil getCassandraUtil() {
      if (cassandraUtil == null) {
         return CassandraUtil.instance();
      }
      return cassandraUtil;
   }

   public void setSchemaMetadataEnabled(boolean enable) throws CassandraException {
      getCassandraUtil().getSession(keyspace).setSchemaMetadataEnabled(enable);
   }

   protected CqlSession getSession() throws CassandraException {
      return getCassandraUtil().getSession(keyspace);
   }

   /**
    * Creates the keyspace with SimpleStrategy and the given replication factor on a fresh session,
    * then blocks until a session bound to it can be obtained. The parameter shadows this client's
    * own keyspace field.
    */
   public void createKeyspace(String keyspace, int replicateFactor) throws CassandraException {
      logger.info(String.format("Creating keyspace %s", keyspace));

      // Try-with-resources closes this temporary session after the statement runs; it is separate
      // from the one getSession(keyspace) returns.
      try (CqlSession session = getCassandraUtil().createSession()) {
         logger.info(String.format("Creating keyspace %s after getting session", keyspace));
         // IF NOT EXISTS turns a repeat call on an existing keyspace into a no-op instead of an
         // error.
         CreateKeyspace createKeyspace =
              SchemaBuilder
              .createKeyspace(keyspace)
              .ifNotExists()
              .withSimpleStrategy(replicateFactor);
         session.execute(createKeyspace.build());
      }
      logger.info(String.format("After creating keyspace %s ", keyspace));
      boolean available = false;
      int wait = MAX_WAIT_KEYSPACE_AVAILABLE_MS;
      // Each failed getSession costs one 1000 ms sleep, which is taken off the 300000 ms budget.
      // The budget reaches 0 after 300 failures, which still passes, and turns negative on the
      // 301st failure, which throws.
      do {
         try {
            getCassandraUtil().getSession(keyspace);
            available = true;
         } catch (Exception ex) {
            try {
               logger.info(String.format("Waiting for keyspace %s to be available", keyspace));
               Thread.sleep(KEYSPACE_WAIT_INTERVAL_MS);
               wait -= KEYSPACE_WAIT_INTERVAL_MS;
               if (wait < 0) {
                  throw new CassandraException(String.format("Timeout waiting for keyspace %s to be available", keyspace));
               }
            } catch (InterruptedException e) {
               // An interrupt during the sleep becomes a CassandraException and ends the wait.
               throw new CassandraException(String.format("Interrupted while waiting for keyspace %s to be available", keyspace));
            }
         }
      } while (!available);
      logger.info(String.format("Keyspace %s is ready", keyspace));

   }

   /**
    * Binds positional parameters to the prepared statement that CassandraUtil returns for this
    * keyspace and query text.
    */
   public BoundStatement bindStatement(String query, Object...parameters) throws CassandraException {
      return getCassandraUtil().getPreparedStatement(keyspace, query).bind(parameters);
   }

   /**
    * The plain execute overloads use the default consistency level and the DEFAULT profile.
    */
   public ResultSet execute(String query) throws CassandraException {
      return execute(defaultConsistencyLevel, SimpleStatement.newInstance(query));
   }

   public ResultSet execute(Statement statement) throws CassandraException {
      return execute(defaultConsistencyLevel, statement);
   }

   public ResultSet execute(String query, Object...parameters) throws CassandraException {
      return execute(defaultConsistencyLevel, bindStatement(query, parameters));
   }

   private ResultSet execute(ConsistencyLevel consistencyLevel, Statement statement) throws CassandraException {
      return execute(consistencyLevel, defaultProfile, statement);
   }

   public ResultSet executeRead(String query) throws CassandraException {
      return executeRead(SimpleStatement.newInstance(query));
   }

   public ResultSet executeRead(String query, Object...parameters) throws CassandraException {
      return executeRead(bindStatement(query, parameters));
   }

   /**
    * Reads use readConsistencyLevel and readProfile unless the statement already carries its own.
    */
   public ResultSet executeRead(Statement statement) throws CassandraException {
      return execute (readConsistencyLevel, readProfile, statement);
   }

   public ResultSet executeWrite(String query) throws CassandraException {
      return executeWrite(SimpleStatement.newInstance(query));
   }

   public ResultSet executeWrite(String query, Object...parameters) throws CassandraException {
      return executeWrite(bindStatement(query, parameters));
   }

   /**
    * Writes use writeConsistencyLevel and writeProfile unless the statement already carries its
    * own.
    */
   public ResultSet executeWrite(Statement statement) throws CassandraException {
      return execute(writeConsistencyLevel, writeProfile, statement);
   }

   /**
    * Central synchronous path: a consistency level or profile already on the statement wins, and
    * otherwise the supplied one is applied. The DEFAULT profile is never written, so such
    * statements run under the driver's default profile. The meter is marked before execution, so
    * calls that fail are counted too.
    */
   private ResultSet execute(ConsistencyLevel consistencyLevel, CassandraDriverProfiles profile, Statement statement) throws CassandraException {
      // Updating statement consistency level is only viable if it is not set already.
      // Statements are immutable; the setters return an updated copy.
      if (statement.getConsistencyLevel() == null) {
         statement = statement.setConsistencyLevel(consistencyLevel);
      }
      if (statement.getExecutionProfileName() == null) {
         if (profile != CassandraDriverProfiles.DEFAULT) {
            statement = statement.setExecutionProfileName(profile.name);
         }
      }
      executionRate.mark();

      // Driver exceptions propagate as they are; no catch here wraps them or marks the error
      // meter.
      ResultSet rs = getSession().execute(statement);

      return rs;
   }

   /**
    * Lists of bound statements default to LOGGED batches, which are split by size only.
    */
   public AsyncResultSet execute(List<BoundStatement> statements) throws CassandraException {
      return execute(BatchType.LOGGED, statements);
   }

   /**
    * Blocks the caller until every chunk has finished, using the write consistency level and the
    * write profile.
    */
   public AsyncResultSet execute(BatchType type, List<BoundStatement> statements) throws CassandraException {
      return getSafe(executeAsync(writeConsistencyLevel, type, statements));
   }

   public CompletionStage<AsyncResultSet> executeAsync(List<BoundStatement> statements) {
      return executeAsync(BatchType.LOGGED, statements);
   }

   public CompletionStage<AsyncResultSet> executeAsync(BatchType type, List<BoundStatement> statements) {
      return executeAsync(writeConsistencyLevel, type, statements);
   }
   /**
    * Waits on the future. Any failure, including interruption or an ExecutionException from a
    * failed chunk, marks the error meter and is rethrown wrapped in a CassandraException.
    */
   private AsyncResultSet getSafe(CompletionStage<AsyncResultSet> future) throws CassandraException {
      try {
         return future.toCompletableFuture().get();
      } catch (Exception e) {
         executionErrorRate.mark();
         throw new CassandraException(e);
      }
   }

   /**
    * Single-statement async path with the default level and profile. The batch producer also sends
    * each built BatchStatement through here, and the level and profile already on it take
    * precedence.
    */
   public CompletableFuture<AsyncResultSet> executeAsync(Statement statement) throws CassandraException {
      return executeAsync(defaultConsistencyLevel, defaultProfile, statement).toCompletableFuture();
   }

   /**
    * Same precedence rules as the synchronous execute, but returns the driver's pending result
    * instead of waiting for it.
    */
   private CompletionStage<AsyncResultSet> executeAsync(
           ConsistencyLevel consistencyLevel,
           CassandraDriverProfiles profile,
           Statement statement) throws CassandraException {
      // Updating statement consistency level is only viable if it is not set already.
      // Statements are immutable; the setters return an updated copy.
      if (statement.getConsistencyLevel() == null) {
         statement = statement.setConsistencyLevel(consistencyLevel);
      }
      if (statement.getExecutionProfileName() == null) {
         if (profile != CassandraDriverProfiles.DEFAULT) {
            statement = statement.setExecutionProfileName(profile.name);
         }
      }
      executionRate.mark();
      return getSession().executeAsync(statement);
   }
   /**
    * Batches always use writeProfile, whichever public batch overload was called.
    */
   private CompletionStage<AsyncResultSet> executeAsync(ConsistencyLevel consistencyLevel, BatchType type, List<BoundStatement> statements) {
      return executeAsync(consistencyLevel, writeProfile, type, statements);
   }

   /**
    * Splits statements into the lists that are each sent as one batch. For non-LOGGED types,
    * statements are grouped by routing key so each batch targets one partition, and grouping is
    * abandoned if any statement has no routing key. LOGGED batches and that fallback use
    * consecutive chunks of BATCH_SIZE_LIMIT. Empty input yields no batches.
    */
   private Collection<List<BoundStatement>> doStatementsPartitioning(BatchType type, List<BoundStatement> statements) {
      // If we can partition based on partition key
      Map<ByteBuffer, List<BoundStatement>> partitionedStatements = new HashMap<>();
      boolean partitioned = false;
      if (type != BatchType.LOGGED) {
         partitioned = true;
         for (BoundStatement statement : statements) {
            // ByteBuffer equality compares the remaining bytes, so statements with equal key bytes
            // share one list even when they are different buffer objects.
            ByteBuffer routingKey = statement.getRoutingKey();
            if (routingKey == null) {
               partitioned = false;
               // Groups already built are discarded; the fallback chunks the full original list.
               break;
            }
            List<BoundStatement> batch = partitionedStatements.get(routingKey);
            if (batch == null) {
               batch = new ArrayList<>();
               partitionedStatements.put(routingKey, batch);
            }
            batch.add(statement);
         }
      }
      if (partitioned) {
         // Groups have no size cap, so 500 statements with one routing key form a single
         // 500-statement batch; batch order follows HashMap iteration.
         return partitionedStatements.values();
      } else {
         // Guava returns consecutive sublist views of the input, and the last one may be shorter.
         return Lists.partition(statements, BATCH_SIZE_LIMIT);
      }
   }

   /**
    * Returns at once after starting two tasks on the shared pool: a producer that builds and
    * submits batches, and a consumer that awaits them in order. The bounded pending queue links
    * them and limits how far submission runs ahead of completion. Failures on either side are set
    * on the returned future, and the consumer always calls done when it leaves its loop.
    */
   private CompletionStage<AsyncResultSet> executeAsync(
           ConsistencyLevel consistencyLevel, CassandraDriverProfiles profile,
           BatchType type, List<BoundStatement> statements) {
      batchExecutionRate.mark();
      // Random id that only ties together the log lines of this call.
      long uuid = new java.util.Random().nextLong();

      BlockingQueue<Triplet<Statement, CompletableFuture<AsyncResultSet>, Throwable>> pending =
              new LinkedBlockingQueue<>(MAX_CONCURRENT_ASYNC_BATCH_EXECUTIONS - 1);

      // Break into smaller batches.
      Collection<List<BoundStatement>> batches = doStatementsPartitioning(type, statements);
      // The consumer takes exactly this many entries, unless a failure sentinel ends it early.
      int numBatches = batches.size();
      batchCounts.update(numBatches);

      CompositeCompletableFuture future = new CompositeCompletableFuture();
      logger.debug("Starting asynchronous execution (" + numBatches + " batches; " + uuid + ")");

      // Submit batches asynchronously. Once the queue is full this thread will block until previous
      // futures complete. This allows the receiving thread to do its work in parallel, freeing the
      // calling thread.
      getParallelQueryExecutor().execute(() -> {
         // Each batch is submitted through executeAsync before put, so a put blocked on a full
         // queue holds back only the next batch, not this one.
         for (List<BoundStatement> batch : batches) {
            BatchStatement statement = null;
            try {
               statement =
                       BatchStatement.builder(type)
                               .addStatements(batch)
                               .setConsistencyLevel(consistencyLevel)
                               .build();
               // Unlike single statements, the profile name is set even for DEFAULT, so the nested
               // executeAsync keeps it.
               statement = statement.setExecutionProfileName(profile.name);
               pending.put(new Triplet<>(statement, executeAsync(statement), null));
            } catch (Throwable e) {
               batchSubmissionErrorRate.mark();
               logger.warn("Exception while submitting asynchronous execution (" + uuid + "): "
                       + "Statements:("  + (new StatementSnippet(statement)).toCqlSnippet(256) + ") " + e, e);
               future.setException(new CompositeCompletableFuture.CompositeCompletableFutureException(
                       future, ExceptionUtils.asException(e)));
               // A sentinel holding only the throwable tells the consumer to stop early. The
               // remaining batches are never submitted, so the consumer would otherwise block in
               // take.
               try {
                  pending.put(new Triplet<>(null, null, e));
               } catch (InterruptedException e1) {
                  logger.error("Failed to add empty pair to pending queue", e1);
                  // If the sentinel cannot be queued, submission goes on with the next batch, so
                  // the consumer still gets entries to take.
                  continue;
               }
               // Once the sentinel is queued, all remaining batches are skipped.
               break;
            }
         }
      });


      // Pull all completed futures from the queue and use them to complete the returned future.
      // We do this on another thread to unblock the calling thread.
      getParallelQueryExecutor().execute(() -> {
         // Takes entries in submission order and waits on each, so results reach the composite
         // future in batch order.
         for (int finished = 0; finished < numBatches; finished++) {
            Statement statement = null;
            try {
               Triplet<Statement, CompletableFuture<AsyncResultSet>, Throwable> f =
                       pending.take();
               // The sentinel is checked before its fields are used, because its first and second
               // fields are null.
               if (f.third != null) {
                  logger.warn("Exception received for async execution, exiting.", f.third);
                  break;
               }
               statement = f.first;
               AsyncResultSet result = f.second.get();
               future.add(result);
            } catch (Throwable e) {
               executionErrorRate.mark();
               logger.warn("Exception during asynchronous execution (" + uuid + "): Statements:("
                       + (new StatementSnippet(statement)).toCqlSnippet(256) + ") " + e, e);
               future.setException(new CompositeCompletableFuture.CompositeCompletableFutureException(
                       future, ExceptionUtils.asException(e)));
            }
         }
         // Reached after the last batch or after a sentinel, so done is called on every path out
         // of the loop.
         future.done();
         logger.debug("Finished asynchronous execution (" + uuid + ")");
      });

      return future;
   }
   /**
    * Sends each statement on its own through executeAsync with the default level and profile,
    * using the same producer, pending queue and consumer scheme as batches. At most
    * parallelQueryCount - 1 queries wait in the queue, and LinkedBlockingQueue rejects a capacity
    * below 1, so the count must be at least 2.
    */
   public CompletableFuture<AsyncResultSet> executeParallelAsync(
           List<Statement> statements) {

      int parallelQueryCount = getDefaultParallelQueryCount();
      parallelExecutionRate.mark();
      long uuid = new java.util.Random().nextLong();

      BlockingQueue<Triplet<Statement, CompletableFuture<AsyncResultSet>, Throwable>> pending =
              new LinkedBlockingQueue<>(parallelQueryCount - 1);

      int numQueries = statements.size();
      parallelQueryCounts.update(numQueries);

      CompositeCompletableFuture future = new CompositeCompletableFuture();
      logger.debug("Starting asynchronous execution (" + numQueries + " batches; " + uuid + ")");

      // Submit queries asynchronously. Once the queue is full this thread will block until previous
      // futures complete. This allows the receiving thread to do its work in parallel, freeing the
      // calling thread.
      getParallelQueryExecutor().execute(() -> {
         for (Statement statement : statements) {
            try {
               // The query starts before put, so a full queue delays only the submission of the
               // next query.
               pending.put(new Triplet<>(statement, executeAsync(statement), null));
            } catch (Throwable e) {
               logger.warn("Exception while submitting asynchronous execution (" + uuid + "): "
                       + "Statement:("  + (new StatementSnippet(statement)).toCqlSnippet(256) + ") " + e, e);
               parallelQuerySubmissionErrorRate.mark();
               future.setException(new CompositeCompletableFuture.CompositeCompletableFutureException(
                       future, ExceptionUtils.asException(e)));
               // Same early-stop sentinel as the batch producer, with the same fallback when
               // queuing it is interrupted.
               try {
                  pending.put(new Triplet<>(null, null, e));
               } catch (InterruptedException e1) {
                  logger.error("Failed to add empty pair to pending queue", e1);
                  continue;
               }
               break;
            }
         }
      });

      // Pull all completed futures from the queue and use them to complete the returned future.
      // We do this on another thread to unblock the calling thread.
      getParallelQueryExecutor().execute(() -> {
         // Same in-order wait as the batch consumer: a failed query is recorded and the loop goes
         // on to the next entry.
         for (int finished = 0; finished < numQueries; finished++) {
            Statement statement = null;
            try {
               Triplet<Statement, CompletableFuture<AsyncResultSet>, Throwable> f =
                       pending.take();
               // Unlike the batch consumer, statement is read before the sentinel check, so it is
               // null when a sentinel arrives.
               statement = f.first;
               if (f.third != null) {
                  logger.warn("Exception received for parallel async execution, exiting.", f.third);
                  break;
               }
               AsyncResultSet result = f.second.get();
               future.add(result);
            } catch (Throwable e) {
               executionErrorRate.mark();
               logger.warn("Exception during asynchronous execution (" + uuid + "): Statement:("
                       + (new StatementSnippet(statement)).toCqlSnippet(256) + ") " + e, e);
               future.setException(new CompositeCompletableFuture.CompositeCompletableFutureException(
                       future, ExceptionUtils.asException(e)));
            }
         }
         future.done();
         logger.debug("Finished asynchronous execution (" + uuid + ")");
      });

      return future;
   }
   
   public final CassandraDSL.Column count = CassandraDSL.Select.COUNT;

   public CassandraDSL.Select select(CassandraDSL.Column... columns) {
      return new CassandraDSL.Select(this, columns);
   }

   public CassandraDSL.Update update(CassandraDSL.Table table) {
      return new CassandraDSL.Update(this, table);
   }

   public CassandraDSL.Truncate truncate(CassandraDSL.Table table) {
      return new CassandraDSL.Truncate(this, table);
   }

   /**
    * Field initializers run before the constructor body, so Delete and Insert receive this client
    * before its keyspace, levels and profiles are assigned.
    */
   public final CassandraDSL.Delete delete = new CassandraDSL.Delete(this);
   public final CassandraDSL.Insert insert = new CassandraDSL.Insert(this);


   /**
    * Wraps an exception with a context phrase; for example, the context reading rows gives the
    * message Exception while reading rows.
    */
   protected static final ExceptionTransformer<CassandraException> CASSANDRA_EXCEPTION_TRANSFORMER = new ExceptionTransformer<CassandraException>() {
      @Override
      public CassandraException transform(String context, Exception e) {
         return new CassandraException("Exception while " + context, e);
      }
   };

   @Override
   protected String getPrefix() {
     return "cassandra";
   }
}
