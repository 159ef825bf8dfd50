package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.RepositoryAccessUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;

/**
 * An utility that can check and fix a corrupt index.
 */
public class IndexChecker {
    /**
     * Coverage is applied to the newest segments first: docs to cover = max(minDocsToCheck,
     * totalDocs * percentage / 100), using integer division. With 10,000,000 docs at 2%, that is
     * 200,000; with 1,000,000 docs it is max(100,000, 20,000) = 100,000.
     */
    private static final Logger logger = CustomLogger.getLogger(IndexChecker.class);
    
    public static final int DEFAULT_COVERAGE_DOC_COUNT_PERCENTAGE = 2;
    public static final long DEFALT_MIN_COVERAGE_DOCS = 100000;
    
    /**
     * By default we check 2% of the docs in the most recent segments, or 100K docs at least.
     */
    private final int docCountPercentageToCheck;
    private final long minDocsToCheck;
    
    /**
     * CheckResult contains the basic CheckIndex.Status, the original segments.gen status,
     * and the output from the CheckIndex run.
     */
    public static class CheckResult {
        public final CheckIndex.Status status;
        public boolean corruptGen;
        public final String message;
        public long totalDocs;
        public long checkedDocs;
        
        public CheckResult(CheckIndex.Status status, String message) {
            this.status = status;
            this.message = message;
        }
        
        @Override
        public String toString() {
            String result = new StringBuilder()
                    .append(String.format("CheckResult: checked %d out of %d docs", checkedDocs, totalDocs)).append('\n')
                    .append("Details: ").append(message).toString();
            
            return result;
        }
    }

    
    public IndexChecker() {
        this(DEFAULT_COVERAGE_DOC_COUNT_PERCENTAGE, DEFALT_MIN_COVERAGE_DOCS);
    }
    
    /**
     * 
     * @param docCountPercentageToCheck Percentage of total docs to check
     * @param minDocsToCheck Minimum number of docs to check
     */
    public IndexChecker(int docCountPercentageToCheck, long minDocsToCheck) {
        this.docCountPercentageToCheck = docCountPercentageToCheck;
        this.minDocsToCheck = minDocsToCheck;
    }

    /**
     * Builds an empty placeholder Status. Callers overwrite its dir, and check() returns it
     * unchanged on every early exit.
     */
    public static CheckIndex.Status newCheckIndexStatus() {
        // The Status object needs to be associated with an arbitrary directory.
        // We use a RAM directory here.
        RAMDirectory d = new RAMDirectory();
        try {
            return (new CheckIndex(d)).checkIndex();
        } catch (IOException e) {
            // This cannot really happen on a RAMDirectory.
            return null;
        }
    }
    
