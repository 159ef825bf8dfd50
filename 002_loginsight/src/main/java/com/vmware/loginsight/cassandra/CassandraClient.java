/*
 * Wraps a Cassandra driver session in a client that fixes a keyspace, default, read and write
 * consistency levels, and retry policies, and runs single statements, batches and parallel
 * statement lists. Synchronous calls go through the matching executeAsync and then getSafe, which
 * turns any failure into a CassandraException; synchronous reads and writes also loop through
 * safeExecute so the retry policy can retry NoHostAvailable failures. Batch and parallel calls
 * share one static thread pool, on which a producer task sends statements and a consumer task
 * gathers results into a CompositeResultSetFuture through a bounded queue. The executor, default
 * keyspace and parallel query count are static and loaded lazily from config by configureDefaults;
 * the timestamp generator is static too, so all clients share these values.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.CodecRegistry;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.TimestampGenerator;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.policies.Policies;
import com.datastax.driver.core.policies.RetryPolicy;
import com.google.common.collect.Lists;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Each instance pairs a resolved keyspace with three consistency levels and three retry policies.
 * The public DSL fields and methods at the end hand this client to the CassandraDSL builders.
 */
public class CassandraClient extends InvocationTimer {
   protected static final Logger logger = CustomLogger.getLogger(CassandraClient.class);
   /**
    * Meters and histograms are registered under this class in the shared LogInsightMetrics
    * registry, so every client instance updates the same series.
    */
   private static final Meter makeRateMeter(String name) {
      return LogInsightMetrics.getInstance().createMeter(CassandraClient.class, name, "rate", TimeUnit.SECONDS);
   }
   private static final Histogram makeHistogram(String name) {
      return LogInsightMetrics.getInstance().createHistogram(CassandraClient.class, name);
   }
   /**
    * executionRate is marked once per statement sent through the single-statement executeAsync,
    * including each batch statement built by the batch path.
    */
   private static final Meter executionRate = makeRateMeter("cassandra-execute"); 
   private static final Meter executionErrorRate = makeRateMeter("cassandra-execution-error");
   private static final Meter batchExecutionRate = makeRateMeter("cassandra-batch-execution"); 
   private static final Meter parallelExecutionRate = makeRateMeter("cassandra-parallel-execution");
   protected static final Meter batchSubmissionErrorRate = makeRateMeter("cassandra-batch-submission-error"); 
   protected static final Meter parallelQuerySubmissionErrorRate = makeRateMeter("cassandra-parallel-query-submission-error");
   private static final Histogram parallelQueryThreadCount = makeHistogram("cassandra-parallel-query-threads"); 
   private static final Histogram parallelQueryQueueSize = makeHistogram("cassandra-parallel-query-queue"); 
   /**
    * Records the attempt index for every attempt in safeExecute, starting at 0, so values above 0
    * show retried calls.
    */
   private static final Histogram retryCounts = makeHistogram("cassandra-retries"); 
   /**
    * Number of batches each batch call was split into. parallelQueryCounts below records how many
    * statements each parallel call received.
    */
   private static final Histogram batchCounts = makeHistogram("cassandra-batches"); 
   private static final Histogram parallelQueryCounts = makeHistogram("cassandra-parallel-queries"); 
   
   
   /**
    * Null stands for "no keyspace given". The full constructors compare against it with ==, so
    * passing null, or using an overload without a keyspace, resolves to the configured default
    * keyspace.
    */
   private static final String DEFAULT_KEYSPACE = null;
   private static final ConsistencyLevel DEFAULT_CONSISTENCY_LEVEL = ConsistencyLevel.QUORUM;
   private static final RetryPolicy DEFAULT_RETRY_POLICY = Policies.defaultRetryPolicy();
   /**
    * Null means the server assigns write timestamps (see usesServerTimestamp). It is volatile
    * because getTimestamp reads it without the lock that setTimestampGenerator holds.
    */
   private static volatile TimestampGenerator timestampGenerator = null;
   /**
    * Built once by configureDefaults and then reused by every batch and parallel call of every
    * client.
    */
   private static ThreadPoolExecutor parallelQueryExecutor = null;
   private static String configuredDefaultKeyspace = null;
   /**
    * Zero means "not loaded yet". getDefaultParallelQueryCount re-reads the config for as long as
    * this stays at or below zero.
    */
   private static int defaultParallelQueryCount = 0;
   
