/*
 * Base class for repository tests that gives each test a fresh temporary projects root, a
 * repository store and a fixed repository configuration. setUp must run first because
 * RepositoryTestWriter takes repoStore when it is built. newTestWriter attaches each writer to its
 * own started BucketManager and records both, so tearDown can close and stop them before deleting
 * the temporary directory. The helpers build message lists whose ids can be compared with msgIds.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.StringLogField;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.indexing.MultiBucketWriters;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.BucketManager;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.IIngestionAlertSender;
import com.vmware.loginsight.ingestion.IngestionAlertSender;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Helper functions for repository tests.
 *
 */
public class RepositoryTestBase {

    private static final Logger logger = CustomLogger.getLogger(RepositoryTestBase.class);

    protected static final int NUM_MESSAGES_PER_SEGMENT = 100;

    protected static final long MIN_BUCKET_SIZE = 20_000;

    protected static final long MAX_BUCKET_SIZE = 20_000;

    protected static final int EXPECTED_BUCKETS = 6;

    protected static final long MAX_REPO_SIZE = 141_400;

    protected static File projectsRoot;
    protected static Random randomizer;

    protected RepositoryStore repoStore;

    protected final List<BucketManager> bucketMgrs = new ArrayList<BucketManager>();
    protected final List<RepositoryWriter> openedWriters = new ArrayList<RepositoryWriter>();

    @BeforeClass
    public static void setUpTestCase() {
        LoggingConfig.configForConsoleLogging();

        // Dividing the milliseconds by 36,000 gives a seed that changes every 36 seconds; printing
        // it lets a failing run be repeated with the same seed.
        long seed = System.currentTimeMillis() / 3600 / 10;
        System.err.println("randomize seed = " + seed);
        randomizer = new Random(seed);
    }

    @Before
    public void setUp() throws Exception {
        logger.info("Begin test");
        projectsRoot = FileUtils.createTempDirectory(getClass().getSimpleName());
        // Deleting and recreating the directory makes each test start from an empty folder.
        FileUtils.deleteFile(projectsRoot);
        projectsRoot.mkdir();
        // File lookups point at the temporary root before the store and configuration are created.
        FileManager.resetProjectsRootDirLocation(projectsRoot.getAbsolutePath());

        repoStore = newRepositoryStore();

        // use a fixed bucket setting for the tests

        RepositoryConfig config = new RepositoryConfig();
        config.setMaxRepositorySize(MAX_REPO_SIZE);
        config.setMinAllocatedRepositorySize(0);
        config.setReservedSpacePercentage(1.0);
        // Equal minimum and maximum bucket sizes give each bucket the same 20,000 limit.
        config.setMinBucketSize(MIN_BUCKET_SIZE);
        config.setMaxBucketSize(MAX_BUCKET_SIZE);

        // only one writer per partition
        config.setWritersPerPartition(1);

        RepositoryAccessUtils.configure(config);
    }

    @After
    public void tearDown() throws Exception {
        // Each RepositoryTestWriter close also stops its BucketManager, so the next loop stops the
        // managers a second time.
        for (RepositoryWriter w : openedWriters) {
            w.close();
        }
        for (BucketManager b : bucketMgrs) {
            b.stop();
        }
        openedWriters.clear();
        bucketMgrs.clear();
        repoStore = null;

        if (projectsRoot != null) {
            FileUtils.deleteFile(projectsRoot);
        }

        logger.info("End test");
    }

    /**
     * RAM-backed by default; subclasses override this to run the tests against another store.
     */
    protected RepositoryStore newRepositoryStore() throws Exception {
        return new RAMRepositoryStore();
    }

    protected RepositoryTestWriter newTestWriter() throws Exception {
        return newTestWriter(new RepositoryTestWriter(), true, true);
    }

