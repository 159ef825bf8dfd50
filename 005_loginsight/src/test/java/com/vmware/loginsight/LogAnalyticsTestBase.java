/*
 * A test base that builds an in-memory repository and index and parses test log lines with an
 * embedded parser config. It writes the messages into repository segments, feeds them to indexers
 * in chunks, and checks search results against segment boundaries. All shared state is static:
 * indexStore, repoStore, repoReader, repositoryWriters, bucketWriters and indexDir. setUp calls
 * resetBucket to rebuild this state before each test. A typical test parses with
 * constructMessages, then writes with parseMessages or writeMessages to get a segment offset. It
 * passes that offset to an indexMessages overload, then inspects indexDir, getIndexReader or the
 * search results.
 */
package com.vmware.loginsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.PIQLParserFactory;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.GeneralUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.StringLogField;
import com.vmware.loginsight.commons.rpc.cancellation.CancellableMethodName;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterCancellationManager;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;
import com.vmware.loginsight.commons.rpc.cancellation.RPCCancellationPolicy;
import com.vmware.loginsight.commons.rpc.cancellation.StreamingRPCCancellationPolicy;
import com.vmware.loginsight.config.IndexerConfig;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.indexing.IndexDirectory;
import com.vmware.loginsight.indexing.IndexRequest;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indexing.MultiBucketWriters;
import com.vmware.loginsight.indexing.RAMIndexDirectory;
import com.vmware.loginsight.indexing.RAMIndexStore;
import com.vmware.loginsight.ingestion.BucketInfo;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.logparser.EventFinder;
import com.vmware.loginsight.logparser.LogParser;
import com.vmware.loginsight.logparser.ParserConfigReader;
import com.vmware.loginsight.repository.RAMRepositoryStore;
import com.vmware.loginsight.repository.RepositoryFileNames;
import com.vmware.loginsight.repository.RepositoryReader;
import com.vmware.loginsight.repository.RepositoryStore;
import com.vmware.loginsight.repository.RepositoryWriter;
import com.vmware.loginsight.repository.TestLogInputSource;
import com.vmware.loginsight.repository.WriteResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.BeforeClass;

public class LogAnalyticsTestBase {

  /**
   * A concrete CancellableMethodName that only hands its name to the superclass; it lets the
   * no-cancellation policy be registered under the "search" method.
   */
  private static final class SearchCancellableMethodName extends CancellableMethodName {

    public SearchCancellableMethodName(String blah) {
      super(blah);
    }

  }

  /**
   * Each regex captures the text between "(Name=" and the next ")" into a field, so "(Field0=abc)"
   * yields field0=abc. Numeric is typed INT without the INDEX flag, FloatNumeric is typed FLOAT
   * and indexed, and the final ".*" regex defines no field.
   */
  public static String configString =
      "<logparser default-event='timestamp-event' default-entry='default-entry'> <entry name='default-entry'> <parser name=\"LogEntry\">  <allMatches>   <regex pattern=\"\\(Field0=([^\\)]+)\\)\">    <field name='field0' value='$1' flag='INDEX'/>   </regex>   <regex pattern=\"\\(Field1=([^\\)]+)\\)\">    <field name='field1' value='$1' flag='INDEX'/>   </regex>   <regex pattern=\"\\(Field2=([^\\)]+)\\)\">    <field name='field2' value='$1' flag='INDEX'/>   </regex>   <regex pattern=\"\\(Field3=([^\\)]+)\\)\">    <field name='field3' value='$1' flag='INDEX'/>   </regex>   <regex pattern=\"\\(Numeric=([^\\)]+)\\)\">    <field name='numeric' value='$1' type='INT'/>   </regex>   <regex pattern=\"\\(FloatNumeric=([^\\)]+)\\)\">    <field name='float_numeric' value='$1' type='FLOAT' flag='INDEX'/>   </regex>   <regex pattern=\"\\(event_type=([^\\)]+)\\)\">    <field name='event_type' value='$1' flag='INDEX'/>   </regex>   <regex pattern=\".*\"/>  </allMatches> </parser> </entry></logparser>";
  /**
   * Set by the last indexMessages call to the index of the bucket just indexed, taken from the
   * store that call was given.
   */
  protected static IndexDirectory indexDir;
  protected static IndexStore indexStore;
  protected static RepositoryStore repoStore;
  protected static RepositoryReader repoReader;
  protected static MultiBucketWriters bucketWriters;
  protected static List<RepositoryWriter> repositoryWriters;
  /**
   * findRepoWriter reads DEFAULT_BUCKETS.get(i) for every i below this count. DEFAULT_BUCKETS
   * holds two entries, so a larger value would index past the end of that list.
   */
  protected static final int NUM_MULTI_INDEXERS = 2; // keep to no more than two