   // wait timeout for a new keyspace to be usable
   //
   private static int MAX_WAIT_KEYSPACE_AVAILABLE_MS = 300000; 
   
   // wait interval to check availability of new keyspace
   //
   private static int KEYSPACE_WAIT_INTERVAL_MS = 1000;
   
   /**
    * Resolved once at construction. Every session, prepared statement and plain execute of this
    * client uses this keyspace, not a keyspace named in the query.
    */
   private final String keyspace;
   private final ConsistencyLevel defaultConsistencyLevel;
   private final ConsistencyLevel readConsistencyLevel;
   private final ConsistencyLevel writeConsistencyLevel;
   private final RetryPolicy defaultRetryPolicy;
   private final RetryPolicy readRetryPolicy;
   private final RetryPolicy writeRetryPolicy;
  
   /**
    * When null, getCassandra falls back to the shared CassandraUtil.instance() on each call; the
    * constructors that take a CassandraUtil set it instead.
    */
   private CassandraUtil cassandraUtil = null; 
   
   public CassandraClient() {
      this(DEFAULT_KEYSPACE);
   }
   public CassandraClient(ConsistencyLevel consistencyLevel) {
      this(DEFAULT_KEYSPACE, consistencyLevel);
   }
   public CassandraClient(String keyspace) {
      this(keyspace, DEFAULT_CONSISTENCY_LEVEL);
   }
   /**
    * Uses the same level for default, read and write operations, with the driver's default retry
    * policy for all three.
    */
   public CassandraClient(String keyspace, ConsistencyLevel consistencyLevel) {
      this(keyspace, consistencyLevel, consistencyLevel, consistencyLevel);
   }
   public CassandraClient(ConsistencyLevel defaultConsistencyLevel, ConsistencyLevel readConsistencyLevel, ConsistencyLevel writeConsistencyLevel) {
      // This overload uses the configured default keyspace.
      this(DEFAULT_KEYSPACE, defaultConsistencyLevel, readConsistencyLevel, writeConsistencyLevel);
   }
   public CassandraClient(String keyspace, ConsistencyLevel defaultConsistencyLevel, ConsistencyLevel readConsistencyLevel, ConsistencyLevel writeConsistencyLevel) {
      this(keyspace, defaultConsistencyLevel, readConsistencyLevel, writeConsistencyLevel, DEFAULT_RETRY_POLICY, DEFAULT_RETRY_POLICY, DEFAULT_RETRY_POLICY);
   }
   /**
    * Calling getDefaultKeyspace here can read the config and build the shared executor during
    * construction, the first time a client is created without a keyspace.
    */
   public CassandraClient(String keyspace, ConsistencyLevel defaultConsistencyLevel, ConsistencyLevel readConsistencyLevel, ConsistencyLevel writeConsistencyLevel, RetryPolicy defaultRetryPolicy, RetryPolicy readRetryPolicy, RetryPolicy writeRetryPolicy) {
      this.keyspace = (keyspace == DEFAULT_KEYSPACE) ? getDefaultKeyspace() : keyspace;
      this.defaultConsistencyLevel = defaultConsistencyLevel;
      this.readConsistencyLevel = readConsistencyLevel;
      this.writeConsistencyLevel = writeConsistencyLevel;
      this.defaultRetryPolicy = defaultRetryPolicy;
      this.readRetryPolicy = readRetryPolicy;
      this.writeRetryPolicy = writeRetryPolicy;
   }
   /**
    * Variant that binds the client to a specific CassandraUtil, for example a separate cluster
    * connection, instead of the shared instance.
    */
   public CassandraClient(String keyspace, ConsistencyLevel defaultConsistencyLevel, CassandraUtil cassandra) {
      this(keyspace, defaultConsistencyLevel, defaultConsistencyLevel, defaultConsistencyLevel, cassandra);
   }
   public CassandraClient(String keyspace, ConsistencyLevel defaultConsistencyLevel, ConsistencyLevel readConsistencyLevel, ConsistencyLevel writeConsistencyLevel, CassandraUtil cassandra) {
      this(keyspace, defaultConsistencyLevel, readConsistencyLevel, writeConsistencyLevel, cassandra, DEFAULT_RETRY_POLICY, DEFAULT_RETRY_POLICY, DEFAULT_RETRY_POLICY);
   }
   public CassandraClient(String keyspace, ConsistencyLevel defaultConsistencyLevel, ConsistencyLevel readConsistencyLevel, ConsistencyLevel writeConsistencyLevel, CassandraUtil cassandra, RetryPolicy defaultRetryPolicy, RetryPolicy readRetryPolicy, RetryPolicy writeRetryPolicy) {
      this.keyspace = (keyspace == DEFAULT_KEYSPACE) ? getDefaultKeyspace() : keyspace;
      this.defaultConsistencyLevel = defaultConsistencyLevel;
      this.readConsistencyLevel = readConsistencyLevel;
      this.writeConsistencyLevel = writeConsistencyLevel;
      this.cassandraUtil = cassandra;
      this.defaultRetryPolicy = defaultRetryPolicy;
      this.readRetryPolicy = readRetryPolicy;
      this.writeRetryPolicy = writeRetryPolicy;
   }
   
