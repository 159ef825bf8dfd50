/*
 * Checks whether each repository bucket's Lucene index and its facet taxonomy report the same
 * counts, and can rebuild buckets whose counts disagree. main reads the command line, resolves the
 * chosen buckets and, per bucket, calls isTaxonomyConsistent, which runs validateTaxonomy on the
 * bucket's store directory. validateTaxonomy facets every "t_" field over all documents and flags
 * fields whose root count differs from the sum of their values; it can also query sampled values
 * one by one. fixIndex asks RepositoryChecker to rebuild a bucket and rechecks it, up to a retry
 * limit. Static atomic counters gather totals across the whole run and are logged as they change.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.indexing.LeanFacetIndexingParams;
import com.vmware.loginsight.indexing.analysis.QueryTextAnalyzer;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.FSRepositoryStore;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.repository.RepositoryChecker;
import com.vmware.loginsight.repository.RepositoryReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.facet.search.FacetsCollector;
import org.apache.lucene.facet.search.params.CountFacetRequest;
import org.apache.lucene.facet.search.params.FacetRequest;
import org.apache.lucene.facet.search.params.FacetSearchParams;
import org.apache.lucene.facet.search.results.FacetResult;
import org.apache.lucene.facet.search.results.FacetResultNode;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Utility that validates index directory taxonomies and reindexes repository buckets.
 */
public class IndexDirectoryValidator
{
    /**
     * Static counters below are never reset, so every logged total is cumulative since the process
     * started.
     */
    private final static Logger logger = CustomLogger.getLogger(IndexDirectoryValidator.class);

    // Counters to keep track of validation attempts
    private static AtomicInteger TAXONOMY_CHECK_COUNT = new AtomicInteger(0);
    private static AtomicInteger TAXONOMY_CHECK_COUNT_VALID = new AtomicInteger(0);
    private static AtomicInteger TAXONOMY_CHECK_COUNT_INVALID = new AtomicInteger(0);
    /**
     * Recheck counters are touched only by the check fixIndex runs right after a rebuild, so they
     * stay apart from the first-pass totals.
     */
    private static AtomicInteger TAXONOMY_RECHECK_COUNT = new AtomicInteger(0);
    private static AtomicInteger TAXONOMY_RECHECK_COUNT_VALID = new AtomicInteger(0);
    private static AtomicInteger TAXONOMY_RECHECK_COUNT_INVALID = new AtomicInteger(0);

    // Counters to keep track of reindex attempts
    private static AtomicInteger REPOSITORY_REINDEX_ATTEMPT_COUNT = new AtomicInteger(0);
    /**
     * Success counts calls to checker.fixIndex that returned without IOException, whether or not
     * the later recheck passed; failure counts those that threw.
     */
    private static AtomicInteger REPOSITORY_REINDEX_ATTEMPT_SUCCESS_COUNT = new AtomicInteger(0);
    private static AtomicInteger REPOSITORY_REINDEX_ATTEMPT_FAILURE_COUNT = new AtomicInteger(0);

    /**
     * Validate a taxonomy. If dumpInvalidCategoryStatistics is true, also search each spot-checked category value
     * and log inconsistencies. WARNING this is very slow for large tables
     */
    public static List<String> validateTaxonomy(String indexPath, boolean dumpInvalidCategoryStatistics, int categoryValueSpotCheckMax) throws IOException
    {
        Directory indexDir = null;
        Directory taxoDir = null;
        DirectoryReader reader = null;
        DirectoryTaxonomyReader taxoReader = null;
        try
        {
            // The main index lives under "<indexPath>/index" and the taxonomy in its "fields"
            // subdirectory; both must already exist for the readers to open.
            indexDir = FSDirectory.open(new File(indexPath + "/index"));
            taxoDir = FSDirectory.open(new File(indexPath + "/index/fields"));
            reader = DirectoryReader.open(indexDir);
            taxoReader = new DirectoryTaxonomyReader(taxoDir);
            IndexSearcher indexSearcher = new IndexSearcher(reader);
            FacetsCollector facetsCollector = getFacetsCollector(reader, taxoReader);
            // A match-all search fills the collector with counts for every requested category over
            // every document, which checkCategories then reads.
            indexSearcher.search(new MatchAllDocsQuery(), facetsCollector);
            return checkCategories(reader, taxoReader, indexSearcher, facetsCollector, dumpInvalidCategoryStatistics, categoryValueSpotCheckMax);
        }
        finally
        {
            // Readers are closed before the directories they sit on, and each handle only if it
            // was opened, so a failure partway through opening still releases what was already
            // open.
            if (reader != null)
            {
                reader.close();
            }
            if (taxoReader != null)
            {
                taxoReader.close();
            }
            if (indexDir != null)
            {
                indexDir.close();
            }
            if (taxoDir != null)
            {
                taxoDir.close();
            }
        }
    }