  /**
   * Bucket ids built from 0 and 1: each has a UUID whose two halves both equal the number, and a
   * create time equal to the number.
   */
  protected static final List<BucketId> DEFAULT_BUCKETS =
      Arrays.asList(newBucketId(0), newBucketId(1));

  protected static final BucketId DEFAULT_BUCKET = DEFAULT_BUCKETS.get(0);

  protected static final PIQLParserFactory PIQL_PARSER_FACTORY = new PIQLParserFactory();
  /**
   * Seeded with the number of whole hours since the epoch, so random bucket and indexer choices
   * repeat within the same hour and can be reproduced.
   */
  protected static final Random RND = new Random(System.currentTimeMillis() / 1000 / 3600);

  /**
   * Seeded from the clock and incremented for every index request, so task ids differ within a
   * run.
   */
  private static final AtomicLong TASK_ID = new AtomicLong(System.currentTimeMillis());

  protected static final String CANCELLABLE_METHOD = "search";
  protected static final CancellableMethodName CANCELLABLE_METHOD_NAME_PROVIDER =
      new SearchCancellableMethodName(CANCELLABLE_METHOD);

  /**
   * Registered for "search" on both cancellation managers so that tests never see a search
   * cancelled.
   */
  private static RPCCancellationPolicy NO_CANCELLATION_POLICY =
      new NoCancellationMgrPolicy();

  /**
   * Never reports a token as cancelled and claims to hold every token, so any search registered
   * under this policy runs to completion.
   */
  private static class NoCancellationMgrPolicy extends StreamingRPCCancellationPolicy {

    public NoCancellationMgrPolicy() {
      super(1000);
    }

    @Override
    public boolean isCancelled(String token) {
      return false;
    }

    @Override
    public boolean contains(String token) {
      return true;
    }
  }

  /**
   * Runs once per test class: enables DEBUG console logging and sets up the repository reader
   * cache before any reader is used.
   */
  @BeforeClass
  public static void setUpTestCase() throws Exception {
    LoggingConfig.configForConsoleLogging(Level.DEBUG);
    RepositoryReader.initCache(new RepositoryConfig());
  }

  /**
   * The policies are registered before resetBucket so every test starts with them in place and
   * with empty in-memory stores.
   */
  @Before
  public void setUp() throws Exception {
    LogSearchMasterCancellationManager.getInstance().registerPolicy(
        CANCELLABLE_METHOD_NAME_PROVIDER, NO_CANCELLATION_POLICY);
    LogSearchWorkerCancellationManager.getInstance().registerPolicy(
        CANCELLABLE_METHOD_NAME_PROVIDER, NO_CANCELLATION_POLICY);
    resetBucket();
  }

  /**
   * set up an index store that reloads the given buckets as active
   */
  public IndexStore setUpIndexStore(final Map<BucketId, String> partitionBuckets) throws IOException {
    // An index store over a RAM directory whose bucket reload reports exactly the buckets in the
    // given map.
    return new IndexStore(Directories.openRAMDirectory()) {
      @Override
      public IndexDirectory newIndexDirectory(BucketId bucketId) throws IOException {
        return new RAMIndexDirectory(this, bucketId);
      }

      @Override
      protected void reloadIndexBuckets() throws IOException {
        super.reloadIndexBuckets();
      }

      // Each map entry becomes an ACTIVE BucketInfo, with the map value as the first constructor
      // argument and the key as the bucket id. An empty map reloads no buckets.
      @Override
      protected List<BucketInfo> getReloadedBuckets() throws IOException {
        List<BucketInfo> bucketInfos = new ArrayList<BucketInfo>();
        for (Map.Entry<BucketId, String> entry : partitionBuckets.entrySet()) {
          bucketInfos.add(
              new BucketInfo(entry.getValue(), entry.getKey(), BucketStatus.ACTIVE, 0, null));
        }
        return bucketInfos;
      }
    };
  }

