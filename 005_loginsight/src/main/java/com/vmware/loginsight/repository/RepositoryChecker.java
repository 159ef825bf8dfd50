/*
 * Scans a bucket's repository files (a main blob and a partial segment) for broken record framing,
 * and can cut those files back to their last consistent point. check runs doCheck, which first
 * checks the main blob and then the partial segment, filling one CheckResult with sizes and
 * corrupt positions. fix takes that result and truncates or deletes files through fixFile.
 * fixIndex separately rebuilds a bucket's index by replaying every stored record into an Indexer
 * and swapping the result into place. main parses options, picks buckets, and either reindexes
 * them or checks them and optionally fixes them, exiting with 0 or 1.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.IndexerConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.indexing.FSIndexStore;
import com.vmware.loginsight.indexing.IndexRequest;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.BucketInfo;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * Repository checker check and fix the repository files.
 *
 */
public class RepositoryChecker {

  private static final Logger logger = CustomLogger.getLogger(RepositoryChecker.class);

  /**
   * Tag passed when a decompressed segment is handed back to the reader's pool; it evaluates to
   * "RepositoryChecker".
   */
  static final String SEGMENT_ID = RepositoryChecker.class.getSimpleName();

  /**
   * Store that check and fix resolve bucket directories from; fixIndex uses it only to find the
   * bucket's path.
   */
  final RepositoryStore repoStore;

  /**
   * After a check, the result is saved here.
   * Hold all the information needed in order to fix the corresponding bucket.
   */
  public static class CheckResult {
    public BucketId bucketId;
    public RepositoryFileNames fileNames;

    /**
     * true if the bucket is clean.
     * When it is not clean, one or both "corruptPosInXXX" is set with the position
     * to truncate at.
     */
    public boolean clean = true;

    /**
     * Length of the main file, or HEADER_LENGTH when the main file does not exist.
     */
    public long mainBlobSize;
    /**
     * For both corrupt positions, -1 means untouched, 0 means fixFile deletes the whole file, and
     * a positive value is the length the file is cut to.
     */
    public long corruptPosInMain = -1;
    /**
     * Length of the partial file, or 0 when it does not exist.
     */
    public long partialSegSize;
    public long corruptPosInPartial = -1;