   /**
    * Each call reads the config again; the executor is built only by the first call. If the
    * config section cannot be read, CassandraConfig defaults are used.
    */
   private static synchronized void configureDefaults() {
      CassandraConfig config;
      try {
         config = ConfigReader.getConfigSection(CassandraConfig.class);
      }
      catch (Exception e) {
         logger.error("Unable to read Cassandra config. Using defaults.", e);
         config = new CassandraConfig(); 
      }
      // The pool has an unbounded maximum and a SynchronousQueue, so it never queues a task: each
      // submission goes to an idle thread or starts a new one. The batch and parallel paths rely
      // on this, because their producer can block on a full queue until its consumer runs. If
      // tasks could wait in a queue, a producer could block forever waiting for a consumer that
      // never started. Threads above the configured minimum exit after one idle minute.
      if (parallelQueryExecutor == null) {
         parallelQueryExecutor = new ThreadPoolExecutor(config.getMinParallelExecThreads(), Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>(), new NamedThreadFactory("CassandraClientParallelExecutor"));
      }
      // These two values are overwritten on every call, unlike the executor, so a later
      // configureDefaults call picks up changed config values.
      configuredDefaultKeyspace = config.getDefaultKeyspace().getKeyspace();
      defaultParallelQueryCount = config.getParallelQueryCount();
   }
   
   public String getKeyspace() {
      return keyspace;
   }
   
   /**
    * Reads the static field without a lock. If the config has no default keyspace, the field stays
    * null and every call reads the config again.
    */
   private String getDefaultKeyspace() {
      if (configuredDefaultKeyspace != null) {
         return configuredDefaultKeyspace;
      }
      
      configureDefaults();
      return configuredDefaultKeyspace;
   }
   
   /**
    * Checks the configured default keyspace, not this client's keyspace, which can differ when one
    * was passed to the constructor.
    */
   public boolean defaultKeyspaceExists() throws CassandraException{
      return getCassandra().keyspaceExists(getDefaultKeyspace());
   }
   
   
   /**
    * Each call after the first records the pool's current active thread count and queue size in
    * the histograms before returning the pool.
    */
   private static synchronized ThreadPoolExecutor getParallelQueryExecutor() {
      if (parallelQueryExecutor != null) {
         parallelQueryThreadCount.update(parallelQueryExecutor.getActiveCount());
         parallelQueryQueueSize.update(parallelQueryExecutor.getQueue().size());
         return parallelQueryExecutor;
      }
      configureDefaults();
      return parallelQueryExecutor;
   }
   
   /**
    * A count at or below zero in config keeps triggering config reads and is returned as is.
    * executeParallelAsync then needs at least 2, as explained there.
    */
   private static int getDefaultParallelQueryCount() {
      if (defaultParallelQueryCount > 0) {
         return defaultParallelQueryCount;
      }
      
      configureDefaults();
      return defaultParallelQueryCount;
   }
   
   public boolean usesServerTimestamp() {
      return timestampGenerator == null;
   }
   
   /**
    * Returns 0 when server-side timestamps are in use, so callers should check usesServerTimestamp
    * before relying on the value.
    */
   public long getTimestamp() {
      if (timestampGenerator != null) {
         return timestampGenerator.next();
      }
      return 0l;
   }
   