  /**
   * Picks bucket 0 or 1 using the hour-seeded RND.
   */
  protected static BucketId randomDefaultBucket() {
    return DEFAULT_BUCKETS.get(RND.nextInt(DEFAULT_BUCKETS.size()));
  }

  /**
   * Maps DEFAULT_BUCKETS[i] to repositoryWriters[i]. Any other bucket, such as newBucketId(5),
   * falls back to the first writer.
   */
  protected static RepositoryWriter findRepoWriter(BucketId bucketId) {
    for (int i = 0; i < NUM_MULTI_INDEXERS; i++) {
      if (DEFAULT_BUCKETS.get(i).equals(bucketId)) {
        return repositoryWriters.get(i);
      }
    }
    return repositoryWriters.get(0);
  }

  /**
   * Replaces all shared stores, so data written by an earlier test is not visible afterwards.
   */
  public static void resetBucket() throws Exception {
    indexStore = new RAMIndexStore();
    repoStore = new RAMRepositoryStore();
    RepositoryFileNames rfn = new RepositoryFileNames();

    repositoryWriters = new ArrayList<RepositoryWriter>();
    List<Pair<RepositoryWriter, Indexer>> writersAndIndexers =
        new ArrayList<Pair<RepositoryWriter, Indexer>>();

    // Creates one repository writer and one single-threaded indexer per slot; all the writers
    // share one repository store and one RepositoryFileNames.
    for (int i = 0; i < NUM_MULTI_INDEXERS; i++) {
      RepositoryWriter repoWriter = new RepositoryWriter(repoStore, rfn);
      repositoryWriters.add(repoWriter);
      Indexer indexer = newIndexer(indexStore, repoWriter, 1);
      writersAndIndexers.add(new Pair<RepositoryWriter, Indexer>(repoWriter, indexer));
    }
    bucketWriters = new MultiBucketWriters(writersAndIndexers);

    repoReader = new RepositoryReader(repoStore);
    // The partial-segment map and the reader cache are static, so they are cleared here to keep
    // state from leaking into the next test.
    RepositoryWriter.resetPartialSegmentsMap();
    RepositoryReader.clearCache();
  }

  /**
   * Parse given log messages with the test parser config
   */
  public static List<LogMessage> constructMessages(String... messages) throws Exception {
    // Each input string goes through its own parse. Only the first parsed message is kept, so a
    // string that holds several events contributes only one message.
    List<LogMessage> parsedMsgs = new ArrayList<LogMessage>();
    for (String m : messages) {
      TestLogInputSource source = new TestLogInputSource(m, "");
      InputStream is = source.newInputStream();
      // A fresh parser is built from configString for every input string.
      LogParser logParser = new LogParser(new ParserConfigReader(parseXml(configString), null));
      EventFinder ef = logParser.createEventFinder(source, is);
      List<UnparsedMessage> unparsed = ef.findMessages();
      is.close();

      parsedMsgs.add(logParser.parseMessages(unparsed, System.currentTimeMillis()).get(0));
    }
    // Gives every message a placeholder source path; setMessageSource(s) can overwrite it
    // afterwards.
    fillInFields(parsedMsgs);
    return parsedMsgs;
  }

  /**
   * Parses the strings, then writes them to the bucket in a single segment.
   */
  public static Pair<Long, List<LogMessage>> parseMessages(BucketId bucketId, String... messages)
      throws Exception {
    return parseMessages(bucketId, constructMessages(messages));
  }

  public static List<WriteResult> writeMessages(BucketId bucketId, List<LogMessage> parsedMsgs,
      int maxMessagesPerSegment) throws Exception {
    // The segment size limit is applied to every writer, not only to the one chosen for this
    // bucket.
    for (RepositoryWriter w : repositoryWriters) {
      w.setMaxNumMessagesPerSegment(maxMessagesPerSegment);
    }
    final RepositoryWriter repoWriter = findRepoWriter(bucketId);
    repoWriter.setCurrentBucketId(bucketId);
    return repoWriter.writeMessages(parsedMsgs);
  }