    public CheckResult check(Directory dir) {
        CheckIndex.Status status = newCheckIndexStatus();
        // fix() works on result.status.dir, so the placeholder must point at the real directory.
        status.dir = dir;
        
        // Check segments.gen first
        if (!checkSegmentsGen(dir)) {
            // The segments.gen file is corrupt; report it so that fix() can rewrite it.
            CheckResult r = new CheckResult(status, "segments.gen corrupt");
            r.corruptGen = true;
            return r;
        }
        
        SegmentInfos segments = new SegmentInfos();
        try {
            String[] files = dir.listAll();
            // An empty directory is reported clean, so fix() leaves it alone.
            if (files == null || files.length == 0) {
                logger.debug(dir + " is empty.");
                status.clean = true;
                return new CheckResult(status, "Directory is empty");
            }
        } catch (IOException e) {
            // Unable to list the directory.
            return new CheckResult(status, "Cannot list directory: " + e.getMessage());
        }
        
        // List all segments from the most recent one. 
        List<SegmentInfo> allSegments = new ArrayList<SegmentInfo>();
        long totalDocs = 0;
        try {
            segments.read(dir);
            for (SegmentInfoPerCommit s : segments) {
                allSegments.add(s.info);
                totalDocs += s.info.getDocCount();
            }           
        } catch (Exception e) {
            // No segment commit...
            return new CheckResult(status, "No segment found: " + e.getMessage());
        }
        // Reversed so the newest segments come first and the coverage loop below stops on them.
        Collections.reverse(allSegments);
        
        // Pick the most recent segments until the requested share of docs is covered.
        List<String> toCheck = new ArrayList<String>();
        long docs = totalDocs * docCountPercentageToCheck / 100;
        docs = Math.max(minDocsToCheck, docs);
        
        long toCover = 0;
        // Segments are added until toCover reaches docs. The last segment is taken whole, so
        // toCover can exceed docs. When totalDocs is below docs, every segment is selected.
        for (SegmentInfo s : allSegments) {
            toCheck.add(s.name);
            toCover += s.getDocCount();
            if (toCover >= docs) {
                break;
            }
        }
        
        logger.info("Checking " + toCheck.size() + " out of " + allSegments.size() + " segments, " 
                + "covering " + toCover + " out of " + totalDocs + " messages.");
        
        // The CheckIndex report goes to this buffer and becomes the result message.
        ByteArrayOutputStream output = new ByteArrayOutputStream(); 
        CheckIndex worker = new CheckIndex(dir);
        worker.setInfoStream(new PrintStream(output));
        
        try {
            // When every segment was selected, the whole-index check is used instead of the
            // per-segment list.
            if (toCheck.size() == allSegments.size()) {
                status = worker.checkIndex();
            } else {
                status = worker.checkIndex(toCheck);
            }
        } catch (IOException e) {
            logger.error("IO error occurred while checking index.", e);
            return new CheckResult(status, "Failed to check index: " + e.getMessage());            
        }
        CheckResult result = new CheckResult(status, output.toString());
        result.checkedDocs = toCover;
        result.totalDocs = totalDocs;
        return result;
    }
    
    /**
     * Check all bucket's main and field index directories.
     * 
     * @throws IOException
     */
    public List<CheckResult> check(BucketId bucket, List<IndexStore> indexStores) throws IOException {
        List<Directory> dirsToCheck = new ArrayList<>();
        for (IndexStore is : indexStores) {
            // Refreshes the store's index list before the lookup, so buckets created on disk since
            // the last build are found.
            is.buildIndexList(true);
            // Lookup uses a BucketId carrying only the UUID. Each store holding the bucket
            // contributes its main and field index directories.
            IndexDirectory d = is.getIndex(new BucketId().setUuid(bucket.getUuid()));
            if (d != null) {
                dirsToCheck.add(d.getMainIndexDirectory());
                dirsToCheck.add(d.getFieldIndexDirectory());
            }
        }
        
        // If the directory does not exist, pretend it is all good.
        List<CheckResult> results = new ArrayList<>();
        // An empty result list means no store holds the bucket. Missing filesystem directories are
        // reported clean with a placeholder status.
        for (Directory d : dirsToCheck) {
            if ((d instanceof FSDirectory)
                    && !((FSDirectory) d).getDirectory().exists()) {
                CheckIndex.Status status = newCheckIndexStatus();
                status.clean = true;
                status.dir = d;
                CheckResult r = new CheckResult(status, "Skippped as the directory does not exist");
                results.add(r);
            } else {
                results.add(check(d));
            }
        }
        return results;
    }
    