   protected static synchronized TimestampGenerator getTimestampGenerator(){
      return timestampGenerator;
   }
   /**
    * Static, so the new generator immediately applies to getTimestamp on every client instance;
    * passing null switches all clients back to server timestamps.
    */
   protected static synchronized void setTimestampGenerator(TimestampGenerator generator) {
      logger.warn("Cassandra Cassandra now using new Timestamp Generator. This can cause unpredictable behavior.");
      timestampGenerator = generator;
   }
   /**
    * Taken from the connected CassandraUtil. The batch path also uses it to compute each
    * statement's routing key.
    */
   public ProtocolVersion getProtocolVersion() {
      return getCassandra().getProtocolVersion();
   }
   public ConsistencyLevel getWriteConsistencyLevel() {
      return writeConsistencyLevel;
   }
   public ConsistencyLevel getReadConsistencyLevel() {
      return readConsistencyLevel;
   }
   public RetryPolicy getReadRetryPolicy() {
      return readRetryPolicy;
   }
   public RetryPolicy getWriteRetryPolicy() {
      return writeRetryPolicy;
   }
   
   /**
    * Resolved on each call, so clients built without a CassandraUtil always use whatever
    * CassandraUtil.instance() returns at that moment.
    */
   public CassandraUtil getCassandra() {
     if (cassandraUtil == null) {
        return CassandraUtil.instance();
     }
     return cassandraUtil;
   }
   
   /**
    * Session scoped to this client's keyspace, as provided by CassandraUtil; unqualified table
    * names in statements resolve against it.
    */
   protected Session getSession() throws CassandraException {
      return getCassandra().getSession(keyspace);
   }
   
   /**
    * Creates the keyspace with SimpleStrategy through a session that has no keyspace and is closed
    * when the method returns. It then polls until CassandraUtil can open a session on the new
    * keyspace. The "if not exists" clause makes a repeated call on an existing keyspace a no-op
    * that still goes through the readiness check.
    */
   public ResultSet createKeyspace(String keyspace, int replicateFactor) throws CassandraException {
      logger.info(String.format("Creating keyspace %s", keyspace));
      try (Session session = getCassandra().createSession()){
         ResultSet result = session.execute(String.format("create keyspace if not exists %s with replication = {'class': 'SimpleStrategy', 'replication_factor': %d}", keyspace, replicateFactor));
         
         // verify that keyspace is ready to be used
         //
         boolean available = false;
         // Worked example: wait starts at 300000 and each failed attempt sleeps 1000 ms, then
         // subtracts 1000. After 300 failures wait is 0, which still passes the check, so the
         // 301st failure drives it to -1000 and throws, roughly five minutes after the create.
         int wait = MAX_WAIT_KEYSPACE_AVAILABLE_MS;
         do {
            try {
               // Any exception from opening the session counts as "not yet available". The
               // returned session is only used as a readiness probe.
               getCassandra().getSession(keyspace); 
               available = true;
            } catch (Exception ex) {
               try {
                  logger.info(String.format("Waiting for keyspace %s to be available", keyspace));
                  Thread.sleep(KEYSPACE_WAIT_INTERVAL_MS);
                  wait -= KEYSPACE_WAIT_INTERVAL_MS;
                  if (wait < 0) {
                     throw new CassandraException(String.format("Timeout waiting for keyspace %s to be available", keyspace));
                  }
               } catch (InterruptedException e1) {
                  throw new CassandraException(String.format("Interrupted while waiting for keyspace %s to be available", keyspace));
               }
            }
         } while (!available);
         logger.info(String.format("Keyspace %s is ready", keyspace));
         
         return result;
      }
   }
   
   /**
    * Prepares the query against this client's keyspace through CassandraUtil and binds the values
    * positionally, so the parameter count and order must match the query's bind markers.
    */
   public BoundStatement bindStatement(String query, Object... parameters) throws CassandraException {
      return getCassandra().getPreparedStatement(keyspace, query).bind(parameters);
   }
   
   /**
    * Uses the default consistency level and default retry policy and makes a single attempt.
    * Unlike executeRead and executeWrite, it does not go through the safeExecute retry loop.
    */
   public ResultSet execute(String query, Object... parameters) throws CassandraException {
      return execute(defaultConsistencyLevel, bindStatement(query, parameters));
   }
   