    protected RepositoryTestWriter newTestWriter(RepositoryTestWriter writer,
                                                 boolean enableArchiving, boolean enableRetiring)
    throws Exception {
        // The writer is recorded first so tearDown closes it even if setting up the manager
        // throws.
        openedWriters.add(writer);

        // All alerts are ignored, so tests do not depend on alert delivery.
        IIngestionAlertSender alertSender = new IngestionAlertSender() {
            @Override public void raiseOutOfDiskAlert(long allocatedSpace, long freeSpace) { }
            @Override public void raiseCorruptBucketsAlert(Collection<BucketId> corruptBuckets) { }
            @Override public void raisePendingArchivesAlert(int pendingArchivings) { }
            @Override public void raiseRepositoryRetentionAlert(long retentionTimeSecs, long totalStorage,
                    long usedStorage, long growthRatePerSec) { }
            @Override public void raiseBucketRotateAlert(long rotateTimeSecs, long retentionTimeSecs,
                    long repositorySizeLimit, long availableSize) { }
            @Override public void raiseDiskSpaceChangeAlert(long previousSize, long currentSize) { }
            @Override public void raiseDroppedMessageAlert(long now, long currentDropped) { }
        };

        MultiBucketWriters mbw = new MultiBucketWriters(Arrays.asList(new Pair(writer, null)));
        BucketManager bucketMgr = new BucketManager(null, null, mbw, alertSender,
                () -> { }, new BucketIndex(true), Long.MAX_VALUE, Long.MAX_VALUE, 10_000);

        // use the test writer as the handler for any types
        bucketMgr.registerHandler(BucketStatus.ACTIVE, writer);
        // ACTIVE and INACTIVE buckets always go to the test writer; when a flag below is false, no
        // handler is registered for that status.
        bucketMgr.registerHandler(BucketStatus.INACTIVE, writer);

        if (enableArchiving) {
            bucketMgr.registerHandler(BucketStatus.ARCHIVING, writer);
        }

        if (enableRetiring) {
            bucketMgr.registerHandler(BucketStatus.RETIRING, writer);
        }

        bucketMgr.start();

        // Set after start; writeMessages and close call through this field, so neither may run
        // before newTestWriter returns.
        writer.bucketMgr = bucketMgr;
        bucketMgrs.add(bucketMgr);

        return writer;
    }

    protected RepositoryReader newTestReader() throws Exception {
        return new RepositoryReader(repoStore, new RepositoryFileNames());
    }

    protected class RepositoryTestWriter extends RepositoryWriter {

        BucketManager bucketMgr;
        /**
         * Uses the enclosing test's repoStore, so it must be built after setUp.
         */
        RepositoryTestWriter() { super(RepositoryTestBase.this.repoStore, new RepositoryFileNames()); }
        @Override
        public List<WriteResult> writeMessages(List<LogMessage> messages) throws IOException {
            // Running the manager's periodic check before each batch makes bucket rotation happen
            // at predictable points during a test.
            bucketMgr.performPeriodicalCheck();
            return super.writeMessages(messages);
        }
        @Override
        public void close() {
            // The manager stops before the underlying writer closes; an interrupt is printed and
            // the close still goes ahead.
            try {
                bucketMgr.stop();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.close();
        }
    }

    /**
     * Returns from inclusive to exclusive: msgIds(3, 6) gives [3, 4, 5]; a to below from gives a
     * negative capacity, which ArrayList rejects with IllegalArgumentException.
     */
    protected static List<Integer> msgIds(int from, int to) {
        List<Integer> ids = new ArrayList<Integer>(to-from);
        for (int i=from; i<to; ++i) {
            ids.add(i);
        }
        return ids;
    }

    protected List<LogMessage> constructLogMessages(int nMessages) {
        return constructLogMessages(nMessages, 0);
    }

    /**
     * Ids run from startId to startId + nMessages - 1 and are stored in the __li_msgid field. The
     * text ends with 100 random ASCII characters, so messages are similar in size but differ in
     * content. No timestamp is set.
     */
    protected List<LogMessage> constructLogMessages(int nMessages, int startId) {
        List<LogMessage> msgs = new ArrayList<LogMessage>();
        for (int msgId = startId; msgId < nMessages + startId; ++msgId) {
            LogMessage msg = new LogMessage();
            msg.putToFields("__li_msgid", new StringLogField(String.valueOf(msgId)));
            msg.setOriginalText("This is message " + msgId + " " + RandomStringUtils.randomAscii(100));
            msgs.add(msg);
        }
        return msgs;
    }

}