    /**
     * Check and fix the given (corrupt) directory. The fix will drop some messages
     * and segment files.
     * 
     * @throws IOException 
     */
    public void fix(CheckResult result) throws IOException {
        if (result.status.clean) {
            logger.info("The index is clean. Nothing to fix.");
            return;
        }
        
        // After a segments.gen failure, check() returned before reading any segment. The file is
        // rewritten, then the directory is checked again in full so the segment-level status below
        // is real.
        if (result.corruptGen) {  // segments.gen corrupt, not segments_N
            fixSegmentsGen(result.status.dir);
            
            // We just fixed the segments.gen file. Recheck once to ensure the fix does work
            // in a best effort manner.
            result = (new IndexChecker(100, Integer.MAX_VALUE)).check(result.status.dir);
            logger.info("Result of recheck after fixing segments.gen: " + result);
        }
        
        // A status listing no segments leads to deleting every file in the directory. Placeholder
        // statuses from check()'s early returns also take this path unless they are clean.
        if (result.status.segmentInfos.isEmpty()) {
            logger.warn("No segment in the directory. Removing all files in " + result.status.dir);
            String[] files = result.status.dir.listAll();
            if (files != null) {
                for (String f: files) {
                    result.status.dir.deleteFile(f);
                    logger.debug("Removed " + f + " in " + result.status.dir);
                }
            }
        } else {
            CheckIndex worker = new CheckIndex(result.status.dir);
            // fixIndex drops the bad segments recorded in this status. Documents in them, counted
            // in totLoseDocCount, are lost.
            worker.fixIndex(result.status, new CustomCodec());
        }
    }