  /**
   * Writing with no per-segment limit must produce exactly one WriteResult. Its bucket offset is
   * returned with the messages and serves as the segment offset for indexMessages.
   */
  public static Pair<Long, List<LogMessage>> parseMessages(BucketId bucketId,
      List<LogMessage> parsedMsgs) throws Exception {
    List<WriteResult> results = writeMessages(bucketId, parsedMsgs, Integer.MAX_VALUE);

    assertEquals(1, results.size());
    return new Pair<Long, List<LogMessage>>(results.get(0).bucketOffset.offset, parsedMsgs);
  }

  /**
   * Builds one indexer per shared repository writer, with no task-completion signal.
   */
  public static List<Indexer> newIndexers(final IndexStore store, final boolean keepOpen) {
    return newIndexers(store, repositoryWriters, keepOpen, null);
  }

  public static List<Indexer> newIndexers(final IndexStore store, final boolean keepOpen,
      final Semaphore finishedTasks) {
    return newIndexers(store, repositoryWriters, keepOpen, finishedTasks);
  }

  /**
   * Builds one single-threaded indexer per writer. With keepOpen the commit interval becomes
   * Integer.MAX_VALUE. With a semaphore, each finished index task releases one permit, so a test
   * can acquire N permits to wait for N tasks.
   */
  public static List<Indexer> newIndexers(final IndexStore store,
      final List<RepositoryWriter> repoWriters, final boolean keepOpen,
      final Semaphore finishedTasks) {
    IndexerConfig settings = new IndexerConfig();
    settings.setIndexServerNumThreads(1);
    if (keepOpen) {
      settings.setCommitIntervalMs(Integer.MAX_VALUE);
    }
    List<Indexer> indexers = new ArrayList<Indexer>(repoWriters.size());
    for (RepositoryWriter w : repoWriters) {
      if (finishedTasks == null) {
        indexers.add(new Indexer(store, w, settings, null));
      } else {
        indexers.add(new Indexer(store, w, settings, null) {
          @Override
          protected void afterIndexTask() {
            finishedTasks.release();
          }
        });
      }
    }
    return indexers;
  }

  /**
   * Always binds the indexer to the first repository writer, whatever bucket is later indexed.
   */
  public static Indexer newIndexer(IndexStore store, int numThreads) {
    return newIndexer(store, repositoryWriters.get(0), numThreads);
  }

  private static Indexer newIndexer(IndexStore store, RepositoryWriter repoWriter, int numThreads) {
    IndexerConfig settings = new IndexerConfig();
    settings.setIndexServerNumThreads(numThreads);
    return new Indexer(store, repoWriter, settings, null);
  }

  /**
   * Parses, writes and indexes into DEFAULT_BUCKET with one thread, and shuts the indexer down
   * before returning.
   */
  public static void indexMessages(String... messages) throws Exception {
    indexMessages(DEFAULT_BUCKET, 1, messages);
  }

  // the returned indexer is not shutdown
  public static Indexer indexMessagesAndReturnRunningIndexer(String... messages) throws Exception {
    // Passes shutdown=false, so the indexer keeps its threads until the test stops it.
    return indexMessages(indexStore, DEFAULT_BUCKET, 1,
        Arrays.asList(parseMessages(DEFAULT_BUCKET, messages)),
        false);
  }

  /**
   * The overload used here shuts the indexer down before returning it.
   */
  public static Indexer indexMessagesAndReturnIndexer(String... messages) throws Exception {
    return indexMessages(indexStore, DEFAULT_BUCKET, 1,
        Arrays.asList(parseMessages(DEFAULT_BUCKET, messages)));
  }

  /**
   * The int is turned into a bucket id through newBucketId, so 1 names the second default bucket.
   */
  public static void indexMessages(int bucketId, String... messages) throws Exception {
    indexMessages(newBucketId(bucketId), 1, messages);
  }

  /**
   * The messages must already be written at segOffset; only indexing happens here.
   */
  public static void indexMessages(long segOffset, List<LogMessage> parsedMsgs) throws Exception {
    indexMessages(DEFAULT_BUCKET, 1, new Pair<Long, List<LogMessage>>(segOffset, parsedMsgs));
  }