   public ResultSet executeRead(String query, Object... parameters) throws CassandraException {
      return executeRead(bindStatement(query, parameters));
   }
   
   public ResultSet executeWrite(String query, Object... parameters) throws CassandraException {
      return executeWrite(bindStatement(query, parameters));
   }
   
   public ResultSet execute(Statement statement) throws CassandraException {
      return execute(defaultConsistencyLevel, statement);
   }
   
   public ResultSet executeRead(Statement statement) throws CassandraException {
      return safeExecute(readConsistencyLevel, readRetryPolicy, statement);
   }
   
   public ResultSet executeWrite(Statement statement) throws CassandraException {
      return safeExecute(writeConsistencyLevel, writeRetryPolicy, statement);
   }
   
   /**
    * Synchronous read/write path that asks the retry policy what to do each time an attempt fails
    * with no host available.
    */
   private ResultSet safeExecute(ConsistencyLevel consistencyLevel, RetryPolicy retryPolicy, Statement statement) throws CassandraException {
      // i counts attempts already made. It is passed to the policy as the retry count and recorded
      // by the finally block, so a call that fails twice and then succeeds records 0, 1 and 2 in
      // retryCounts.
      int i = 0;
      while (true) {
         try {
            return getSafe(executeAsync(consistencyLevel, retryPolicy, statement));
         }
         catch(CassandraException e) {
            // Only failures that ExceptionUtils.isCaused matches against NoHostAvailableException
            // reach the retry policy; any other CassandraException goes straight to the caller.
            if (ExceptionUtils.isCaused(e, NoHostAvailableException.class)) {
               // The policy is consulted as for an unavailable error with zero required and zero
               // alive replicas. Only a RETRY decision loops again, passing the decision's
               // consistency level to the next attempt; every other decision type rethrows the
               // original exception.
               RetryPolicy.RetryDecision decision = retryPolicy.onUnavailable(statement, consistencyLevel, 0, 0, i);
               if (decision.getType() == RetryPolicy.RetryDecision.Type.RETRY) {
                  consistencyLevel = decision.getRetryConsistencyLevel();
               }
               else {
                  throw e;
               }
            }
            else {
               throw e; // only recoverable exceptions are NoHostAvailable
            }
            
         }
         finally {
            retryCounts.update(i);
            ++i;
         }
      }
     
   } 
   
   /**
    * Batch overloads default to LOGGED batches at the write consistency level and wait for every
    * generated batch through getSafe.
    */
   public ResultSet execute(Statement... statements) throws CassandraException {
      return execute(BatchStatement.Type.LOGGED, statements);
   }
   
   public ResultSet execute(BatchStatement.Type type, Statement... statements) throws CassandraException {
      return execute(type, Arrays.asList(statements));
   }
   
   public ResultSet execute(List<Statement> statements) throws CassandraException {
      return execute(BatchStatement.Type.LOGGED, statements);
   }
   
   public ResultSet execute(BatchStatement.Type type, List<Statement> statements) throws CassandraException {
      return execute(writeConsistencyLevel, type, statements);
   }
   
   private ResultSet execute(ConsistencyLevel consistencyLevel, BatchStatement.Type type, List<Statement> statements) throws CassandraException {
      return getSafe(executeAsync(consistencyLevel, type, statements));
   }
   
   private ResultSet execute(ConsistencyLevel consistencyLevel, Statement statement) throws CassandraException {
      return getSafe(executeAsync(consistencyLevel, statement));
   }
   
   /**
    * Any failure from the future, including interruption while waiting, marks the execution error
    * meter and is rethrown wrapped in a CassandraException.
    */
   private ResultSet getSafe(ResultSetFuture future) throws CassandraException {
      try {
         return future.get();
      } catch (Exception e) {
         executionErrorRate.mark();
         throw new CassandraException(e);
      }
   }
   
   public ResultSetFuture executeAsync(String query, Object... parameters) throws CassandraException {
      return executeAsync(defaultConsistencyLevel, bindStatement(query, parameters));
   }
   
   public ResultSetFuture executeAsyncRead(String query, Object... parameters) throws CassandraException {
      return executeAsyncRead(bindStatement(query, parameters));
   }
   
   public ResultSetFuture executeAsyncRead(Statement statement) throws CassandraException {
      return executeAsync(readConsistencyLevel, readRetryPolicy, statement);
   }
   