    /**
     * Check that the segments.gen file in the given directory has the expected format.
     * 
     * @param dir
     * @return false if the file exists but cannot be opened or has an unexpected format
     */
    private boolean checkSegmentsGen(Directory dir) {
        IndexInput input = null;
        try {
            // A missing segments.gen passes. One that exists but cannot be opened fails.
            input = dir.openInput("segments.gen", IOContext.READ);
        } catch (FileNotFoundException e) {
            return true;  // It's normal to have no gen file.

        } catch (IOException ioe) {
            // Didn't manage to open the file...
            return false;
        }
            
        try {
            int version = input.readInt();
            // The first int must be -2, the value fixSegmentsGen writes.
            return (version == -2);
            
        } catch (IOException e) {
            // We are able to open it, but cannot read content
            return false;
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                // Nothing more can be done with a failed close.
            }
        }
    }
    
    /**
     * Fix a corrupt segments.gen in the given directory.
     * 
     * Note that this method cannot check the consistency of segments_N
     * files because if they are indeed corrupt, SegmentInfos.read() will throw an exception.
     *  
     * @param dir
     * @throws IOException 
     */
    private void fixSegmentsGen(Directory dir) throws IOException {
        // TODO: check at least segment files to ensure segments.gen is at least plausible.
        logger.info("Fixing corrupt segments.gen in " + dir);
        // Overwrites segments.gen with only the format int, which is enough to pass
        // checkSegmentsGen.
        try (IndexOutput gen = dir.createOutput("segments.gen", IOContext.DEFAULT)) {
            gen.writeInt(-2);
        }
        logger.info("Successfully fixed corrupt segments.gen.");
    }

    private static boolean handleDirectory(String path, boolean fix) throws IOException {
        // A missing path is logged but still counts as okay for the exit status.
        if (!(new File(path)).exists()) {
            logger.error("Directory " + path + " does not exists.");
            return true;
        }
        
        // Single-directory mode always checks every segment.
        IndexChecker checker = new IndexChecker(100, Integer.MAX_VALUE);
        Directory dir = Directories.openFSDirectory(new File(path));
        CheckResult r = checker.check(dir);
        return processCheckResult(checker, r, path, fix);
    }

	private static boolean processCheckResult(IndexChecker checker, CheckResult r, String path, boolean fix)
			throws IOException {
		boolean allOkay = true;
		if (r.status.clean) {
            logger.info(path + " is CLEAN");
        } else {
            logger.error(path + " is CORRUPT " + r.status.numBadSegments + " segments are bad.");
            logger.error("Details: " + r.message);
            if (!fix) {
                logger.info("You can use the --fix option to fix this index by discarding "
                        + r.status.totLoseDocCount + " out of " + r.totalDocs + " messages."); 
            }
            allOkay = false;
        }
        
        
        // With --fix, the outcome of fix() decides the result, even for a corrupt index. A clean
        // result returns from fix() at once and is still logged as FIXED.
        if (fix) {
            allOkay = true;  // Optimistic
            try {
                checker.fix(r);
                logger.info(path + " is FIXED");
            } catch (IOException e) {
                logger.error("Failed to fix the index in " + path, e);
                allOkay = false;
            }
        }
		return allOkay;
	}
    
    private static boolean handleBuckets(String buckets, boolean fix) throws Exception {
    	RepositoryConfig config = ConfigReader.getConfigSection(RepositoryConfig.class);
        RepositoryAccessUtils.configure(config);  // to initialize store entries.
		
        List<String> storeLocations = RepositoryAccessUtils.getBucketStoreLocations();
    	List<IndexStore> indexStores = new ArrayList<IndexStore>(storeLocations.size());
    	// All stores share one bucket index directory. Stores without an index directory are left
    	// out.
    	FSDirectory bucketIndexDir = Directories.openFSDirectory(new File(RepositoryAccessUtils.getBucketIndexDir()));
    	for (String store : storeLocations) {
    		File indexLoc = Indexer.getIndexDirectoryInStore(store);
    		if (indexLoc.exists()) {
    			IndexStore s = new FSIndexStore(Directories.openFSDirectory(indexLoc), bucketIndexDir);
    			indexStores.add(s);
    		}
    	}
    	    	
    	boolean allOkay = true;
    	// One checker per bucket, each covering all segments. Any failing directory makes the run
    	// exit 1.
    	for (String b : StringUtils.splitCsv(buckets.trim())) {
            IndexChecker checker = new IndexChecker(100, Integer.MAX_VALUE);
    	    BucketId bucket = new BucketId().setUuid(b);
            List<CheckResult> results = checker.check(bucket, indexStores);
            if (results.isEmpty()) {
                logger.info("Skipped non-existing bucket " + b);
            } else {
                for (CheckResult r : results) {
                    String path = null;
                    if (r.status.dir instanceof FSDirectory) {
                        path = ((FSDirectory) r.status.dir).getDirectory().getAbsolutePath();
                    } else {
                        path = r.status.dir.toString();
                    }
                    allOkay &= processCheckResult(checker, r, path, fix);
                }
            }
        }
        return allOkay;
    }
    
    public static class IndexCheckerCmdOptions {
        
        @CliOption(shortOption = "F", longOption = "fix", description = "Fix the corrupt index buckets", hasArg = false, isRequired = false)
        public boolean fix;
        
        @CliOption(shortOption = "b", longOption = "buckets", description = "comma-separated list of buckets to check and fix", hasArg = true, isRequired = false)
        public String buckets;
        
        @CliOption(shortOption = "d", longOption = "directory", description = "The directory (instead of a bucket) to check and fix", hasArg = true, isRequired = false)
        public String directory;    
    }
    
    public static void main(String[] args) throws Exception {
        LoggingConfig.configForConsoleLogging();

        CommandLineAction<IndexCheckerCmdOptions> cli = new CommandLineAction<IndexCheckerCmdOptions>(IndexCheckerCmdOptions.class, 
                "index-checker", 
                "Utility that checks and fixes up index buckets.\nWARNING:\n * THIS UTILITY IS FOR EXPERT USE ONLY.\n * Log Insight MUST be stopped before running this utility.");
        
        cli.handle(args);
        boolean fix = cli.optionsDb().isOptionPresentByField("fix");
        boolean okay = false;
        // Equal presence means both options or neither were given, and either case exits with
        // status 1.
        if (cli.optionsDb().isOptionPresentByField("buckets") 
                == cli.optionsDb().isOptionPresentByField("directory")) {
            System.err.println("Exactly one of --bucket and --directory must be specified.");
            System.exit(1);
        } else if (cli.optionsDb().isOptionPresentByField("directory")) {
            okay = handleDirectory(cli.configuration().directory, fix);
        } else {
            okay = handleBuckets(cli.configuration().buckets, fix);
        }
        // Exit status 0 only when every checked or fixed directory is okay.
        System.exit(okay ? 0 : 1);
    }
}
