/*
 * Shared JUnit fixture for LogImporter tests. Once per class it creates a temporary projects root,
 * points FileManager at it, and configures repository access and the reader cache. Before each
 * test it rebuilds a file-system store under cidata/store, a RepositoryWriter with an indexer that
 * ignores requests, one active bucket, a one-line-per-event parser, and a LogImporter with two
 * mutators. Helpers write numbered log files, parse them into unparsed messages and import them
 * synchronously by waiting on the returned future.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.LogAnalyticsTestBase;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.StringLogField;
import com.vmware.loginsight.config.IndexerConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.indexing.IndexRequest;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indexing.MultiBucketWriters;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.BucketStatusChangeContext;
import com.vmware.loginsight.ingestion.BucketStatusListener;
import com.vmware.loginsight.ingestion.BucketStatusListenerCallback;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.leo.LeoProcessor;
import com.vmware.loginsight.ingestion.osi.OsiCountCheck;
import com.vmware.loginsight.inventory.InventoryIngestionMutator;
import com.vmware.loginsight.logparser.EventFinder;
import com.vmware.loginsight.logparser.LogParser;
import com.vmware.loginsight.logparser.LogParserManager;
import com.vmware.loginsight.logparser.ParserConfigReader;
import com.vmware.loginsight.repository.FSRepositoryStore;
import com.vmware.loginsight.repository.FileLogInputSource;
import com.vmware.loginsight.repository.ILogInputSource;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.repository.RepositoryFileNames;
import com.vmware.loginsight.repository.RepositoryReader;
import com.vmware.loginsight.repository.RepositoryWriter;
import com.vmware.loginsight.repository.WriteResult;
import com.vmware.loginsight.repository.WriteResultFuture;
import com.vmware.loginsight.spock.leo.LeoManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

public class LogImporterTestBase {
  /**
   * Applied in setUp as the writer's cap on messages per segment.
   */
  protected static final int NUM_MESSAGES_PER_SEGMENT = 100;

  protected static File projectsRoot;
  protected LogImporter importer;
  protected OsiCountCheck osiCountCheck;
  protected MultiBucketWriters writers;
  protected RepositoryWriter repoWriter;
  protected RepositoryReader reader;
  protected LogParser logParser;
  protected File tempDir;
  protected String tempPath;
  protected FSRepositoryStore repoStore;
  /**
   * Seeded from the clock and incremented for each import, so task ids within one run are
   * distinct.
   */
  protected static final AtomicLong TASK_ID = new AtomicLong(System.currentTimeMillis());

  /**
   * Passed to the importer in setUp; observers is empty unless a subclass adds to it, and mutators
   * gets two entries in setUp.
   */
  protected final List<AbstractLogMessagesObserver> observers = new ArrayList<>();
  protected final List<AbstractLogMessagesMutator> mutators = new ArrayList<>();

  @BeforeClass
  public static void setUpTestCase() throws Exception {
    LoggingConfig.configForConsoleLogging();

    projectsRoot = FileUtils.createTempDirectory("LogImporterTestCase");
    projectsRoot.mkdir();
    // Redirects FileManager to the temporary root, which tearDownTestCase deletes after the class
    // finishes.
    FileManager.resetProjectsRootDirLocation(projectsRoot.getAbsolutePath());
    RepositoryAccessUtils.configure(new RepositoryConfig());
    RepositoryReader.initCache(new RepositoryConfig());
  }

  @AfterClass
  public static void tearDownTestCase() throws Exception {
    if (projectsRoot != null) {
      FileUtils.deleteFile(projectsRoot);
    }
  }

  /**
   * Each line starts a new event (newEvent regex ^.*$), and every event goes to the default entry,
   * whose LogEntry regex matches any text.
   */
  private static String parserConfig = "<logparser" + " path='log-parsers'" +
      " default-event='line-per-event'" +
      " default-entry='default-entry'>" +

      " <event name='line-per-event'>" +
      "  <newEvent regex='^.*$'/>" +
      " </event>" +

      " <entry name='default-entry'>" +
      "  <parser name='LogEntry'>" +
      "   <regex pattern='^.*' />" +
      "  </parser>" +
      " </entry>" +
      "</logparser>";

  @Before
  public void setUp() throws Exception {
    String storePath = FileUtils.join(projectsRoot.getAbsolutePath(), "cidata", "store");
    // Deleting the store first gives each test an empty repository even though the projects root
    // lives for the whole class.
    FileUtils.deleteFile(new File(storePath));
    repoStore = new FSRepositoryStore(Collections.singletonList(storePath));
    repoWriter = new RepositoryWriter(repoStore, new RepositoryFileNames());
    // put is overridden to do nothing, so imports are written through repoWriter but no index
    // requests are processed.
    Indexer indexer =
        new Indexer(null, repoWriter, new IndexerConfig(),
            null) {
          @Override
          public void put(IndexRequest r) throws IOException, InterruptedException {
          }
        };
    writers = new MultiBucketWriters(Collections.singletonList(
        new Pair<RepositoryWriter, Indexer>(repoWriter, indexer)
    ));

    repoWriter.setMaxNumMessagesPerSegment(NUM_MESSAGES_PER_SEGMENT);
    osiCountCheck = new OsiCountCheck();
    BucketId bucketId = LogAnalyticsTestBase.newBucketId(0);
    // Marks bucket 0 active so the writers have a target; the completion callback ignores the
    // outcome.
    writers.onBucketChange(new BucketStatusChangeContext(
        bucketId,
        BucketStatus.ACTIVE,
        0),
        new BucketStatusListenerCallback(bucketId) {
          @Override
          public void onComplete(
              BucketStatusListener handler,
              boolean succeed) {
          }
        });

    Element element = new SAXBuilder().build(new StringReader(parserConfig)).getRootElement();
    ParserConfigReader parserConfigReader = new ParserConfigReader(element, null);
    logParser = new LogParser(parserConfigReader);

    mutators.add(new LeoProcessor(new LeoManager()));
    mutators.add(new InventoryIngestionMutator());

    importer = new LogImporter(writers, -1, mutators, observers);
    // The importer's parser config is assigned directly after construction so it uses the same
    // reader as logParser.
    importer.parserConfigReader = parserConfigReader;

    reader = new RepositoryReader(repoStore, new RepositoryFileNames());

    tempDir = FileUtils.createTempDirectory("logimporter");
    tempPath = tempDir.getAbsolutePath();
  }

  @After
  public void cleanUp() throws Exception {
    // Closes the writer and removes the temporary log files; the store directory is cleared by the
    // next setUp.
    repoWriter.close();
    FileUtils.deleteFile(tempDir);
  }

  protected void writeLogFile(String filename, int nMessages) throws IOException {
    File file = new File(FileUtils.join(tempPath, filename));
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < nMessages; i++) {
      // For nMessages 3 the file holds "Message 0", "Message 1" and "Message 2" on separate lines,
      // which the test parser turns into three events.
      sb.append("Message " + i + "\n");
    }
    FileUtils.writeStringToFile(sb.toString(), file);
  }

  /**
   * Finds events in the file with the test parser, then imports them as an unparsed context tagged
   * with the default parser name, using the file's last-modified time as the fallback timestamp.
   */
  protected List<WriteResult> importLogFromPath(String path) throws IOException {
    ILogInputSource source = new FileLogInputSource(path);
    InputStream is = source.newInputStream();
    EventFinder ef = logParser.createEventFinder(source, is);
    List<UnparsedMessage> messages = ef.findMessages();
    is.close();

    // Task info carries a fresh task id and the number of messages found.
    IngestionTaskInfo task = new IngestionTaskInfo(null, TASK_ID.incrementAndGet(), messages.size());

    return importMessagesAndWait(
        importer,
        MessagesParsingContextHelper.fromUnparsedMessages(
            messages,
            LogParserManager.DEFAULT_PARSER_NAME,
            source.lastModified()
        ),
        task);
  }

  protected static List<WriteResult> importMessagesAndWait(
      LogImporter importer,
      MessagesParsingContext request,
      IngestionTaskInfo taskInfo) throws IOException {
    // Blocks until the write completes; any exception from the future, including interruption, is
    // rethrown wrapped in IOException.
    WriteResultFuture future = importer.importMessages(request, taskInfo);
    try {
      return future.get();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Builds messages with ids 0 to nMessages-1 stored as string fields, matching text and the
   * current time, without going through LogUnitFiller.
   */
  protected List<LogMessage> constructLogMessages(int nMessages) {
    List<LogMessage> msgs = new ArrayList<LogMessage>();
    for (int msgId = 0; msgId < nMessages; msgId++) {
      LogMessage msg = new LogMessage();
      msg.putToFields("__li_msgid", new StringLogField(String.valueOf(msgId)));
      msg.setOriginalText("This is message " + msgId);
      msg.setTimestamp(System.currentTimeMillis());

      msgs.add(msg);
    }
    return msgs;
  }
}