   public ResultSetFuture executeAsyncWrite(String query, Object... parameters) throws CassandraException {
      return executeAsyncWrite(bindStatement(query, parameters));
   }
   
   public ResultSetFuture executeAsyncWrite(Statement statement) throws CassandraException {
      return executeAsync(writeConsistencyLevel, writeRetryPolicy, statement);
   }
   
   public ResultSetFuture executeAsync(Statement statement) throws CassandraException {
      return executeAsync(defaultConsistencyLevel, statement);
   }
   
   /**
    * Batch overloads return right away; the work runs on the shared executor and the result is
    * delivered through the returned future.
    */
   public ResultSetFuture executeAsync(Statement... statements) {
      return executeAsync(BatchStatement.Type.LOGGED, statements);
   }
   
   public ResultSetFuture executeAsync(BatchStatement.Type type, Statement... statements) {
      return executeAsync(type, Arrays.asList(statements));
   }
   
   public ResultSetFuture executeAsync(List<Statement> statements) {
      return executeAsync(BatchStatement.Type.LOGGED, statements);
   }
   
   public ResultSetFuture executeAsync(BatchStatement.Type type, List<Statement> statements) {
      return executeAsync(writeConsistencyLevel, type, statements);
   }
   
   private ResultSetFuture executeAsync(ConsistencyLevel consistencyLevel, Statement statement) throws CassandraException {
      return executeAsync(consistencyLevel, defaultRetryPolicy, statement);
   }
   
   /**
    * Only fills in consistency and retry policy when the statement has none, so a level set by the
    * caller wins. The statement object itself is changed, so reusing it keeps the first level and
    * policy applied to it.
    */
   private ResultSetFuture executeAsync(ConsistencyLevel consistencyLevel, RetryPolicy retryPolicy, Statement statement) throws CassandraException {
      if (statement.getConsistencyLevel() == null) {
         statement.setConsistencyLevel(consistencyLevel);
      }
      if (statement.getRetryPolicy() == null) {
         statement.setRetryPolicy(retryPolicy);
      }
      executionRate.mark();
      return getSession().executeAsync(statement);
   }
   