    /**
     * The last error met while checking; fixFile logs it when it deletes a file.
     */
    public Exception exception;

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append("bucket=").append(bucketId).append('\n');
      s.append("clean=").append(clean).append('\n');
      s.append("mainBlobSize=").append(mainBlobSize).append('\n');
      s.append("corruptPosInMain=").append(corruptPosInMain).append('\n');
      s.append("partialSegSize=").append(partialSegSize).append('\n');
      s.append("corruptPosInPartial=").append(corruptPosInPartial).append('\n');
      // With no exception the text ends in a bare "null", with no "exception=" label.
      if (exception != null) {
        s.append("exception=").append(exception.getMessage());
      } else {
        s.append("null");
      }
      return s.toString();
    }
  }

  public RepositoryChecker(RepositoryStore repoStore) {
    this.repoStore = repoStore;
  }

  /**
   *
   * @param bucketId the bucket to check
   * @return the check result
   */
  public CheckResult check(BucketId bucketId) {
    // Any exception escaping doCheck marks the bucket corrupt at position 0 in both files, so a
    // later fix deletes whatever files exist.
    CheckResult r = new CheckResult();
    try {
      doCheck(bucketId, r);
    } catch (Exception e) {
      r.exception = e;
      r.clean = false;
      r.corruptPosInMain = 0;
      r.corruptPosInPartial = 0;
    }
    return r;
  }

  /**
   * Fix the given bucket, using the result of the {@link #check(BucketId)}.
   * "fix" means "truncating the corrupt condition", but not trying to
   * repair the corrupt data.
   *
   * @param result the result of the check
   */
  public void fix(CheckResult result) throws IOException {
    // fileNames is set only once doCheck finds at least one file. The names are tested before
    // clean, so a clean result from a bucket with no files is rejected here rather than skipped;
    // main passes only non-clean results.
    if (result.bucketId == null || result.fileNames == null) {
      throw new IllegalArgumentException("Can only fix a repository bucket that was fully checked");
    }
    if (result.clean) { // clean, nothing to fix
      return;
    }
    RepositoryDirectory dir = repoStore.getDirectory(result.bucketId);
    if (dir == null) {
      return;
    }

    // After the main blob is cut, the partial segment is kept only if it still starts exactly
    // where the main blob now ends.
    if (result.corruptPosInMain >= 0) {
      // main blob corrupted
      fixFile(dir, result.fileNames.main(), result.corruptPosInMain, result.exception);
      // If fixFile deleted the main file (corrupt position 0), the blob is treated as header-only,
      // so the partial must start at HEADER_LENGTH.
      long offset = RepositoryWriter.HEADER_LENGTH;
      if (dir.fileExists(result.fileNames.main())) {
        offset = dir.fileLength(result.fileNames.main());
      }

      RepositoryReader reader = new RepositoryReader(repoStore);
      boolean killPartial = false;
      try {
        // A null result or a read error means the partial does not continue from the new end of
        // the main blob, and it is deleted outright.
        killPartial = null == reader.tryRetrieveFromPartialSegment(result.bucketId, offset);
      } catch (IOException e) {
        killPartial = true;
      }

      if (dir.fileExists(result.fileNames.partial())) {
        if (killPartial) {
          fixFile(dir, result.fileNames.partial(), 0, result.exception);
        } else if (result.corruptPosInPartial >= 0) {
          // partial segment corrupted
          fixFile(dir, result.fileNames.partial(), result.corruptPosInPartial, result.exception);
        }
      }
    } else if (result.corruptPosInPartial >= 0) {
      // partial segment corrupted
      fixFile(dir, result.fileNames.partial(), result.corruptPosInPartial, result.exception);
    }

  }

  /**
   * Cuts one file: a position of 0 deletes it, any other position sets its length. A file shorter
   * than the requested length is an error rather than being extended.
   */
  private void fixFile(RepositoryDirectory dir, String name, long corruptPos, Exception details)
      throws IOException {
    if (corruptPos == 0) { // the corrupted is near the beginning, nuke the file completely.
      logger.warn("Nuking " + name + " in " + dir + " because of", details);
      dir.deleteFile(name);
    } else {
      if (dir.fileLength(name) < corruptPos) {
        throw new IOException(
            "Unexpected length for " + name + ": " + dir.fileLength(name) + " < " + corruptPos);
      }

      IndexOutput output = null;
      try {
        output = dir.openOutput(name, IOContext.DEFAULT);
        output.setLength(corruptPos);
      } catch (IOException e) {
        throw e;
      } finally {
        if (output != null) {
          output.close();
        }
      }
    }
  }

  /**
   * Records the bucket id first, so even an early return leaves a result naming the bucket.
   */
  private void doCheck(BucketId bucketId, CheckResult result) throws IOException {
    RepositoryReader reader = new RepositoryReader(repoStore);

    result.bucketId = bucketId;
    RepositoryDirectory bucketDir = repoStore.getDirectory(bucketId);
    // A missing directory, or one with neither file, counts as clean and leaves fileNames null.
    if (bucketDir == null ||
        (!bucketDir.fileExists(reader.repoFileNames.main()) && !bucketDir.fileExists(reader.repoFileNames.partial()))) {
      // no main and no partial? clean this bucket.
      result.clean = true;
      return;
    }
    result.fileNames = reader.repoFileNames;

    // The partial check reads clean and corruptPosInMain from the main check, so this order is
    // required.
    try {
      checkMainBlob(bucketDir, reader, bucketId, result);
      checkPartialSeg(bucketDir, reader, bucketId, result);
    } finally {
      reader.close();
    }
  }

  private void checkMainBlob(
      RepositoryDirectory bucketDir,
      RepositoryReader reader,
      BucketId bucketId,
      CheckResult result) throws IOException {
    // A missing main file is treated as a header-only blob, which makes the partial check expect
    // its segment to start at HEADER_LENGTH.
    if (!bucketDir.fileExists(reader.repoFileNames.main())) {
      // the bucket is still new, no data yet
      result.mainBlobSize = RepositoryWriter.HEADER_LENGTH;
      return;
    }

    result.mainBlobSize = bucketDir.fileLength(reader.repoFileNames.main());
    if (result.mainBlobSize == RepositoryWriter.HEADER_LENGTH) {
      // only header, no data yet
      return;
    }

    // try to read the first segment. If we get an exception, something is obviously the matter.
    RepositoryReader.DecompressedSegment seg = null;
    try {
      // Any failure to decompress the first record marks the whole main file for deletion.
      seg = reader.getDecompressedSegmentInMain(bucketId, RepositoryWriter.HEADER_LENGTH);
    } catch (IOException e) {
      result.clean = false;
      result.corruptPosInMain = 0;
      result.exception = e;
      return;
    } finally {
      if (seg != null) {
        RepositoryReader.returnDecompressedSegmentToPool(seg, SEGMENT_ID);
      }
    }
    if (result.mainBlobSize == RepositoryWriter.HEADER_LENGTH) {
      // only header, no data yet
      return;
    }

    IndexInput input = null;

    // check that the last record's checkpoint matches the last known good pos.
    try {
      input = bucketDir.openInput(reader.repoFileNames.main(), IOContext.READ);
      input.seek(input.length() - 8);
      long checksum = input.readLong();
      // pos is at the beginning of the record. The record's layout is:
      // [data len int] [data in compressed flavor] ... [pos]
      input.seek(checksum);
      // The stored int counts the trailing 8-byte long. For example, a record at position P whose
      // int is 108 has 100 data bytes, and its trailing long sits at P+104.
      int dataLength = input.readInt() - 8;
      input.seek(checksum + 4 + dataLength);
      long actual = input.readLong();
      if (actual != checksum) {
        result.clean = false;
      }
    } catch (Exception e) {
      result.clean = false;
      result.exception = e;
    }

    // Clean here means the last record pointed back to its own start; input is open, because any
    // exception would have cleared clean.
    if (result.clean) {
      input.close();
      return;
    }

    // The file could not even be opened, so the whole main file is marked for deletion.
    if (input == null) {
      result.clean = false;
      result.corruptPosInMain = 0;
      return;
    }

    // go over each record checking the positions
    long pos = RepositoryWriter.HEADER_LENGTH;
    // Slow path: walk every record from the header. The first record whose trailer does not equal
    // its start becomes the truncation point, which keeps all earlier records.
    try
    {
      while (pos < result.mainBlobSize) {
        input.seek(pos);
        int dataLength = input.readInt() - 8;
        input.seek(pos + 4 + dataLength);
        long checksum = input.readLong();
        if (checksum != pos) {
          result.corruptPosInMain = pos;
          return;
        }
        // Advances by 4 + (n-8) + 8 bytes. In the example above, the next record starts at P+112.
        pos = pos + 4 + dataLength + 8;
      }
    }
    catch (Exception e) {
      // A read past the end or a bad length stops the walk at the record being read, so truncation
      // keeps only the records before it.
      result.corruptPosInMain = pos;
      result.exception = e;
      return;
    } finally {
      input.close();
    }
  }

  /**
   * Checks the partial file, which holds a header, then the main-blob offset it continues from,
   * then records in the same framing as the main blob.
   */
  private void checkPartialSeg(
      RepositoryDirectory bucketDir, RepositoryReader reader, BucketId bucketId, CheckResult result)
      throws IOException {
    if (!bucketDir.fileExists(reader.repoFileNames.partial())) {
      result.partialSegSize = 0L;
      return;
    }

    result.partialSegSize = bucketDir.fileLength(reader.repoFileNames.partial());

    // try to read using tryRetrieveFromPartialSegment. Any exception is a bad news.
    long offset = result.clean ? result.mainBlobSize : result.corruptPosInMain;

    // The offset is where the main blob ends: its full size if it is still clean, otherwise its
    // corrupt position. The segment read from the partial must reach exactly the partial file's
    // length.
    try {
      RepositoryReader.SegmentAndPosition sap = reader.tryRetrieveFromPartialSegmentFromFile(bucketId, offset);
      if (sap == null || sap.endPos != result.partialSegSize) {
        result.clean = false;
      }

    } catch (IOException e) {
      result.clean = false;
    }

    // Returns only when both files are clean; after a main-blob failure the partial is always
    // examined in detail.
    if (result.clean) {
      return;
    }

    // Open the file, verify the this matches the last known good pos.
    IndexInput input = null;
    try {
      input = bucketDir.openInput(reader.repoFileNames.partial(), IOContext.READ);
      reader.verifyHeader(input);

      // The long after the header must equal the expected main-blob end. Otherwise the partial
      // belongs to different main content, and the whole file is marked for deletion.
      long offset2 = input.readLong();
      if (offset2 != offset) {
        result.clean = false;
        result.corruptPosInPartial = 0;
      }
    } catch (IOException e) {
      result.clean = false;
      result.corruptPosInPartial = 0;
      result.exception = e;
    }

    if (result.clean) {
      input.close();
      return;
    }

    if (input == null) {
      result.clean = false;
      result.corruptPosInPartial = 0;
      return;
    }

    // go over each record, compare the position in the check-sum
    long pos = RepositoryWriter.HEADER_LENGTH + 8;
    try
    {
      while (pos < result.partialSegSize) {
        input.seek(pos);
        int dataLength = input.readInt() - 8;
        input.seek(pos + 4 + dataLength);
        long checksum = input.readLong();
        if (checksum != pos) {
          result.corruptPosInPartial = pos;
          return;
        }
        pos = pos + 4 + dataLength + 8;
      }
    }
    catch (Exception e) {
      result.corruptPosInPartial = pos;
      result.exception = e;
      return;
    } finally {
      input.close();
    }
  }

  /**
   * Rebuilds the indexes from the content of the repository.
   */
  public void fixIndex(BucketId bucketId) throws IOException {
    // bucketPath is the parent of the bucket's repository directory. The sibling folders index,
    // index-bak and repair are all placed under it.
    String repoPath = repoStore.getDirectory(bucketId).toString();
    logger.info("Fixing index for: " + repoPath);
    File repoPathFile = new File(repoPath);
    String bucketPath = repoPathFile.getParent();
    long startTimeMs = System.currentTimeMillis();
    long messages = 0;
    // Reading goes through a fresh file-system store built from the configured bucket locations,
    // not through repoStore.
    RepositoryStore store =
        new FSRepositoryStore(RepositoryAccessUtils.getBucketStoreLocations());
    RepositoryReader repoReader = new RepositoryReader(store, new RepositoryFileNames());

    IndexerConfig settings = new IndexerConfig();
    // 10,000,000 ms is about 2.8 hours between timed commits, so the rebuilt index is committed by
    // the explicit flushAllTasksAndCommit below.
    settings.setCommitIntervalMs(10000000L);
    RepositoryWriter repoWriter = new RepositoryWriter(store);

    BucketIndex bucketIndex = new BucketIndex(false, 0L);
    store.getDirectory(bucketId);
    // The indexer writes into repair/<uuid>/index, which is later renamed over index.
    FSDirectory repairDir = Directories.openFSDirectory(Indexer.getIndexDirectoryInStore(bucketPath + "/repair"));
    
    // bucketPath + "/repair" contains the uuid folder, which then contains the index folder.
    String repairPath = bucketPath + "/repair";
    File repairRepoFile = new File(repairPath);
    File repoIndexFile = new File(bucketPath + "/index");
    File indexRepairedFile = new File(repairPath + "/" + bucketId.getUuid() + "/index");
    File repairBackupFile = new File(bucketPath + "/index-bak");
    
    // Leftovers from an earlier run are removed so the renames below do not meet existing targets.
    FileUtils.forceDeleteFile(repairBackupFile);
    FileUtils.forceDeleteFile(repairRepoFile);

    IndexStore indexStore = new FSIndexStore(repairDir, bucketIndex.getDirectory());
    Indexer indexer = new Indexer(indexStore, repoWriter, settings, null);
    indexer.setIndexingTasksPoolSize(8);
    logger.info("starting indexer");
    indexer.start();

    boolean committed = false;
    // go over each record and replay into the indexer.
    try {
      long mainLength = repoReader.getBucketFileLength(bucketId, repoReader.repoFileNames.main());
      long pos = RepositoryWriter.HEADER_LENGTH;
      long taskId = 0;
      // Replays the main blob one segment at a time. Each segment becomes one IndexRequest keyed
      // by its start position with a rising task id, and the loop stops at the first position the
      // reader cannot return.
      while (pos < mainLength) {
        RepositoryReader.SegmentAndPosition r = repoReader.getSegmentAndPosition(bucketId, pos);
        if (r == null) {
          break;
        }
        IngestionTaskInfo taskInfo = new IngestionTaskInfo(null, taskId++, r.messages.size());
        indexer.put(new IndexRequest(bucketId, pos, r.messages, 0, taskInfo));
        pos = r.endPos;
        messages += r.messages.size();
      }
      // the partial file, too
      RepositoryReader.SegmentAndPosition partial =
          repoReader.tryRetrieveFromPartialSegment(bucketId, mainLength);
      if (partial != null) {
        IngestionTaskInfo taskInfo = new IngestionTaskInfo(null, taskId++, partial.messages.size());
        indexer.put(new IndexRequest(bucketId, pos, partial.messages, 0, taskInfo));
        messages += partial.messages.size();
      }
    } catch (InterruptedException e) {
      throw new IOException(e);
    } finally {
      repoReader.close();
      // The indexer is flushed and shut down even if reading failed. If the commit fails, the
      // directory swap below is skipped.
      try {
        logger.debug("committing index to disk");
        indexer.flushAllTasksAndCommit();
        committed = true;
        logger.debug("shutting down indexer");
        indexer.shutdown();
      } catch (Exception ex) {
        logger.error("exception shutting down indexer", ex);
      }
    }
    if (!committed) {
      throw new IOException("Index commit failed for " + repoPath + ", keeping the current index");
    }

    logger.debug("renaming " + repoIndexFile + " to " + repairBackupFile);
    // The swap is index to index-bak, then repair/<uuid>/index to index. If the second rename
    // fails, the backup is renamed back, so index is replaced only by a fully committed rebuild.
    if (repoIndexFile.renameTo(repairBackupFile)) {
      logger.debug("renaming " + indexRepairedFile + " to " + repoIndexFile);
      if (!indexRepairedFile.exists()) {
        logger.error(" missing " + indexRepairedFile);
      }
      if (indexRepairedFile.renameTo(repoIndexFile)) {
        logger.debug("rename succeed, deleting " + repairBackupFile + " and " + repairRepoFile);
        FileUtils.forceDeleteFile(repairBackupFile);
        FileUtils.forceDeleteFile(repairRepoFile);
      } else {
        logger.error("rename failed, reverting index from backup");
        repairBackupFile.renameTo(repoIndexFile);
      }
    } else {
      // The old index could not be moved aside, so it stays in place and the repair folder is left
      // on disk.
      logger.error("rename failed, skipping");
    }

    long elapsedMs = System.currentTimeMillis() - startTimeMs;
    // 1000. forces floating-point division. For example, 5000 messages in 2000 ms gives 2500.0
    // messages/second.
    logger.debug(String.format("repaired index for %d messages in %dms, %.1f messages/second",
        messages, elapsedMs, (1000. * messages / elapsedMs)));

  }

  /**
   * Fields are bound by name: main asks the options database for "fix", "reindex" and "buckets".
   */
  public static class RepositoryCheckerCmdOptions {
    @CliOption(
        shortOption = "F",
        longOption = "fix",
        description = "Fix the corrupt repository buckets",
        hasArg = false,
        isRequired = false
    )
    public boolean fix;

    @CliOption(
        shortOption = "R",
        longOption = "reindex",
        description = "reindex the repository buckets",
        hasArg = false,
        isRequired = false
    )
    public boolean reindex;

    @CliOption(
        shortOption = "b",
        longOption = "buckets",
        description = "The comma-separated list of buckets to check and fix "
            + "(all buckets will be checked if this option is not set)",
        hasArg = true,
        isRequired = false
    )
    public String buckets;
  }

  /**
   * Utility program to check and fix buckets.
   * Typical usage:
   * $VMWARE_BASE/bin/loginsight -m=repair -- repo-checker --fix --buckets=4eca19a1-fa61-449a-8680-1e1ee4da4459
   * The exit code of this program can be:
   * 0 all buckets checked are in good shape (either originally, or after the "fix")
   * 1 at least one bucket couldn't be fixed
   * @param args Command line arguments. If unset, inspect all available buckets
   */
  public static void main(String[] args) throws Exception {
    LoggingConfig.configForConsoleLogging(Level.DEBUG);
    CommandLineAction<RepositoryCheckerCmdOptions> cli =
        new CommandLineAction<>(
            RepositoryCheckerCmdOptions.class,
            "repo-checker",
            "Utility that checks and fixes repository buckets.\n"
                + "WARNING:\n * THIS UTILITY IS FOR EXPERT USE ONLY.\n"
                + " * Log Insight MUST be stopped before running this utility."
        );
    try {
      // Unparseable arguments end the process with exit code 1 before any bucket is touched.
      cli.handle(args);
    } catch (Exception e) {
      logger.error("Invalid command: " + e.getMessage());
      System.exit(1);
    }

    boolean fix = cli.optionsDb().isOptionPresentByField("fix");
    boolean reindex = cli.optionsDb().isOptionPresentByField("reindex");

    // The reader cache and access utilities must be configured before any FSRepositoryStore is
    // built from the bucket store locations.
    RepositoryConfig config = ConfigReader.getConfigSection(RepositoryConfig.class);
    RepositoryReader.initCache(config);
    RepositoryAccessUtils.configure(config);

    BucketIndex bucketIndex = new BucketIndex(false);
    // Maps each uuid to its BucketId, so the --buckets values are matched against uuids.
    Map<String, BucketId> allBuckets = new HashMap<>();
    for (BucketId id : bucketIndex.getAllBucketIds()) {
      allBuckets.put(id.getUuid(), id);
    }
    bucketIndex.close();
    logger.info("Buckets: " + allBuckets.size());
    Set<BucketId> bucketIds = new TinySet<BucketId>();

    if (cli.optionsDb().isOptionPresentByField("buckets")) {
      // Only the whole string is trimmed. An id with a space after its comma does not match any
      // uuid exactly, so it is logged and skipped.
      String[] ids = cli.configuration().buckets.trim().split(",");
      for (String id : ids) {
        if (allBuckets.containsKey(id)) {
          bucketIds.add(allBuckets.get(id));
        } else {
          logger.error("Skipping invalid bucket " + id);
        }
      }
    } else {
      bucketIds.addAll(allBuckets.values());
    }

    // An empty selection, whether none exist or none matched, exits with code 1.
    if (bucketIds.isEmpty()) {
      logger.info("Not bucket.");
      System.exit(1);
    }

    RepositoryChecker checker = new RepositoryChecker(
        new FSRepositoryStore(RepositoryAccessUtils.getBucketStoreLocations()));

    // --reindex takes precedence over checking and fixing. It rebuilds every selected bucket and
    // exits 0, and an IOException from fixIndex propagates out of main instead.
    if (reindex) {
      for (BucketId b : bucketIds) {
        checker.fixIndex(b);
      }
      System.exit(0);
    }

    Map<BucketId, CheckResult> corrupted = new HashMap<>();
    boolean allOkay = true;

    for (BucketId b : bucketIds) {
      CheckResult r = checker.check(b);
      String message = "Checking "
          + b.getUuid() + " (created at " + BucketInfo.niceBucketCreateTime(b) + ") ... ";
      if (r.clean) {
        logger.debug(message + "CLEAN");
        continue;
      }

      corrupted.put(b, r);
      allOkay = false;
      // Logged as "mainCorrupt/mainSize partialCorrupt/partialSize", where -1 means that file was
      // not marked.
      logger.error(message + "CORRUPT "
          + String.format("%d/%d %d/%d", r.corruptPosInMain, r.mainBlobSize, r.corruptPosInPartial, r.partialSegSize),
          r.exception);
    }

    // When fixing, the exit status depends only on whether each fix succeeded. Without --fix, any
    // corrupt bucket gives exit code 1.
    if (fix && !corrupted.isEmpty()) {
      allOkay = true;
      logger.info("Fixing corrupted buckets.");
      for (BucketId b : corrupted.keySet()) {
       String message = "Fixing " + b + " ... ";
          try {
            checker.fix(corrupted.get(b));
            logger.debug(message + "FIXED");
          } catch (IOException e) {
            allOkay = false;
            logger.error(message + "NOT FIXED " + e.getMessage());
          }
      }
    }

    System.exit(allOkay ? 0 : 1);
  }

}