  public static void indexMessages(int bucketId, long segOffset, List<LogMessage> parsedMsgs)
      throws Exception {
    indexMessages(bucketId, 1, new Pair<Long, List<LogMessage>>(segOffset, parsedMsgs));
  }

  public static void indexMessages(BucketId bucketId, int numThreads, String... messages)
      throws Exception {
    Pair<Long, List<LogMessage>> parsedMsgsOffset = parseMessages(bucketId, messages);
    indexMessages(bucketId, numThreads, parsedMsgsOffset);
  }

  public static void indexMessages(int bucketId, int numThreads,
      Pair<Long, List<LogMessage>> parsedMsgsOffset) throws Exception {
    indexMessages(newBucketId(bucketId), numThreads, parsedMsgsOffset);
  }

  public static void indexMessages(BucketId bucketId, int numThreads,
      Pair<Long, List<LogMessage>> parsedMsgsOffset) throws Exception {
    indexMessages(indexStore, bucketId, numThreads, Arrays.asList(parsedMsgsOffset));
  }

  public static void indexMessages(BucketId bucketId, int numThreads,
      List<Pair<Long, List<LogMessage>>> parsedMsgsOffsetList) throws Exception {
    indexMessages(indexStore, bucketId, numThreads, parsedMsgsOffsetList);
  }

  /**
   * Sets the source path of each message to the source at the same position.
   * 
   * @param sources
   *          must have the same size as messages
   */
  public static void setMessageSources(List<LogMessage> messages, String... sources) {
    assertEquals(messages.size(), sources.length);
    for (int i = 0; i < messages.size(); ++i) {
      // Overwrites the placeholder source path that constructMessages set.
      messages.get(i).putToFields("__li_source_path", new StringLogField(sources[i]));
    }
  }

  /**
   * Gives every message the same source path; an empty list is left unchanged.
   */
  public static void setMessageSource(List<LogMessage> messages, String source) {
    for (int i = 0; i < messages.size(); ++i) {
      messages.get(i).putToFields("__li_source_path", new StringLogField(source));
    }
  }

  /**
   * Creates an indexer on the first repository writer and always shuts it down after queueing the
   * messages.
   */
  public static Indexer indexMessages(IndexStore store, BucketId bucketId, int numThreads,
      List<Pair<Long, List<LogMessage>>> parsedMsgsOffsetList) throws Exception {
    Indexer indexer = newIndexer(store, numThreads);
    indexMessages(indexer, store, bucketId, parsedMsgsOffsetList, true);
    return indexer;
  }

  /**
   * Same as the four-argument form, but the caller decides whether the indexer is shut down.
   */
  public static Indexer indexMessages(IndexStore store, BucketId bucketId,
      int numThreads, List<Pair<Long, List<LogMessage>>> parsedMsgsOffsetList,
      boolean shutdown) throws Exception {
    Indexer indexer = newIndexer(store, numThreads);
    indexMessages(indexer, store, bucketId, parsedMsgsOffsetList, shutdown);
    return indexer;
  }

  public static void indexMessages(Indexer indexer, IndexStore store, BucketId bucketId,
      Pair<Long, List<LogMessage>> parsedMsgsOffsetList, boolean shutdown) throws Exception {
    indexMessages(indexer, store, bucketId, Arrays.asList(parsedMsgsOffsetList), shutdown);
  }

  /**
   * Indexes through one indexer chosen at random with RND. When shutdown is true the chosen one is
   * shut down inside the call and the others in the loop below, so all of them end up stopped.
   */
  public static Indexer indexMessages(List<Indexer> indexers, IndexStore store,
      BucketId bucketId, Pair<Long, List<LogMessage>> parsedMsgsOffsetList,
      boolean shutdown) throws Exception {
    final int i = RND.nextInt(indexers.size());
    final Indexer indexer = indexers.get(i);
    indexMessages(indexer, store, bucketId, Arrays.asList(parsedMsgsOffsetList), shutdown);
    if (shutdown) {
      for (int j = 0; j < indexers.size(); ++j) {
        if (i != j) {
          indexers.get(j).shutdown();
        }
      }
    }
    return indexer;
  }