   /**
    * Chunk size used when statements cannot be grouped by partition. For example, 250 statements
    * become batches of 100, 100 and 50; Guava's Lists.partition returns views of the caller's
    * list.
    */
   private static final int BATCH_SIZE_LIMIT = 100;
   /**
    * The pending queue holds MAX_CONCURRENT_ASYNC_BATCH_EXECUTIONS - 1 = 1 entry. The producer
    * blocks on put while an entry is waiting, which stops it from sending further batches until
    * the consumer takes one.
    */
   private static final int MAX_CONCURRENT_ASYNC_BATCH_EXECUTIONS = 2;
   /**
    * Batches always use the write retry policy, because every batch overload routes here.
    */
   private ResultSetFuture executeAsync(ConsistencyLevel consistencyLevel, BatchStatement.Type type, List<Statement> statements) {
      return executeAsync(consistencyLevel, writeRetryPolicy, type, statements);
   }   
   private ResultSetFuture executeAsync(final ConsistencyLevel consistencyLevel, final RetryPolicy retryPolicy, final BatchStatement.Type type, final List<Statement> statements) {
      batchExecutionRate.mark();
      // Random id used only to correlate the start, failure and finish log lines of one call.
      final long uuid = (new Random()).nextLong();
      final BlockingQueue<Triplet<Statement, ResultSetFuture, Throwable>> pending = new LinkedBlockingQueue<>(MAX_CONCURRENT_ASYNC_BATCH_EXECUTIONS - 1);
      
      Map<ByteBuffer, List<Statement>> partitionedStatements = new HashMap<>();
      boolean partitioned = true;
      // For non-LOGGED batches, statements are grouped by routing key so that each batch targets
      // one partition. Keys k1, k2, k1, k3 and k1 give three batches of 3, 1 and 1 statements,
      // with no 100-statement cap, in HashMap order rather than input order.
      if (type != BatchStatement.Type.LOGGED) {
         for (Statement statement: statements) {
            ByteBuffer routingKey = statement.getRoutingKey(getProtocolVersion(), CodecRegistry.DEFAULT_INSTANCE);
            // A single statement without a routing key abandons grouping for the whole call, and
            // the full list falls back to 100-statement chunks.
            if (routingKey == null) {
               partitioned = false;
               break;
            }
            List<Statement> batch = partitionedStatements.get(routingKey);
            if (batch == null) {
               batch = new ArrayList<Statement>();
               partitionedStatements.put(routingKey, batch);
            }
            batch.add(statement);
         }
      }
      else {
         partitioned = false;
      }
      
      final Collection<List<Statement>> batches = (partitioned ? partitionedStatements.values() : Lists.partition(statements, BATCH_SIZE_LIMIT));
      final int numBatches = batches.size();
      batchCounts.update(numBatches);
      // Handed back immediately and filled in by the consumer task. With zero batches, the
      // consumer loop does not run and done() is called right away.
      final CompositeResultSetFuture future = new CompositeResultSetFuture();
      logger.debug("Starting asynchronous execution (" + numBatches + " batches; " + uuid + ")");
      // Producer: builds each BatchStatement with an explicit consistency level and retry policy,
      // so the single-statement executeAsync it calls keeps those rather than the defaults. Each
      // future is queued in order. On any submission failure, it records the exception on the
      // composite future, queues a marker carrying the throwable so the consumer stops, and ends
      // the loop.
      getParallelQueryExecutor().execute(new Runnable() {
         public void run() {
            for (List<Statement> batch: batches) {
               Statement statement = null;
               try {
                  statement = new BatchStatement(type).addAll(batch).setConsistencyLevel(consistencyLevel).setRetryPolicy(retryPolicy);
                  pending.put(new Triplet<>(statement, executeAsync(statement), null));
               } catch (Throwable e) {
                  batchSubmissionErrorRate.mark();
                  logger.warn("Exception while submitting asynchronous execution (" + uuid + "): Statements:(" + new StatementSnippet(statement).toCqlSnippet(256) + ") " + e, e);
                  future.setException(new CompositeResultSetFuture.CompositeResultSetFutureException(future, ExceptionUtils.asException(e)));
                  try {
                     pending.put(new Triplet<Statement, ResultSetFuture, Throwable>(null, null, e));
                  } catch (InterruptedException e1) {
                     logger.error("Failed to add empty pair to pending queue", e1);
                     // If the marker could not be queued, the loop moves on to the next batch
                     // instead of stopping, so the consumer still receives entries to take.
                     continue;
                  }
                  break;
               }
            }
         }
      });
      
      // Consumer: takes exactly numBatches entries in submission order and waits on each. A failed
      // batch records its exception and the loop goes on to the next, while a marker from the
      // producer ends it early. done() is called in every case.
      getParallelQueryExecutor().execute(new Runnable() {
         public void run() 
         {
            for (int finished = 0; finished < numBatches; finished++) {
               Statement statement = null;
               try {
                  Triplet<Statement,ResultSetFuture,Throwable> f = pending.take();
                  
                  if (f.third != null) {
                     logger.warn("Exception received for async execution, exiting.", f.third);
                     break;
                  }
                  
                  statement = f.first;
                  // get() blocks, so results are added in the order the batches were sent, not in
                  // completion order.
                  future.add(f.second.get());
               }
               catch (Throwable e) {
                  executionErrorRate.mark();
                  logger.warn("Exception during asynchronous execution (" + uuid + "): Statements:(" + new StatementSnippet(statement).toCqlSnippet(256) + ") " + e, e);
                  future.setException(new CompositeResultSetFuture.CompositeResultSetFutureException(future, ExceptionUtils.asException(e)));
               }
            }
            future.done();
            logger.debug("Finished asynchronous execution (" + uuid + ")");
         }
      });
      return future;
   }
   /**
    * Uses the parallel query count from config; a configured value below 2 makes the queue
    * constructor below throw.
    */
   public ResultSetFuture executeParallelAsync(List<Statement> statements) {
      return executeParallelAsync(getDefaultParallelQueryCount(), statements);
   }
   /**
    * Sends each statement on its own rather than in a batch, using the producer/consumer pattern
    * of the batch path. Statements without their own settings get the default consistency level
    * and retry policy.
    */
   public ResultSetFuture executeParallelAsync(final int parallelQueryCount, final List<Statement> statements) {
      parallelExecutionRate.mark();
      final long uuid = (new Random()).nextLong();
      // Capacity is parallelQueryCount - 1, so a count of 4 lets 3 futures wait in the queue while
      // the producer blocks. LinkedBlockingQueue rejects a capacity of 0 or less, so a count of 1
      // or less throws IllegalArgumentException here, before anything is sent.
      final BlockingQueue<Triplet<Statement, ResultSetFuture, Throwable>> pending = new LinkedBlockingQueue<>(parallelQueryCount - 1);
      
      final int numQueries = statements.size();
      parallelQueryCounts.update(numQueries);
      final CompositeResultSetFuture future = new CompositeResultSetFuture();
      logger.debug("Starting asynchronous execution (" + numQueries + " batches; " + uuid + ")");
      getParallelQueryExecutor().execute(new Runnable() {
         public void run() {
            for (Statement statement: statements) {
               try {
                  pending.put(new Triplet<>(statement, executeAsync(statement), null));
               } catch (Throwable e) {
                  logger.warn("Exception while submitting asynchronous execution (" + uuid + "): Statement:(" + new StatementSnippet(statement).toCqlSnippet(256) + ") " + e, e);
                  parallelQuerySubmissionErrorRate.mark();
                  future.setException(new CompositeResultSetFuture.CompositeResultSetFutureException(future, ExceptionUtils.asException(e)));
                  try {
                     pending.put(new Triplet<Statement, ResultSetFuture, Throwable>(null, null, e));
                  } catch (InterruptedException e1) {
                     logger.error("Failed to add empty pair to pending queue", e1);
                     continue;
                  }
                  break;
               }
            }
         }
      });
      
      getParallelQueryExecutor().execute(new Runnable() {
         public void run() 
         {
            // numQueries entries are taken unless the producer's failure marker arrives first; a
            // statement whose result fails only records the error, and the remaining results are
            // still collected.
            for (int finished = 0; finished < numQueries; finished++) {
               Statement statement = null;
               try {
                  Triplet<Statement,ResultSetFuture,Throwable> f = pending.take();
                  statement = f.first;
                  if (f.third != null) {
                     logger.warn("Exception received for parallel async execution, exiting.", f.third);
                     break;
                  }
                  
                  future.add(f.second.get());
               }
               catch (Throwable e) {
                  executionErrorRate.mark();
                  logger.warn("Exception during asynchronous execution (" + uuid + "): Statement:(" + new StatementSnippet(statement).toCqlSnippet(256) + ") " + e, e);
                  future.setException(new CompositeResultSetFuture.CompositeResultSetFutureException(future, ExceptionUtils.asException(e)));
               }
            }
            future.done();
            logger.debug("Finished asynchronous execution (" + uuid + ")");
         }
      });
      return future;
   }
   
   
   /*
    *  DSL support
   */
   public final CassandraDSL.Column count = CassandraDSL.Select.COUNT;
   