    /**
     * Runs two passes: a cheap pass comparing each field's root count with the sum of its values,
     * then, only if requested, a slow per-value search pass. Both add to the same list of invalid
     * names, which is returned.
     */
    private static List<String> checkCategories(DirectoryReader reader, DirectoryTaxonomyReader taxoReader, IndexSearcher indexSearcher,
            FacetsCollector facetsCollector, boolean dumpInvalidCategoryStatistics, int categoryValueSpotCheckMax) throws IOException
    {
        logger.debug("Checking taxonomy counts and gathering category values");
        List<String> invalidCategories = new ArrayList<String>();

        // Maps each category label to the value strings sampled for it in the first pass; only the
        // second pass reads it.
        Map<String, List<String>> categoryPathValues = new HashMap<String, List<String>>();
        for (FacetResult facetResult : facetsCollector.getFacetResults())
        {
            checkFacetResultsForInvalidCategories(invalidCategories, categoryPathValues, facetResult, categoryValueSpotCheckMax);
        }

        if (dumpInvalidCategoryStatistics)
        {
            checkInvalidCategoryValues(reader, taxoReader, indexSearcher, invalidCategories, categoryPathValues);
        }

        return invalidCategories;
    }

    /**
     * Check facet results for error, and add the categories with errors to the provided data structures
     */
    private static void checkFacetResultsForInvalidCategories(List<String> invalidCategories, Map<String, List<String>> categoryPathValues, FacetResult facetResult, int categoryValueSpotCheckMax)
    {
        FacetResultNode root = facetResult.getFacetResultNode();
        Double total = 0.0;
        // A field labelled "count" is left out completely: it is not totalled and gets no sample
        // list.
        if (root.getLabel().toString().equals("count")) {
            logger.debug("Skipping field 'count' because it is unusable by LogInsight (and slow)");
            return;
        }
        logger.debug(String.format("Inspecting %d results of %s", root.getNumSubResults(), root.getLabel()));
        // Creates the category's list even if no values end up sampled, so the second pass can
        // meet empty lists.
        List<String> categoryPathValuesList = getCatPathValuesList(categoryPathValues, root);
        int valueCount = 0;
        for (FacetResultNode cat : root.getSubResults())
        {
            total += cat.getValue();
            // Post-increment means only the first categoryValueSpotCheckMax children are sampled;
            // with a limit of 100 that is children 0 to 99, and a limit of 0 samples none. Every
            // child is still summed.
            if (valueCount++ < categoryValueSpotCheckMax)
            {
                addToCatPathValueList(categoryPathValuesList, cat);
            }
        }
        // The root value should equal the sum of its children; a field whose children add to 95
        // under a root of 100 is logged and recorded by its bare label, such as "host".
        if (total != root.getValue())
        {
            logCategoryTotalFailure(root, total);
            invalidCategories.add(root.getLabel().toString());
        }
    }

    private static void checkInvalidCategoryValues(DirectoryReader reader, DirectoryTaxonomyReader taxoReader, IndexSearcher indexSearcher,
            List<String> invalidCategories, Map<String, List<String>> categoryPathValues)
    {
        logger.debug("Checking search and taxonomy category counts for all field values");
        // Raw iterator with casts; keys are category labels and values the sampled value strings
        // from the first pass.
        Iterator cpvIt = categoryPathValues.entrySet().iterator();
        while (cpvIt.hasNext())
        {
            Map.Entry pair = (Map.Entry) cpvIt.next();
            String categoryName = (String) pair.getKey();
            List<String> cpv = (List<String>) pair.getValue();
            // A field with no sampled values has nothing to query and is skipped.
            if (cpv.size() == 0)
            {
                continue;
            }
            logger.debug(String.format("Checking taxonomy counts for %d values of field %s", cpv.size(), categoryName));

            for (String catPathValue : cpv)
            {
                searchAndValidateCategoryValue(reader, taxoReader, indexSearcher, invalidCategories, categoryName, catPathValue);
            }
        }
    }