  /**
   * The writer for the bucket is sealed and pointed at the bucket before the indexer starts. Each
   * message list is then split into requests of at most 100 messages. Each request carries the
   * bucket, the segment offset, the chunk and the chunk's start index within the list. With 250
   * messages the chunks are [0,100), [100,200) and [200,250), with start indexes 0, 100 and 200
   * and task infos counting 100, 100 and 50.
   */
  public static void indexMessages(Indexer indexer, IndexStore store,
      BucketId bucketId, List<Pair<Long, List<LogMessage>>> parsedMsgsOffsetList,
      boolean shutdown) throws Exception {
    RepositoryWriter writer = findRepoWriter(bucketId);
    writer.seal(bucketId, bucketId);
    writer.setCurrentBucketId(bucketId);
    int chunkSize = 100;
    final BucketId thisBucketId = new BucketId(bucketId);
    indexer.start();
    for (Pair<Long, List<LogMessage>> msgsOffset : parsedMsgsOffsetList) {
      long offset = msgsOffset.getFirst();
      List<LogMessage> parsedMsgs = msgsOffset.getSecond();
      for (int from = 0; from < parsedMsgs.size(); from += chunkSize) {
        List<LogMessage> msgs =
            parsedMsgs.subList(from, Math.min(from + chunkSize, parsedMsgs.size()));
        indexer.put(new IndexRequest(thisBucketId, offset, msgs, from, getTaskInfoHandler(msgs
            .size())));
      }
    }
    if (shutdown) {
      indexer.shutdown();
    }
    // This reads from the store argument that the messages were indexed into.
    indexDir = store.getIndex(bucketId);
  }

  /**
   * Opens a Lucene reader on the main index directory of the shared indexStore, not of a store
   * passed to indexMessages; the caller is responsible for closing it.
   */
  public static IndexReader getIndexReader(BucketId bucketId) throws IOException {
    return DirectoryReader.open(indexStore.getIndex(bucketId).getMainIndexDirectory());
  }

  /**
   * Uses a 5000 ms timeout.
   */
  public static void waitUntilTrue(Callable<Boolean> task) throws Exception {
    waitUntilTrue(task, 5000); // default timeout 5s
  }

  public static void waitUntilTrue(Callable<Boolean> task, long timeout)
      throws Exception {
    // Turns a false result from GeneralUtils.waitUntilTrue into a JUnit failure that reports the
    // timeout.
    if (!GeneralUtils.waitUntilTrue(task, timeout)) {
      fail("waitUntilTrue timed out after " + timeout);
    }
  }

  // -----------------------------------------------
  // helper functions
  // -----------------------------------------------

  private static void fillInFields(List<LogMessage> messages) {
    // Every message gets the same "no-source-path" value under the source path key.
    for (LogMessage m : messages) {
      m.putToFields("__li_source_path", new StringLogField("no-source-path"));
    }
  }

  /**
   * Parses the XML string with JDOM and returns its root element, the form ParserConfigReader
   * takes.
   */
  protected static Element parseXml(String configStr) throws JDOMException, IOException {
    return new SAXBuilder().build(new StringReader(configStr)).getRootElement();
  }

  /**
   * Walks the main repository file from the end of its header. At each position it asks the reader
   * for the segment there, records the position and jumps to that segment's end. With header
   * length H and segments ending at E1 and then at the file length, the result is [H, E1].
   */
  protected static List<Long> segmentBoundaries(BucketId bucketId) throws Exception {
    List<Long> boundaries = new ArrayList<Long>();
    long pos = RepositoryWriter.HEADER_LENGTH;
    long total = repoStore.getDirectory(bucketId).fileLength(repoReader.repoFileNames.main());
    while (pos < total) {
      RepositoryReader.SegmentAndPosition r = repoReader.getSegmentAndPosition(bucketId, pos);
      boundaries.add(pos);
      pos = r.endPos;
    }
    return boundaries;
  }

