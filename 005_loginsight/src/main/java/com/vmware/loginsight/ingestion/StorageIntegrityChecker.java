/*
 * Command-line utility that checks, and on request repairs, the bucket metadata index and the
 * repository and index data of the most recent buckets. main parses options, sends logging to a
 * file, builds one repository store and one index store per store location, then hands off to
 * checkAndFix. checkAndFix first verifies the bucket index (rebuilding it with fixBucketIndex if
 * needed), then checks the newest buckets, gathers the corrupt ones and fixes them after
 * confirmation. Results from checkBuckets pair with their buckets by list position, which
 * fixBuckets relies on. Nearly every outcome ends the process with exit code 0 or 1.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.ConsoleUtils;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.indexing.FSIndexStore;
import com.vmware.loginsight.indexing.IndexChecker;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.FSRepositoryStore;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.repository.RepositoryChecker;
import com.vmware.loginsight.repository.RepositoryReader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.FSDirectory;

public class StorageIntegrityChecker {
  private static final Logger logger = CustomLogger.getLogger(StorageIntegrityChecker.class);

  public final FSRepositoryStore repoStore;
  public final List<FSIndexStore> indexStores;

  /**
   * Per-bucket check result: one repository result plus one index result per index store checked;
   * fixBucket reads both.
   */
  public static class CorruptState {
    public RepositoryChecker.CheckResult repoResult;
    public List<IndexChecker.CheckResult> indexResult;
  }

  public StorageIntegrityChecker(FSRepositoryStore repoStore, List<FSIndexStore> indexStores) {
    this.repoStore = repoStore;
    this.indexStores = indexStores;
  }

  /**
   * The bucket index counts as readable only if every bucket id loads; any IOException during
   * loading yields false. close runs in finally, and an IOException from close itself propagates.
   */
  public boolean checkBucketIndex() throws IOException {
    BucketIndex bucketIndex = new BucketIndex(false, 0);
    try {
      bucketIndex.getAllBucketIds();
      return true;
    } catch (IOException e) {
      logger.debug("Failed to load buckets information", e);
      return false;
    } finally {
      bucketIndex.close();
    }
  }

  public List<CorruptState> checkBuckets(List<BucketId> buckets) throws IOException {
    // Samples rather than reading every document: 2 is passed as docCountPercentageToCheck and
    // 100000 as minDocsToCheck.
    return checkBuckets(buckets, 2, 100000);
  }

  public List<CorruptState> checkBuckets(List<BucketId> buckets, int docCountPercentageToCheck, long minDocsToCheck)
      throws IOException {
    // Null or empty input yields an immutable empty list.
    if (buckets == null || buckets.size() == 0) {
      return Collections.emptyList();
    }
    List<CorruptState> results = new ArrayList<CorruptState>();
    for (BucketId b : buckets) {
      results.add(checkBucket(b, docCountPercentageToCheck, minDocsToCheck));
    }
    return results;
  }

  public void fixBuckets(List<BucketId> buckets, List<CorruptState> states) throws IOException {
    // States are matched to buckets by index, so both lists must come from the same checkBuckets
    // call in the same order.
    if (buckets.size() != states.size()) {
      throw new IllegalArgumentException("Mismatch buckets information and corrupt states");
    }
    for (int i = 0; i < buckets.size(); ++i) {
      fixBucket(buckets.get(i), states.get(i));
    }
  }

  protected void fixBucket(BucketId bucket, CorruptState state) throws IOException {
    logger.debug("Fixing index for bucket " + bucket.getUuid());
    IndexChecker ic = new IndexChecker();
    // Indexes are fixed before the repository, and only index results that are not clean are
    // passed to fix.
    for (IndexChecker.CheckResult r : state.indexResult) {
      if (!r.status.clean) {
        ic.fix(r);
      }
    }

    logger.debug("Fixing repository for bucket " + bucket.getUuid());
    RepositoryChecker rc = new RepositoryChecker(repoStore);
    // Called even when the repository result is clean.
    rc.fix(state.repoResult);
  }

  protected void runOnBucketDir(List<String> parents, BucketTask t) throws IOException {
    // Only lowercase names shaped like a UUID (8-4-4-4-12 characters of 0-9 or a-z) count as
    // bucket directories; other entries are skipped.
    Pattern uuidPattern = Pattern.compile("^[0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{12}$");
    for (String p : parents) {
      String[] subs = new File(p).list();
      // File.list returns null for a missing or unreadable path or a non-directory, so such
      // parents are skipped.
      if (subs == null) {
        continue;
      }
      for (String s : subs) {
        Matcher m = uuidPattern.matcher(s);
        if (!m.matches()) {
          continue;
        }
        t.run(p, s);
      }
    }
  }

  protected CorruptState checkBucket(BucketId b, int docCountPercentageToCheck, long minDocsToCheck) throws IOException {
    CorruptState state = new CorruptState();
    RepositoryChecker rc = new RepositoryChecker(repoStore);
    state.repoResult = rc.check(b);
    if (state.repoResult.clean) {
      logger.info("Checked repository of " + b + ": CLEAN");
    } else {
      logger.error("Checked repository of " + b + ": CORRUPT");
    }
    IndexChecker ic = new IndexChecker(docCountPercentageToCheck, minDocsToCheck);
    // A List<FSIndexStore> is not assignable to List<IndexStore>, so the stores are copied into a
    // list of the wider type.
    List<IndexStore> indexes = new ArrayList<IndexStore>(indexStores);
    List<IndexChecker.CheckResult> indexResult = ic.check(b, indexes);
    state.indexResult = indexResult;
    for (IndexChecker.CheckResult r : indexResult) {
      String path = null;
      // FSDirectory exposes its filesystem path; other directory types are logged through
      // toString.
      if (r.status.dir instanceof FSDirectory) {
        path = ((FSDirectory) r.status.dir).getDirectory().getAbsolutePath();
      } else {
        path = r.status.dir.toString();
      }
      if (!r.status.clean) {
        logger.error("Checked index in " + path + ": CORRUPT");
      } else {
        logger.info("Checked index in " + path + ": CLEAN");
      }
    }
    return state;
  }

  /**
   * Rebuilds the bucket index: it runs a full check (100, Integer.MAX_VALUE) on its directory and
   * fixes it even when clean, then re-adds as INACTIVE every bucket directory on disk that the
   * repaired index no longer lists. Returns false only if the fix throws.
   */
  protected boolean fixBucketIndex() throws IOException {
    BucketIndex bucketIndex = new BucketIndex(false, 0);
    FSDirectory dir = (FSDirectory) bucketIndex.getDirectory();

    IndexChecker fixer = new IndexChecker(100, Integer.MAX_VALUE);
    IndexChecker.CheckResult r = fixer.check(dir);
    if (r.status.clean) {
      logger.warn("The bucket index is clean. Nothing fixed.");
    }
    try {
      fixer.fix(r);
    } catch (IOException e) {
      logger.fatal("Could not fix the bucket index.", e);
      bucketIndex.close();
      return false;
    }

    bucketIndex.close();
    // A fresh instance is opened after the fix so the surviving ids are read from the repaired
    // directory.
    bucketIndex = new BucketIndex(false, 0);
    List<BucketId> remainingBuckets = bucketIndex.getAllBucketIds();
    bucketIndex.close();

    Map<String, Long> onDisk = new HashMap<String, Long>();
    List<String> storeLocations = this.repoStore.getStoreLocations();
    BucketTask collectBuckets = new BucketTask() {
      @Override
      public void run(String dir, String b) {
        // When a uuid appears under several store locations, the first one found supplies the
        // modification time.
        if (!onDisk.containsKey(b)) {
          onDisk.put(b, new File(dir, b).lastModified());
        }
      }
    };
    runOnBucketDir(storeLocations, collectBuckets);

    Map<String, Long> addBack = new HashMap<String, Long>();
    // A bucket needs adding back when its directory name matches no uuid left in the index; the
    // check is a linear scan, so cost is disk buckets times index buckets.
    for (String b : onDisk.keySet()) {
      boolean needFix = true;
      for (BucketId e : remainingBuckets) {
        if (e.getUuid().equals(b)) {
          needFix = false;
          break;
        }
      }
      if (needFix) {
        addBack.put(b, onDisk.get(b));
      }
    }
    // A third instance, built with true, receives the added buckets and is committed before being
    // closed.
    bucketIndex = new BucketIndex(true, 0);
    for (String b : addBack.keySet()) {
      logger.info("Adding back " + b + " as an INACTIVE bucket.");
      // The directory's last-modified time stands in for the bucket's create time.
      final BucketId id = new BucketId().setUuid(b).setCreateTime(addBack.get(b));
      bucketIndex.addNewBucket(id);
      long size = onDiskSizeOfBucket(b);
      logger.debug("Setting size of " + b + " to " + size);
      bucketIndex.setBucketStatus(id, BucketStatus.INACTIVE, size);
    }
    bucketIndex.commit();
    bucketIndex.close();
    return true;
  }

  protected long onDiskSizeOfBucket(final String uuid) throws IOException {
    // Size counts both repository copies and index directories: each store location and each index
    // store path is searched for the uuid.
    List<String> locations = new ArrayList<String>(this.repoStore.getStoreLocations());
    for (FSIndexStore is : indexStores) {
      locations.add(is.getPath());
    }
    // A set of absolute paths, so a directory reached through two listed parents is counted only
    // once.
    final Set<String> directories = new HashSet<String>();
    runOnBucketDir(locations, new BucketTask() {
      @Override
      public void run(String parent, String b) {
        if (uuid.equals(b)) {
          directories.add(new File(parent, b).getAbsolutePath());
        }
      }
    });
    long size = 0;
    for (String d : directories) {
      size += FileUtils.sizeOfDirectory(new File(d));
    }
    return size;
  }

  /**
   * Callback given the parent path and the matching entry name.
   */
  protected static interface BucketTask {
    void run(String parent, String bucket);
  }

  public static class StorageIntegrityCheckerCmdOptions {
    /**
     * Defaults to the 2 newest valid buckets; values below 1 are rejected in main.
     */
    @CliOption(shortOption = "n", longOption = "num-buckets", description = "Number of most recent buckets to check and fix (default: 2)", hasArg = true, isRequired = false)
    public int numBuckets = 2;

    @CliOption(shortOption = "F", longOption = "fix", description = "Fix the corrupt buckets", hasArg = false, isRequired = false)
    public boolean fix;

    @CliOption(shortOption = "f", longOption = "force", description = "Proceed without confirmation", hasArg = false, isRequired = false)
    public boolean force;

    @CliOption(shortOption = "l", longOption = "log", description = "Path to write the log messages of this utility", hasArg = true, isRequired = false)
    public String logPath;

    /**
     * 0 maps to WARN, 1 to INFO, and any other value, negatives included, to DEBUG.
     */
    @CliOption(shortOption = "v", longOption = "verbose", description = "Verbosity level of output", hasArg = true, isRequired = false)
    public int verbosity = 1;
  }

  /**
   * Prints where the log is, then ends the JVM; it never returns.
   */
  private static void exit(String log, int code) {
    ConsoleUtils.info("For more information, see " + log);
    System.exit(code);
  }

  @SuppressWarnings({ "unchecked", "deprecation" })
  public static void main(String[] args) throws Exception {
    CommandLineAction<StorageIntegrityCheckerCmdOptions> cli = new CommandLineAction<StorageIntegrityCheckerCmdOptions>(
        StorageIntegrityCheckerCmdOptions.class,
        "storage-checker",
        "Utility that checks and fixes up on-disk storage.\n" +
            "WARNING:\n" +
            " * THIS UTILITY IS FOR EXPERT USE ONLY.\n" +
            " * Log Insight MUST be stopped before running this utility.");

    cli.handle(args);

    if (cli.configuration().numBuckets < 1) {
      ConsoleUtils.info("--num-buckets must be greater than 0");
      System.exit(1);
    }

    Level verbosity = Level.INFO;
    switch (cli.configuration().verbosity) {
    case 0:
      verbosity = Level.WARN;
      break;
    case 1:
      verbosity = Level.INFO;
      break;
    default:
      verbosity = Level.DEBUG;
      break;
    }

    String logPath = null;
    if (cli.optionsDb().isOptionPresentByField("logPath")) {
      logPath = cli.configuration().logPath;
    } else {
      // Default log file goes in the working directory, named with a timestamp whose hour field
      // uses a 12-hour clock.
      logPath = new File(String.format("storage-checker-%s.log",
          new SimpleDateFormat("yyyy-MM-dd-hh:mm:ss").format(new Date(System.currentTimeMillis()))))
              .getAbsolutePath();
    }
    File parentDir = new File(logPath).getAbsoluteFile().getParentFile();
    // getParentFile returns null only for a root path; creating the parent and touching the file
    // prove the log is writable before the logger is pointed at it.
    if (parentDir == null || (!parentDir.isDirectory() && !parentDir.mkdirs())) {
      ConsoleUtils.info("Cannot create parent directory of " + logPath);
      System.exit(1);
    }
    try {
      FileUtils.touch(new File(logPath));
    } catch (IOException e) {
      ConsoleUtils.info("Cannot write to " + logPath + ": " + e.getMessage());
      System.exit(1);
    }
    LoggingConfig.manuallyConfigureDefaultLogger(verbosity, logPath);

    // Repository access must be configured from the config section before store locations can be
    // read.
    RepositoryConfig repoConfig = ConfigReader.getConfigSection(RepositoryConfig.class);
    RepositoryAccessUtils.configure(repoConfig);
    RepositoryReader.initCache(repoConfig);

    List<String> storeLocations = RepositoryAccessUtils.getBucketStoreLocations();
    FSRepositoryStore repoStore = new FSRepositoryStore(storeLocations);

    // One bucket index is shared by every index store and by checkAndFix. Because checkAndFix ends
    // the process on most paths, the close below runs only when it returns normally, that is,
    // after the first confirmation is declined.
    BucketIndex bucketIndex = new BucketIndex(false, 0);

    List<FSIndexStore> indexStores = new ArrayList<FSIndexStore>(storeLocations.size());
    for (String store : storeLocations) {
      final FSIndexStore is = new FSIndexStore(Directories.openFSDirectory(Indexer.getIndexDirectoryInStore(store)),
          bucketIndex.getDirectory());
      indexStores.add(is);
    }

    boolean fix = cli.configuration().fix;
    boolean force = cli.configuration().force;
    StorageIntegrityChecker checker = new StorageIntegrityChecker(repoStore, indexStores);
    checkAndFix(checker, cli.configuration().numBuckets, bucketIndex, fix, force, logPath);
    bucketIndex.close();
  }

  private static void checkAndFix(StorageIntegrityChecker checker, int numBuckets, BucketIndex bucketIndex,
      boolean alsoFix, boolean force, String logPath) throws IOException {
    // Fixing needs a confirmation up front unless --force is given; declining returns without
    // checking anything.
    if (alsoFix) {
      if (!force
          && !ConsoleUtils
              .confirm("You must make sure that Log Insight has been stopped before proceeding. Otherwise you may risk corrupting/losing your data")) {
        return;
      }
    }
    // A corrupt bucket index stops the run unless it is fixed here, since the bucket list below is
    // read from it.
    if (!checker.checkBucketIndex()) {
      logger.info("Buckets meta-data is corrupt. Fixing is required.");
      if (alsoFix) {
        ConsoleUtils.info("Buckets meta-data is corrupt. Fixing...");
        boolean go = true;
        if (!force) {
          go = ConsoleUtils
              .confirm("Do you want to fix the buckets meta-data? After the fix, some buckets may be automatically archived again when Log Insight starts");
        }
        if (go) {
          if (!checker.fixBucketIndex()) {
            exit(logPath, 1);
          }
        } else {
          logger.warn("Fixing buckets meta-data aborted.");
          ConsoleUtils.info("Fixing aborted.");
          exit(logPath, 1);
        }
      } else {
        ConsoleUtils.info("Buckets meta-data is corrupt. Fixing is required.");
        ConsoleUtils.info("You can fix it by using the --fix option.");
        exit(logPath, 1);
      }
    } else {
      logger.info("Buckets meta-data is CLEAN.");
      ConsoleUtils.info("Buckets meta-data is clean.");
    }

    List<BucketId> validBuckets = bucketIndex.getValidBucketIds();
    // Sorted in reverse of BucketManager.BUCKET_ID_COMPARATOR and cut to numBuckets; e.g. 5 valid
    // buckets with numBuckets 2 keeps the first 2, and 1 valid bucket keeps just that one.
    Collections.sort(validBuckets, Collections.reverseOrder(BucketManager.BUCKET_ID_COMPARATOR));
    List<BucketId> toCheck = validBuckets.subList(0, Math.min(numBuckets, validBuckets.size()));
    List<CorruptState> results = null;

    // A check-only run samples documents; a fixing run checks 100 percent with no document floor,
    // so the fix works from a full result.
    if (!alsoFix) {
      results = checker.checkBuckets(toCheck);
    } else {
      results = checker.checkBuckets(toCheck, 100, Integer.MAX_VALUE);
    }

    Set<BucketId> corrupted = new TinySet<BucketId>();
    for (CorruptState s : results) {
      // A bucket is corrupt if its repository is not clean or any of its index results is not
      // clean; the id is always taken from the repository result.
      if (!s.repoResult.clean) {
        corrupted.add(s.repoResult.bucketId);
        continue;
      }
      for (IndexChecker.CheckResult r : s.indexResult) {
        if (!r.status.clean) {
          corrupted.add(s.repoResult.bucketId);
        }
      }
    }

    if (corrupted.isEmpty()) {
      logger.info("The recent buckets are clean.  Good to go!");
      ConsoleUtils.info("The recent buckets are clean.");
      exit(logPath, 0);
    }

    if (!alsoFix) {
      ConsoleUtils.info("The following bucket(s) are corrupt.  You can fix them by using the --fix option:");
      for (BucketId b : corrupted) {
        ConsoleUtils.info("    " + b);
      }
      exit(logPath, 1);
    }

    boolean go = true;
    if (!force) {
      go = ConsoleUtils.confirm("Do you want to fix the " + corrupted.size()
          + " bucket(s).  This may lose some data in index and is NOT reversible");
    }
    if (go) {
      try {
        // Fixes run in result order, and the first IOException stops the remaining fixes and exits
        // with 1.
        for (CorruptState s : results) {
          if (corrupted.contains(s.repoResult.bucketId)) {
            checker.fixBucket(s.repoResult.bucketId, s);
          }
        }
        ConsoleUtils.info("All fixed!");
        exit(logPath, 0);
      } catch (IOException e) {
        logger.error("Failed to fix some of the buckets", e);
        ConsoleUtils.info("Failed to fix some of the buckets.");
        exit(logPath, 1);
      }
    } else {
      ConsoleUtils.info("Fixing aborted.");
      exit(logPath, 1);
    }
  }
}