    private static void searchAndValidateCategoryValue(DirectoryReader reader, DirectoryTaxonomyReader taxoReader, IndexSearcher indexSearcher,
            List<String> invalidCategories, String categoryName, String catPathValue)
    {
        // Category names came from "t_" fields with the prefix removed, so the prefix is put back
        // to search the indexed field. Timestamp categories kept their prefix and are used as is.
        String fieldName = categoryName.startsWith("t_timestamp") ? categoryName : "t_" + categoryName;
        // A fresh analyzer and parser are built for every value, so the terms from getTerms come
        // from the same analyzer the query is parsed with.
        Analyzer analyzer = new QueryTextAnalyzer();
        LogQueryParser parser = new LogQueryParser(reader, analyzer, 0L);
        List<String> terms = getTerms(catPathValue, fieldName, analyzer);
        // A value that analyzes to no tokens gives nothing to match labels against, so it is not
        // checked.
        if (terms.size() == 0)
        {
            return;
        }
        try
        {
            Query luceneQuery = parser.parseStringField(fieldName, catPathValue);
            List<FacetRequest> facetRequests = new ArrayList<FacetRequest>();
            // Requests every child of just this one category, with no cap on how many are
            // returned.
            facetRequests.add(new CountFacetRequest(new CategoryPath(categoryName), Integer.MAX_VALUE));
            FacetSearchParams fsp = new FacetSearchParams(facetRequests, new LeanFacetIndexingParams());
            FacetsCollector facetsCollector = new FacetsCollector(fsp, reader, taxoReader);
            // Used only for totalHits, which in Lucene counts all matches regardless of the
            // 3000-document cap.
            TopDocs results = indexSearcher.search(luceneQuery, 3000);
            indexSearcher.search(luceneQuery, facetsCollector);
            for (FacetResult facetResult : facetsCollector.getFacetResults())
            {
                if (checkCategoryValuesForError(catPathValue, terms, luceneQuery, results, facetResult))
                {
                    // Recorded as "category/value", such as "host/web01", and added once even if
                    // several facet results flag it.
                    String catPathAndValue = categoryName + "/" + catPathValue;
                    if (!invalidCategories.contains(catPathAndValue))
                    {
                        invalidCategories.add(catPathAndValue);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while parsing or searching one value is logged and the remaining values
            // are still checked.
            logException("Exception inspecting" + fieldName + "=" + catPathValue, ex);
        }
    }

    /**
     * Returns true if any of four checks fails: a child label lacks a query term, the children sum
     * to zero, the children's sum differs from the root count, or the search hit count differs
     * from the root count. Each failure is logged before returning.
     */
    private static Boolean checkCategoryValuesForError(String catPathValue, List<String> terms, Query luceneQuery, 
        TopDocs results, FacetResult facetResult)
    {
        FacetResultNode root = facetResult.getFacetResultNode();
        Double total = 0.0;
        Boolean error = false;
        for (FacetResultNode cat : root.getSubResults())
        {
            total += cat.getValue();
            String catLabel = cat.getLabel().toString();
            // Keeps the slash, so "host/web01" becomes "/web01", and term matching runs only on
            // the value part of the label.
            catLabel = catLabel.substring(catLabel.indexOf('/'));

            for (String term : terms)
            {
                // Plain case-sensitive substring test: with terms "a" and "b", a label "/a-c"
                // lacks "b" and is flagged.
                if (!catLabel.contains(term))
                {
                    logTaxoError(catPathValue, luceneQuery, cat, catLabel, term);
                    error = true;
                }
            }
        }
        // No counted children means the query matched nothing, even though the value came from the
        // index itself.
        if (total == 0)
        {
            logTaxoNoResults(luceneQuery);
            error = true;
        }

        if (total != root.getValue()) {
            logTaxoSubtotalError(luceneQuery, root, total);
            error = true;
        }

        // The search and the facet count ran the same query, so their counts should agree.
        if (results.totalHits != root.getValue()) {
            logTaxoSeachSubtotalError(luceneQuery, results, root, total);
            error = true;
        }

        return error;
    }

    /**
     * Splits a value into the tokens the analyzer gives for that field; on an IOException it logs
     * and returns whatever tokens were gathered before it.
     */
    private static List<String> getTerms(String catPathValue, String fieldName, Analyzer analyzer)
    {
        List<String> terms = new ArrayList<String>();
        TokenStream ts = null;
        try
        {
            ts = analyzer.tokenStream(fieldName, new StringReader(catPathValue));
            CharTermAttribute termAtt = ts.getAttribute(CharTermAttribute.class);
            // Lucene's TokenStream contract needs reset before the first incrementToken and end
            // after the last.
            ts.reset();
            while (ts.incrementToken())
            {
                // The attribute buffer is reused for each token, so each term is copied into its
                // own String before the next token.
                String term = new String(termAtt.buffer(), 0, termAtt.length());
                terms.add(new String(term));
            }
            ts.end();
        }
        catch (IOException ex)
        {
            logException("Exception tokenizing" + fieldName + "=" + catPathValue, ex);
        }
        return terms;
    }

    /**
     * Builds one count request per taxonomy category, each asking for every child, so the
     * match-all search counts all values of all fields.
     */
    private static FacetsCollector getFacetsCollector(DirectoryReader reader, DirectoryTaxonomyReader taxoReader) throws IOException
    {
        List<FacetRequest> facetRequests = new ArrayList<FacetRequest>();
        for (String category : getTaxonomyCategories(reader))
        {
            facetRequests.add(new CountFacetRequest(new CategoryPath(category), Integer.MAX_VALUE));
        }
        FacetSearchParams fsp = new FacetSearchParams(facetRequests, new LeanFacetIndexingParams());
        return new FacetsCollector(fsp, reader, taxoReader);
    }

    /**
     * Collects facet category names from the indexed field names of every segment. Fields without
     * a "t_" prefix are ignored; "t_host" becomes "host", while names starting "t_timestamp" keep
     * the prefix. Names seen in several segments are listed once.
     */
    private static List<String> getTaxonomyCategories(DirectoryReader reader) throws IOException
    {
        List<String> categories = new ArrayList<String>();
        for (AtomicReaderContext c : reader.leaves())
        {
            AtomicReader r = c.reader();
            for (String fieldName : (Iterable<String>) r.fields())
            {
                if (!fieldName.startsWith("t_"))
                {
                    continue;
                }

                String fieldTaxoName = fieldName;
                if (!fieldName.startsWith("t_timestamp"))
                {
                    fieldTaxoName = fieldTaxoName.substring("t_".length(), fieldTaxoName.length());
                }
                if (!categories.contains(fieldTaxoName))
                {
                    categories.add(fieldTaxoName);
                }
            }
        }
        return categories;

    }

    private static void addToCatPathValueList(List<String> categoryPathValuesList, FacetResultNode cat)
    {
        String catPathLabel = cat.getLabel().toString();
        // Drops everything up to and including the first slash: "host/web01" gives "web01". A
        // label with no slash gives indexOf -1, so the whole label is kept.
        catPathLabel = catPathLabel.substring(catPathLabel.indexOf("/") + 1);
        // Linear contains check keeps each value once per category list.
        if (!categoryPathValuesList.contains(catPathLabel))
        {
            categoryPathValuesList.add(catPathLabel);
        }
    }

    /**
     * Returns the category's list, creating an empty one on first use, so callers can append to it
     * directly.
     */
    private static List<String> getCatPathValuesList(Map<String, List<String>> categoryPathValues, FacetResultNode root)
    {
        if (!categoryPathValues.containsKey(root.getLabel().toString()))
        {
            categoryPathValues.put(root.getLabel().toString(), new ArrayList<String>());
        }
        return categoryPathValues.get(root.getLabel().toString());
    }

    private static void logException(String message, Exception ex)
    {
        logger.error(message, ex);
    }

    private static void logTaxoSeachSubtotalError(Query luceneQuery, TopDocs results, FacetResultNode root, Double total)
    {
        // Expresses the gap relative to the hit count: 200 hits with a facet count of 150 gives
        // 100 + 100 * 50 / 200 = 125.00%.
        Double percentDiff = 100.0 + 100.0 * ((double)results.totalHits - root.getValue())/(double)results.totalHits;
        logger.info(String.format("Search Subtotal Error : %s facet count = %.0f subcategory count = %.0f (%.2f%%)", luceneQuery.toString(), root.getValue(), total, percentDiff));
    }

    private static void logTaxoSubtotalError(Query luceneQuery, FacetResultNode root, Double total)
    {
        // Works out to the children's sum as a percentage of the root: a sum of 90 under a root of
        // 100 gives 100 + 100 * (-10) / 100 = 90.00%.
        Double percentDiff = 100.0 + 100.0 * (total - root.getValue())/root.getValue();
        logger.info(String.format("Search Subtotal Error : %s root count = %.0f subcategory count = %.0f (%.2f%%)",
            luceneQuery.toString(), root.getValue(), total, percentDiff));
    }

    private static void logTaxoNoResults(Query luceneQuery)
    {
        logger.info(String.format("Search Subtotal Error : %s returned 0 total results", luceneQuery.toString()));
    }

    private static void logTaxoError(String catPathValue, Query luceneQuery, FacetResultNode cat, String catLabel, String term)
    {
        // Logs one line per missing term, so a child label missing two terms logs twice.
        logger.info(String.format("Taxonomy Inconsistent Error : value %s (%.0f) should not be part of search for %s (%s) missing term %s",
            catLabel, cat.getValue(), catPathValue, luceneQuery.toString(), term));
    }

    private static void logCategoryTotalFailure(FacetResultNode root, Double total)
    {
        // Logs the children's sum as a percentage of the root, then the first ten children one by
        // one and the rest folded into a single "other" line.
        Double percentDiff = 100.0 + 100.0 * (total - root.getValue())/root.getValue();
        logger.info(String.format("Category Subtotal Error : %s root count = %.0f subcategory count = %.0f (%.2f%%)",
                root.getLabel(), root.getValue(), total, percentDiff));
        Integer i = 0;
        Double otherTotal = 0.0;
        for (FacetResultNode cat : root.getSubResults())
        {
            if (i++ < 10)
            {
                // Works out to the child's share of the summed total: a child of 30 in a sum of
                // 120 gives 100 - 100 * 90 / 120 = 25.00%.
                Double percentOfTotal = 100.0 - 100.0 * (total - cat.getValue())/total;
                logger.info(String.format("--> %s, %.2f (%.2f%%)", cat.getLabel(), cat.getValue(), percentOfTotal));
            }
            else
            {
                otherTotal += cat.getValue();
            }
        }
        // The "other" line appears only when there are more than ten children and their values add
        // to more than zero.
        if (otherTotal > 0)
        {
            Double percentOfTotal = 100.0 - 100.0 * (total - otherTotal)/total;
            logger.info(String.format("--> other : %.0f (%.2f%%)", otherTotal, percentOfTotal));
        }
    }
    
    /**
     * Basic command line options definition
     */
    public static class IndexDirectoryValidatorCmdOptions
    {
        /**
         * Presence alone turns this flag on; main reads it with isOptionPresentByField, not from
         * the field value.
         */
        @CliOption(shortOption = "R",longOption = "reindex",description = "reindex the repository buckets",hasArg = false,isRequired = false)
        public boolean reindex;

        /**
         * Caps rebuild attempts per bucket in fixIndex; a value of 0 or below means no attempt is
         * made at all.
         */
        @CliOption(shortOption = "r",longOption = "retries",description = "number of retries to reindex the repository buckets",hasArg = true,isRequired = false)
        public int retries = 3;

        @CliOption(shortOption = "V",longOption = "validate",description = "validate taxonomy",hasArg = false,isRequired = false)
        public boolean validate;

        /**
         * Runs the slow per-value search pass, but only for the first check of each bucket, never
         * for the recheck after a rebuild.
         */
        @CliOption(shortOption = "c",longOption = "checkInvalidCategories",description = "if validating taxonomy, check which categories are invalid",hasArg = false,isRequired = false)
        public boolean checkInvalidCategories;

        /**
         * Caps how many values per field are sampled for the per-value pass, taken in the order
         * the facet results list them.
         */
        @CliOption(shortOption = "s",longOption = "spotCheckLimit",description = "if checking invalid categories, limit the number of categories to check to the top s categories",hasArg = true,isRequired = false)
        public int spotCheckLimit = 100;

        @CliOption(shortOption = "v",longOption = "verbose",description = "verbose output",hasArg = false,isRequired = false)
        public boolean verbose;

        /**
         * Ids are matched exactly against bucket UUIDs after splitting on commas; only the whole
         * string is trimmed, so a space after a comma makes that id unknown.
         */
        @CliOption(shortOption = "b",longOption = "buckets",description = "The comma-separated list of buckets to check and fix " +
                "(all buckets will be checked if this option is not set)",hasArg = true,isRequired = false)
        public String buckets;
    }

    public static void main(String[] args) throws Exception
    {
        CommandLineAction<IndexDirectoryValidatorCmdOptions> cli = 
                new CommandLineAction<IndexDirectoryValidatorCmdOptions>(
                        IndexDirectoryValidatorCmdOptions.class,
                        "validate-bucket",
                        "Utility that validates index directory taxonomy and fixes repository buckets.\n" +
                        "WARNING:\n" +
                        " * THIS UTILITY IS FOR EXPERT USE ONLY.\n" +
                        " * Log Insight MUST be stopped before running this utility. " +
                        "This is meant specifically for vRealize Log Insight version 2.6 Tech Preview 2"
                );
        try
        {
            // A parse failure switches console logging to ERROR first so the message is shown,
            // then ends the process with status 1.
            cli.handle(args);
        }
        catch (Exception e)
        {
            LoggingConfig.configForConsoleLogging(Level.ERROR);
            logger.error("Invalid command: " + e.getMessage());
            System.exit(1);
        }

        boolean verbose = cli.optionsDb().isOptionPresentByField("verbose");
        // Console logging is set before any bucket work, so DEBUG-level field details from
        // validation show only with --verbose.
        if (!verbose) LoggingConfig.configForConsoleLogging(Level.INFO);
        else LoggingConfig.configForConsoleLogging(Level.DEBUG);
        
        final boolean reindex = cli.optionsDb().isOptionPresentByField("reindex");
        final boolean validate = cli.optionsDb().isOptionPresentByField("validate");
        
        // At least one of --reindex or --validate is required; with neither, help is printed and
        // the process exits with status 1.
        if (!(reindex|validate))
        {
            logger.error(cli.help());
            System.exit(1);
        }
        final boolean checkInvalidCategories = cli.optionsDb().isOptionPresentByField("checkInvalidCategories");
        int spotCheckLimit = cli.configuration().spotCheckLimit;
        int retries = cli.configuration().retries;
        
        // Repository settings must be loaded and passed to the reader cache and access utilities
        // before buckets are listed or store locations are asked for.
        RepositoryConfig config = ConfigReader.getConfigSection(RepositoryConfig.class);

        RepositoryReader.initCache(config);
        RepositoryAccessUtils.configure(config);
        // All bucket ids are read into a UUID-keyed map and the index is closed straight away;
        // only this map is used afterwards.
        BucketIndex bucketIndex = new BucketIndex(false);
        Map<String, BucketId> allBuckets = new HashMap<String, BucketId>();
        for(BucketId id : bucketIndex.getAllBucketIds()) {
        	allBuckets.put(id.getUuid(), id);
        }
        bucketIndex.close();
        logger.info("Buckets: " + allBuckets.size());
        // Selected buckets are kept as a set, so an id given twice is processed once.
        Set<BucketId> bucketIds = new TinySet<BucketId>();        
        if(cli.optionsDb().isOptionPresentByField("buckets")) {
        	String[] ids = cli.configuration().buckets.trim().split(",");
        	for(String id : ids) {
        		if(allBuckets.containsKey(id)) {
        			bucketIds.add(allBuckets.get(id));
        		} else {
        			logger.error("Skipping invalid bucket " + id);
        		}
        	}
        } else {
        	bucketIds.addAll(allBuckets.values());
        }
        // Exits with status 1 when nothing valid is selected, including when every listed id was
        // unknown.
        if(bucketIds.isEmpty()) {
        	logger.info("No valid buckets.");
        	System.exit(1);
        }
        
        boolean invalidTaxonomiesRemain = false;
        RepositoryChecker checker = new RepositoryChecker(new FSRepositoryStore(RepositoryAccessUtils.getBucketStoreLocations()));

        // Validate and fix buckets if reindex is true
        if(validate) {
        	// Each bucket is checked with the user's options; a failed bucket is rebuilt only when
        	// --reindex was also given. Without --reindex, failed buckets are logged but do not
        	// change the exit status.
        	for(BucketId b : bucketIds) {
        		if(!isTaxonomyConsistent(b, checkInvalidCategories, spotCheckLimit)) {
        			if ( reindex )
        			{
        			    // The recheck inside fixIndex compares totals only (per-value pass off,
        			    // limit 0). The flag stays true once any bucket is still inconsistent
        			    // after its retries.
        			    invalidTaxonomiesRemain = !fixIndex(b, retries, checker, false, 0) || invalidTaxonomiesRemain;
        			}
        		}

        		// Logged after every bucket, so the running rebuild totals appear even for buckets
        		// that were never rebuilt.
        		String counts = String.format("buckets reindexed [ totalBucketsReindexed: %s, successful: %s, failed: %s ]",
        				REPOSITORY_REINDEX_ATTEMPT_COUNT.get(), REPOSITORY_REINDEX_ATTEMPT_SUCCESS_COUNT.get(),
        				REPOSITORY_REINDEX_ATTEMPT_FAILURE_COUNT.get());
        		logger.info(counts);
        	}        	
        	// Status 1 signals that at least one bucket was still inconsistent after its rebuild
        	// attempts.
        	if ( invalidTaxonomiesRemain )
        	{
        	    System.exit(1);
        	}
        	
        	System.exit(0);
        }

        // Just reindex if no validation requested
        if(reindex)
        {
        	// Reindex-only mode rebuilds every selected bucket without a first check, ignores each
        	// outcome and always exits with status 0.
        	for(BucketId b : bucketIds) {        		
        		fixIndex(b, retries, checker, false, 0);        		
        	}
        	System.exit(0);
        }
        System.exit(0);
    }

    /**
     * Fix index for a given bucket ID.
     *
     * @param b         {@link BucketId} to fix
     * @param retries   Number of retries
     * @param checker   Repository checker
     * @param checkInvalidCategories boolean whether to check invalid categories. WARNING: this is slow
     * @param spotCheckLimit    If checkInvalidCategories is true, spot check this many categories of each field only.
     * @return true if the taxonomy was consistent after reindexing within the given number of retries.
     */
    private static boolean fixIndex(BucketId b, int retries, RepositoryChecker checker,
            boolean checkInvalidCategories, int spotCheckLimit)
    {
        // Worked case with retries = 3: a rebuild that throws twice and then passes its recheck
        // makes three attempts and returns true; three failed attempts return false.
        int triesLeft = retries;
        boolean isTaxonomyConsistent = false;
        while(triesLeft > 0 && !isTaxonomyConsistent) {
            try {
            	REPOSITORY_REINDEX_ATTEMPT_COUNT.incrementAndGet();
                // If this throws, the recheck is skipped for that attempt and the consistency flag
                // stays false, so the loop tries again while tries remain.
                checker.fixIndex(b);
                REPOSITORY_REINDEX_ATTEMPT_SUCCESS_COUNT.incrementAndGet();
                // Recheck uses the recheck counters so its results are reported apart from the
                // first check.
                isTaxonomyConsistent = isTaxonomyConsistent(b, checkInvalidCategories, spotCheckLimit, true);
            } catch (IOException e) {
            	REPOSITORY_REINDEX_ATTEMPT_FAILURE_COUNT.incrementAndGet();
            }

            // Returns false as soon as the last try is used up without a consistent result.
            if (--triesLeft <= 0 && !isTaxonomyConsistent)
            {
                return false;
            }
        }

        // Reached when a recheck passed, or when retries was 0 or below and the loop never ran,
        // which gives false.
        return isTaxonomyConsistent;
    }

    /**
     * First-pass check; it feeds the TAXONOMY_CHECK counters rather than the recheck ones.
     */
    private static boolean isTaxonomyConsistent(BucketId bucketId, boolean checkInvalidCategoryValues, int spotCheckLimit)
    {
        return isTaxonomyConsistent(bucketId, checkInvalidCategoryValues, spotCheckLimit, false);
    }

    private static boolean isTaxonomyConsistent(BucketId bucketId, boolean checkInvalidCategoryValues, 
            int spotCheckLimit, boolean recheck)
    {
        boolean valid;
        try {
            // A bucket's index sits in a directory named by its UUID under the data "store"
            // location.
            String location = FileUtils.join(FileManager.getUnsafeLocationInData("store"), bucketId.getUuid());
            List<String> invalidFields = validateTaxonomy(location, checkInvalidCategoryValues, spotCheckLimit);
            // Any invalid field or "field/value" entry marks the whole bucket invalid; the entries
            // themselves are logged only at DEBUG level.
            if (invalidFields.size() > 0) {
                for ( String field : invalidFields )
                {
                    logger.debug("Field " + field + " has problems");
                }
                logger.debug("Taxonomy has problems " + location + ", check invalid fields: " + checkInvalidCategoryValues);
                valid = false;
            }
            else
            {
                valid = true;
            }
        } catch (IOException e) {
            // An I/O failure while validating is logged and the bucket is counted as valid, so it
            // is not rebuilt.
            logger.error("Exception while validating taxonomy, not marking as invalid: " + e, e);
            valid = true;
        }

        int checkCount;
        String errorMessage;
        AtomicInteger counter;
        AtomicInteger counterInvalid;
        AtomicInteger counterValid;
        int invalidCount;
        int validCount;

        // Picks the first-check or recheck counter set, so both paths share the counting and
        // logging below.
        if (!recheck)
        {
            counter = TAXONOMY_CHECK_COUNT;
            counterInvalid = TAXONOMY_CHECK_COUNT_INVALID;
            counterValid = TAXONOMY_CHECK_COUNT_VALID;
        }
        else
        {
            counter = TAXONOMY_RECHECK_COUNT;
            counterInvalid = TAXONOMY_RECHECK_COUNT_INVALID;
            counterValid = TAXONOMY_RECHECK_COUNT_VALID;
        }

        // The total is bumped on every call, and exactly one of the valid or invalid counters is
        // bumped next, so valid plus invalid always equals the total for each counter set.
        checkCount = counter.incrementAndGet();

        if (!valid)
        {
            invalidCount = counterInvalid.incrementAndGet();
            validCount = counterValid.get();
            errorMessage = String.format(
                    "Bucket validation failure. Bucket ID is [ %s ], check invalid category values is [ %s ], spot check limit [ %s ]",
                    bucketId, checkInvalidCategoryValues, spotCheckLimit);
            logger.error(errorMessage);
        }
        else
        {
            validCount = counterValid.incrementAndGet();
            invalidCount = counterInvalid.get();
            logger.info(String.format(
                    "Bucket validation success. Bucket ID is [ %s ], check invalid category values is [ %s ], spot check limit [ %s ]",
                    bucketId, checkInvalidCategoryValues, spotCheckLimit));
        }

        // The "re" prefix tells recheck totals apart from first-check totals in the log.
        String counts = String.format("buckets %schecked [ totalBucketsChecked: %s, totalBucketsValid: %s, totalBucketsInvalid: %s ]",
                recheck ? "re" : "", checkCount, validCount, invalidCount);
        logger.info(counts);

        // Returns true both for a clean bucket and for one whose validation threw an IOException.
        return valid;
    }
}