  /**
   * expected holds (segment number, message id) pairs, with segment numbers counted from 1. For
   * {2, 5} there must be one result, whose segment offset equals the second segment's start and
   * whose message id is 5. A result without a bucket id throws InvalidParameterException.
   */
  protected static void checkMessagesLocations(MessageSearchResults result, int... expected)
      throws Exception {
    List<MessageIdTimestamp> msgs = result.getMsgIds();
    assertEquals(expected.length / 2, msgs.size());
    for (int i = 0; i < msgs.size(); i++) {
      BucketId b = msgs.get(i).bucketId;
      if (b == null) {
        throw new InvalidParameterException("Bucket ID must be specified");
      }
      List<Long> boundaries = segmentBoundaries(b);
      assertEquals(boundaries.get(expected[i * 2] - 1).longValue(), msgs.get(i).getSegOffset());
      assertEquals(expected[i * 2 + 1], msgs.get(i).msgId);
    }
  }

  /**
   * expected holds triples of (bucket number, segment number, message id). The bucket number is
   * compared with both UUID halves, which matches how newBucketId builds UUID(id, id).
   */
  protected static void checkMessagesLocationsWithIndex(MessageSearchResults result, int... expected)
      throws Exception {
    List<MessageIdTimestamp> msgs = result.getMsgIds();
    assertEquals(expected.length / 3, msgs.size());
    for (int i = 0; i < msgs.size(); i++) {
      UUID uuid = UUID.fromString(msgs.get(i).getBucketId().getUuid());
      List<Long> boundaries = segmentBoundaries(msgs.get(i).getBucketId());
      assertEquals(expected[i * 3], uuid.getMostSignificantBits());
      assertEquals(expected[i * 3], uuid.getLeastSignificantBits());
      assertEquals(boundaries.get(expected[i * 3 + 1] - 1).longValue(), msgs.get(i).getSegOffset());
      assertEquals(expected[i * 3 + 2], msgs.get(i).msgId);
    }
  }

  /**
   * Each call takes a new task id from TASK_ID; nMessages is the size of the chunk the request
   * carries.
   */
  protected static IngestionTaskInfo getTaskInfoHandler(int nMessages) {
    return new IngestionTaskInfo(null, TASK_ID.incrementAndGet(), nMessages);
  }

  /**
   * The int is widened to long for both UUID halves, so 1 gives
   * "00000000-0000-0001-0000-000000000001", and negative ids are sign-extended.
   */
  private static String uuidFromInt(int id) {
    return new UUID(id, id).toString();
  }

  /**
   * The create time equals the id, so buckets built from larger ids also carry later create times.
   */
  public static BucketId newBucketId(int id) {
    return new BucketId().setUuid(uuidFromInt(id)).setCreateTime(id);
  }

  /**
   * Only the UUID string is compared; the create time is not checked.
   */
  public static void assertBucketId(int expectedId, BucketId bucketId) {
    String uuid = uuidFromInt(expectedId);
    assertEquals("Expected bucket ID " + expectedId + " (uuid=" + uuid + ")", uuid,
        bucketId.getUuid());
  }

  /**
   * For n=3 this returns the pattern "a?a?a?aaa" and the content "aaa". Matching such a pattern
   * against its content makes a backtracking regex engine do work that grows exponentially with n.
   */
  public static Pair<String, String> constructSlowPattern(int n) {
    StringBuilder patt = new StringBuilder();
    StringBuilder content = new StringBuilder();
    for (int i = 0; i < n; i++) {
      patt.append("a?");
    }
    for (int i = 0; i < n; i++) {
      patt.append("a");
      content.append("a");
    }
    return new Pair<String, String>(patt.toString(), content.toString());
  }

  /**
   * A cache definition named after this class, with zero megabytes on disk and no persistence.
   */
  public static LICacheConfig.CacheDefine makeCacheConfig() {
    LICacheConfig.CacheDefine cacheConfig = new LICacheConfig.CacheDefine("LogAnalyticsTestBase");
    cacheConfig.setMaxSizeOnDiskMB(0);
    cacheConfig.setPersistent(false);
    return cacheConfig;
  }

  /**
   * Creates one FieldConstraint per regex, in input order, each with a null second argument.
   */
  public List<FieldConstraint> fieldConstraintsFromRegexes(List<String> regexes) {
    final List<FieldConstraint> fieldConstraints = new ArrayList<FieldConstraint>(regexes.size());
    for (final String regex : regexes) {
      fieldConstraints.add(new FieldConstraint(regex, null));
    }
    return fieldConstraints;
  }
  
}