   /**
    * Each DSL method returns a new builder bound to this client, so the statements it builds run
    * with this client's keyspace and consistency settings.
    */
   public CassandraDSL.Select select(CassandraDSL.Column...columns) {
      return new CassandraDSL.Select(this, columns);
   }
   
   public CassandraDSL.Update update(CassandraDSL.Table table) {
      return new CassandraDSL.Update(this, table);
   }
   
   public CassandraDSL.Truncate truncate(CassandraDSL.Table table) {
      return new CassandraDSL.Truncate(this, table);
   }
   
   /**
    * delete and insert are created once per client during field initialization. In the
    * constructors that assign the fields, this runs before the constructor body sets keyspace and
    * consistency levels.
    */
   public final CassandraDSL.Delete delete = new CassandraDSL.Delete(this);
   public final CassandraDSL.Insert insert = new CassandraDSL.Insert(this);
   
   
   /**
    * Wraps any exception into a CassandraException whose message is "Exception while " followed by
    * the given context, keeping the original as the cause.
    */
   protected static final InvocationTimer.ExceptionTransformer<CassandraException> CASSANDRA_EXCEPTION_TRANSFORMER = new InvocationTimer.ExceptionTransformer<CassandraException>() {
      @Override
      public CassandraException transform(String context, Exception e) {
         return new CassandraException("Exception while " + context, e);
      }
      
   };
   
   protected String getPrefix() {
      return "cassandra";
   }
   
}
