/*
 * Holds the tunable settings of the "searcher" section, each in a private field that starts at its
 * DEFAULT_ constant. loadElement reads every setting from a JDOM element by its key constant and
 * the shared "value" attribute. It range-checks the four percentages, the cache-priming count and
 * the cancellation expiration, and throws IllegalArgumentException when one is out of range.
 * generateVisibleRoot goes the other way: it builds a new "searcher" element from the current
 * fields, passing each field's default alongside it as text. Getters expose the values, and three
 * setters change individual settings after loading.
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.jdom.Element;

public class SearcherConfig extends SimpleWriteableSectionHandler
{

    /**
     * Shared by getConfigSectionName and the root element built in generateVisibleRoot, so the
     * reported section name and the written element name come from one constant and cannot drift
     * apart.
     */
    public static final String CONFIG_SECTION="searcher";

    /**
     * Every setting is both read and written through this one attribute name, so changing it
     * changes loading and output for all keys at once.
     */
    private static final String ATT_VALUE = "value";


    /* Size of the threadpool dedicated to run searchers */
    public static final String CONFIG_THREADPOOL_SIZE="searcher-threadpool-size";
    /**
     * Negative default; loadElement applies no range check to this key, so any int read here,
     * including other negative numbers, is stored as is.
     */
    public static final int DEFAULT_THREADPOOL_SIZE=-1;

    /* Maximum number of concurrent distributed queries on each node */
    public static final String CONFIG_CONCURRENT_DIST_QUERIES="concurrent-distributed-queries";
    /**
     * Like the thread pool size, this negative default is stored without any range check in
     * loadElement.
     */
    public static final int DEFAULT_CONCURRENT_DIST_QUERIES=-1;

    /* Size of the queue to hold pending normal queries */
    public static final String CONFIG_PENDING_QUEUE_CAPACITY="pending-queue-capacity";
    /**
     * Read as an int with no range check, so zero or negative values reach the getter unchanged.
     */
    public static final int DEFAULT_PENDING_QUEUE_CAPACITY=100;

    /* Maximum number of pending low priority/latency queries */
    public static final String CONFIG_PENDING_LOW_PRIORITY_QUERIES="pending-low-priority-queries";
    /**
     * Read without a range check; the default of 4 applies only through the fallback argument
     * passed to the reader.
     */
    public static final int DEFAULT_PENDING_LOW_PRIORITY_QUERIES=4;

    /* Minimum time between index reopens */
    public static final String CONFIG_MIN_INDEX_REOPEN_INTERVAL="minimum-index-reopen-interval";
    /**
     * Held as a long with no unit stated in this class; loadElement reads it with
     * readLongAttribute and accepts any long.
     */
    public static final long DEFAULT_MIN_INDEX_REOPEN_INTERVAL=1_000L;

    /* Percentage of heap to consume by the field caches used when reading segments */
    public static final String CONFIG_FIELD_CACHE_SIZE_HEAP_PERCENTAGE = "field-cache-size-heap-percentage";
    /**
     * Once loaded, this must lie strictly between 0 and 100: the default 12 passes, while 0 or 100
     * makes loadElement throw.
     */
    public static final int DEFAULT_FIELD_CACHE_HEAP_PERCENTAGE = 12;

    /* Percentage of heap to consume by aggregation map */
    public static final String CONFIG_AGGREGATION_MAP_SIZE_HEAP_PERCENTAGE = "aggregation-map-size-heap-percentage";
    /**
     * Same exclusive 1 to 99 rule as the field cache percentage; the default 20 passes.
     */
    public static final int DEFAULT_AGGREGATION_MAP_SIZE_HEAP_PERCENTAGE = 20;

    /* Percentage of aggregation map to remove when size is above limit */
    public static final String CONFIG_AGGREGATION_MAP_BATCH_PRUNE_PERCENTAGE = "aggregation-map-batch-prune-percentage";
    /**
     * Also limited to 1 through 99 in loadElement, even though it is a share of the aggregation
     * map rather than of the heap.
     */
    public static final int DEFAULT_AGGREGATION_MAP_BATCH_PRUNE_PERCENTAGE = 10;

    /* Minimum effective cardinality for aggregation */
    public static final int DEFAULT_AGGREGATION_ESTIMATOR_THRESHOLD = 1000;

    /* Number of entries to keep track of for discarding entries below estimated value */
    public static final String CONFIG_AGGREGATION_ESTIMATOR_THRESHOLD = "aggregation-estimator-threshold";
    /**
     * 65536 is 64 * 1024; the value is read as an int with no range check.
     */
    public static final int DEFAULT_AGGREGATION_ESTIMATOR_BYTES = 65536;
    public static final String CONFIG_AGGREGATION_ESTIMATOR_BYTES = "aggregation-estimator-bytes";

    /* Percentage of heap to use for cached searchers for incremental queries */
    public static final int DEFAULT_SEARCHERS_SIZE_HEAP_PERCENTAGE = 25;
    /**
     * Checked in loadElement with the same 1 through 99 rule as the other heap percentages; the
     * default 25 passes.
     */
    public static final String CONFIG_SEARCHERS_SIZE_HEAP_PERCENTAGE = "searchers-size-heap-percentage";

    /* Anticipated maximum per-bucket memory usage for searcher */
    public final static long DEFAULT_SEARCHER_MEM_USAGE_PER_1GB_BUCKET = 10 * 1024 * 1024;
    /**
     * The default above evaluates to 10 * 1024 * 1024 = 10,485,760 and is held as a long;
     * loadElement reads this key without a range check.
     */
    public static final String CONFIG_SEARCHER_MEM_USAGE_PER_1GB_BUCKET = "searcher-mem-usage-per-1gb-bucket";

    /* Number of queries used for cache priming */
    public static final int DEFAULT_NUM_QUERIES_TO_PRIME_CACHE=100;
    /**
     * loadElement accepts 0 through 999 for this key, so the default 100 passes and 1000 throws.
     */
    public static final String CONFIG_NUM_QUERIES_TO_PRIME_CACHE="num-queries-to-prime-cache";

    /* Number of most-frequently-run queries to collect */
    public static final String CONFIG_NUM_TOP_QUERIES_TO_COLLECTION="num-top-queries-to-collect";
    /**
     * Default is 0; the value is read with no range check.
     */
    public static final int DEFAULT_NUM_TOP_QUERIES_TO_COLLECTION=0;

    /* Specifying the expiration time (in minutes) for the querynonce in a cancellation context,
     * after which the querynonce is eligible (for removal) from the cache for tracking cancelled queries. */
    public static final long DEFAULT_CANCELLATION_EXPIRATION_MINS = 3 * 60L;  /* defaults to 180 minutes (3 hours)*/
    /**
     * loadElement rejects any value under 10, so 10 is the smallest accepted value and the default
     * of 180 passes.
     */
    public static final String CANCELLATION_EXPIRATION_MINS = "cancellation-expiration-mins";

    /* Specifying the flag to enable/disable the masterless dispatch or search directly. */
    public static final boolean DEFAULT_MASTERLESS_SEARCH_ENABLED = true; /* defaults to enable */
    /**
     * Read as a boolean; setMasterlessSearchEnabled can also change the field after loading, with
     * no reload.
     */
    public static final String CONFIG_MASTERLESS_SEARCH_ENABLED = "masterless-search-enabled";

    /* Whether the .text field should be used in 'contains' regex searches */
    public static final String CONFIG_REGEX_SEARCH_TEXT_FIELD_OPTIMIZATION =
            "regex-search-text-field-optimization";
    /**
     * Read as a boolean; setRegexSearchTextFieldOptimization can later override it and returns
     * this for chaining.
     */
    public static final boolean DEFAULT_REGEX_SEARCH_TEXT_FIELD_OPTIMIZATION = true;

    /* Specifies a hard limit on the amount of time to perform field extraction during an export */
    public static final String CONFIG_MAX_FIELD_EXTRACTION_TIME_ON_EXPORT =
            "max-field-extraction-time-on-export";
    /**
     * TimeUnit.SECONDS.toMillis(20) yields 20,000, so the default is expressed in milliseconds;
     * loadElement reads the key as a long with no check.
     */
    public static final long DEFAULT_MAX_FIELD_EXTRACTION_TIME_ON_EXPORT = TimeUnit.SECONDS.toMillis(20);

    /**
     * Every field starts at its default, so an instance on which loadElement never runs still
     * returns usable values from its getters.
     */
    private long             minIndexReopenInterval = DEFAULT_MIN_INDEX_REOPEN_INTERVAL;
    /**
     * Besides loadElement, setThreadPoolSize can overwrite this value at any time without a check.
     */
    private int              threadpoolSize = DEFAULT_THREADPOOL_SIZE;
    private int              concurrentDistQueries = DEFAULT_CONCURRENT_DIST_QUERIES;
    private int              pendingQueueCapacity = DEFAULT_PENDING_QUEUE_CAPACITY;
    private int              pendingLowPriorityQueries = DEFAULT_PENDING_LOW_PRIORITY_QUERIES;
    private int              fieldCacheSizeHeapPercentage = DEFAULT_FIELD_CACHE_HEAP_PERCENTAGE;
    private int              aggregationMapSizeHeapPercentage = DEFAULT_AGGREGATION_MAP_SIZE_HEAP_PERCENTAGE;
    private int              aggregationMapBatchPrunePercentage = DEFAULT_AGGREGATION_MAP_BATCH_PRUNE_PERCENTAGE;
    /**
     * Initialised from DEFAULT_AGGREGATION_ESTIMATOR_THRESHOLD (1000) and read and written under
     * CONFIG_AGGREGATION_ESTIMATOR_THRESHOLD.
     */
    private int              aggregationEstimatorThreshold = DEFAULT_AGGREGATION_ESTIMATOR_THRESHOLD;
    private int              aggregationEstimatorBytes = DEFAULT_AGGREGATION_ESTIMATOR_BYTES;
    private int              searchersSizeHeapPercentage = DEFAULT_SEARCHERS_SIZE_HEAP_PERCENTAGE;
    private long             searcherMemUsagePer1gbBucket = DEFAULT_SEARCHER_MEM_USAGE_PER_1GB_BUCKET;
    private int              numQueriesToPrimeCache = DEFAULT_NUM_QUERIES_TO_PRIME_CACHE;
    private int              numTopQueriesToCollect =  DEFAULT_NUM_TOP_QUERIES_TO_COLLECTION;
    /**
     * Assigned by loadElement only after the at-least-10 check passes, so it is always 10 or more.
     */
    private long             cancellationExpirationMins = DEFAULT_CANCELLATION_EXPIRATION_MINS;
    private boolean          masterlessSearchEnabled = DEFAULT_MASTERLESS_SEARCH_ENABLED;
    private boolean          regexSearchTextFieldOptimization = DEFAULT_REGEX_SEARCH_TEXT_FIELD_OPTIMIZATION;
    private long             maxFieldExtractionTimeOnExport = DEFAULT_MAX_FIELD_EXTRACTION_TIME_ON_EXPORT;

    /**
     * Reads the settings one after another in a fixed order and assigns each field as soon as its
     * value is read or passes its check. If a check throws, fields assigned earlier keep their new
     * values and later ones keep their old values, so a failed load can leave the object partly
     * updated. Each read passes the setting's DEFAULT_ constant as its last argument, not the
     * current field value.
     */
    @Override
    public void loadElement(Element xmlRoot) throws Exception
    {
        minIndexReopenInterval = XmlConfigReader.readLongAttribute(xmlRoot,
                                                                   CONFIG_MIN_INDEX_REOPEN_INTERVAL,
                                                                   ATT_VALUE,
                                                                   DEFAULT_MIN_INDEX_REOPEN_INTERVAL);

        threadpoolSize = XmlConfigReader.readIntAttribute(xmlRoot,
                                                          CONFIG_THREADPOOL_SIZE,
                                                          ATT_VALUE,
                                                          DEFAULT_THREADPOOL_SIZE);

        concurrentDistQueries = XmlConfigReader.readIntAttribute(xmlRoot,
                                                                 CONFIG_CONCURRENT_DIST_QUERIES,
                                                                 ATT_VALUE,
                                                                 DEFAULT_CONCURRENT_DIST_QUERIES);

        pendingQueueCapacity = XmlConfigReader.readIntAttribute(xmlRoot,
                                                                CONFIG_PENDING_QUEUE_CAPACITY,
                                                                ATT_VALUE,
                                                                DEFAULT_PENDING_QUEUE_CAPACITY);

        pendingLowPriorityQueries = XmlConfigReader.readIntAttribute(xmlRoot,
                                                                     CONFIG_PENDING_LOW_PRIORITY_QUERIES,
                                                                     ATT_VALUE,
                                                                     DEFAULT_PENDING_LOW_PRIORITY_QUERIES);

        // The raw value goes into a local first, so the field is written only after the range
        // check; an out-of-range value leaves fieldCacheSizeHeapPercentage at its previous value.
        int percentage = XmlConfigReader.readIntAttribute(xmlRoot,
                                                            CONFIG_FIELD_CACHE_SIZE_HEAP_PERCENTAGE,
                                                            ATT_VALUE,
                                                            DEFAULT_FIELD_CACHE_HEAP_PERCENTAGE);
        // Both bounds are exclusive, so 1 through 99 pass. For 12 the first branch stores it; for
        // 0 or 100 the else branch throws with the rejected number in the message.
        if (percentage > 0 && percentage < 100)
        {
            fieldCacheSizeHeapPercentage = percentage;
        } else
        {
            throw new IllegalArgumentException("Invalid field cache size heap percentage: " + percentage);
        }

        // Reuses the same local; the exclusive 1 to 99 check that follows guards
        // aggregationMapSizeHeapPercentage the same way.
        percentage = XmlConfigReader.readIntAttribute(xmlRoot,
                                                            CONFIG_AGGREGATION_MAP_SIZE_HEAP_PERCENTAGE,
                                                            ATT_VALUE,
                                                            DEFAULT_AGGREGATION_MAP_SIZE_HEAP_PERCENTAGE);
        if (percentage > 0 && percentage < 100)
        {
            aggregationMapSizeHeapPercentage = percentage;
        } else
        {
            throw new IllegalArgumentException("Invalid aggregation map size heap percentage: " + percentage);
        }

        // Prune percentage: a value of 100 would be rejected here just like 0, even though it is
        // not a heap share.
        percentage = XmlConfigReader.readIntAttribute(xmlRoot,
                CONFIG_AGGREGATION_MAP_BATCH_PRUNE_PERCENTAGE,
                ATT_VALUE,
                DEFAULT_AGGREGATION_MAP_BATCH_PRUNE_PERCENTAGE);
        if (percentage > 0 && percentage < 100)
        {
            aggregationMapBatchPrunePercentage = percentage;
        } else
        {
            throw new IllegalArgumentException("Invalid aggregation map batch prune percentage: " + percentage);
        }

        // Last of the four percentage checks; after it, none of the later settings are read if
        // this one throws.
        percentage = XmlConfigReader.readIntAttribute(xmlRoot,
                                                        CONFIG_SEARCHERS_SIZE_HEAP_PERCENTAGE,
                                                        ATT_VALUE,
                                                        DEFAULT_SEARCHERS_SIZE_HEAP_PERCENTAGE);
        if (percentage > 0 && percentage < 100)
        {
            searchersSizeHeapPercentage = percentage;
        } else
        {
            throw new IllegalArgumentException("Invalid searchers size heap percentage: " + percentage);
        }

        // Long read with no check; zero or negative values are stored unchanged.
        searcherMemUsagePer1gbBucket = XmlConfigReader.readLongAttribute(xmlRoot,
                                                                         CONFIG_SEARCHER_MEM_USAGE_PER_1GB_BUCKET,
                                                                         ATT_VALUE,
                                                                         DEFAULT_SEARCHER_MEM_USAGE_PER_1GB_BUCKET);

        // A separate local, so numQueriesToPrimeCache changes only when the value is in range.
        int num = XmlConfigReader.readIntAttribute(xmlRoot,
                                                    CONFIG_NUM_QUERIES_TO_PRIME_CACHE,
                                                    ATT_VALUE,
                                                    DEFAULT_NUM_QUERIES_TO_PRIME_CACHE);

        // Lower bound inclusive, upper bound exclusive: 0 and 999 pass, while -1 and 1000 throw.
        if (num >= 0 && num < 1_000)
        {
            numQueriesToPrimeCache = num;
        } else
        {
            throw new IllegalArgumentException("Invalid param for num-piql-queries-to-prime-cache: " + num);
        }

        // Read with no range check; any int is stored.
        numTopQueriesToCollect = XmlConfigReader.readIntAttribute(xmlRoot,
                                                           CONFIG_NUM_TOP_QUERIES_TO_COLLECTION,
                                                           ATT_VALUE,
                                                           DEFAULT_NUM_TOP_QUERIES_TO_COLLECTION);

        // Kept in a local and checked before assignment, so cancellationExpirationMins keeps its
        // previous value when this throws.
        long expirationMins = XmlConfigReader.readLongAttribute(xmlRoot,
                                                                CANCELLATION_EXPIRATION_MINS,
                                                                ATT_VALUE,
                                                                DEFAULT_CANCELLATION_EXPIRATION_MINS);

        // 9 throws and 10 passes; the message names the key and the rejected value.
        if (expirationMins < 10)
        {
            throw new IllegalArgumentException("Invalid param for "
                                               + CANCELLATION_EXPIRATION_MINS
                                               + ": "
                                               + expirationMins
                                               + " (it should be at least 10 mins)");
        }

        cancellationExpirationMins = expirationMins;
        // From here on, settings are read only if the expiration check passed.
        masterlessSearchEnabled = XmlConfigReader.readBooleanAttribute(
                xmlRoot, CONFIG_MASTERLESS_SEARCH_ENABLED,
                ATT_VALUE, DEFAULT_MASTERLESS_SEARCH_ENABLED);

        // The estimator threshold and byte count are read with no range checks, after every
        // validated setting.
        aggregationEstimatorThreshold = XmlConfigReader.readIntAttribute(xmlRoot,
                CONFIG_AGGREGATION_ESTIMATOR_THRESHOLD, ATT_VALUE,
                DEFAULT_AGGREGATION_ESTIMATOR_THRESHOLD);

        aggregationEstimatorBytes = XmlConfigReader.readIntAttribute(xmlRoot,
                CONFIG_AGGREGATION_ESTIMATOR_BYTES, ATT_VALUE, DEFAULT_AGGREGATION_ESTIMATOR_BYTES);

        regexSearchTextFieldOptimization = XmlConfigReader.readBooleanAttribute(xmlRoot,
                CONFIG_REGEX_SEARCH_TEXT_FIELD_OPTIMIZATION, ATT_VALUE, DEFAULT_REGEX_SEARCH_TEXT_FIELD_OPTIMIZATION);

        // Final read: the export extraction limit, a long with default 20,000 and no check.
        maxFieldExtractionTimeOnExport = XmlConfigReader.readLongAttribute(xmlRoot,
                CONFIG_MAX_FIELD_EXTRACTION_TIME_ON_EXPORT, ATT_VALUE, DEFAULT_MAX_FIELD_EXTRACTION_TIME_ON_EXPORT);
    }

    /**
     * Hands the element to the superclass's mergeFirstChild; this class adds no merge logic of its
     * own.
     */
    @Override
    public void merge(Element element) throws Exception
    {
        super.mergeFirstChild(element);
    }

    /**
     * Builds a new element on each call from the current fields, so values changed through setters
     * after loading appear in the output. Each call passes the current value and the default, both
     * through String.valueOf, so an int 12 and a default 12 both become the text "12".
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults)
    {
        Element configElement = new Element(CONFIG_SECTION);

        // Settings are written in the same order loadElement reads them; a new setting needs a
        // constant, a field, a read, a write here and a getter, kept in step.
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                      CONFIG_MIN_INDEX_REOPEN_INTERVAL,
                                                      ATT_VALUE,
                                                      String.valueOf(minIndexReopenInterval),
                                                      String.valueOf(DEFAULT_MIN_INDEX_REOPEN_INTERVAL));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                      CONFIG_THREADPOOL_SIZE,
                                                      ATT_VALUE,
                                                      String.valueOf(threadpoolSize),
                                                      String.valueOf(DEFAULT_THREADPOOL_SIZE));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                      CONFIG_CONCURRENT_DIST_QUERIES,
                                                      ATT_VALUE,
                                                      String.valueOf(concurrentDistQueries),
                                                      String.valueOf(DEFAULT_CONCURRENT_DIST_QUERIES));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                      CONFIG_PENDING_QUEUE_CAPACITY,
                                                      ATT_VALUE,
                                                      String.valueOf(pendingQueueCapacity),
                                                      String.valueOf(DEFAULT_PENDING_QUEUE_CAPACITY));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                      CONFIG_PENDING_LOW_PRIORITY_QUERIES,
                                                      ATT_VALUE,
                                                      String.valueOf(pendingLowPriorityQueries),
                                                      String.valueOf(DEFAULT_PENDING_LOW_PRIORITY_QUERIES));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                        CONFIG_FIELD_CACHE_SIZE_HEAP_PERCENTAGE,
                                                        ATT_VALUE,
                                                        String.valueOf(fieldCacheSizeHeapPercentage),
                                                        String.valueOf(DEFAULT_FIELD_CACHE_HEAP_PERCENTAGE));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                        CONFIG_AGGREGATION_MAP_SIZE_HEAP_PERCENTAGE,
                                                        ATT_VALUE,
                                                        String.valueOf(aggregationMapSizeHeapPercentage),
                                                        String.valueOf(DEFAULT_AGGREGATION_MAP_SIZE_HEAP_PERCENTAGE));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                CONFIG_AGGREGATION_MAP_BATCH_PRUNE_PERCENTAGE,
                ATT_VALUE,
                String.valueOf(aggregationMapBatchPrunePercentage),
                String.valueOf(DEFAULT_AGGREGATION_MAP_BATCH_PRUNE_PERCENTAGE));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                        CONFIG_SEARCHERS_SIZE_HEAP_PERCENTAGE,
                                                        ATT_VALUE,
                                                        String.valueOf(searchersSizeHeapPercentage),
                                                        String.valueOf(DEFAULT_SEARCHERS_SIZE_HEAP_PERCENTAGE));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                        CONFIG_SEARCHER_MEM_USAGE_PER_1GB_BUCKET,
                                                        ATT_VALUE,
                                                        String.valueOf(searcherMemUsagePer1gbBucket),
                                                        String.valueOf(DEFAULT_SEARCHER_MEM_USAGE_PER_1GB_BUCKET));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                        CONFIG_NUM_QUERIES_TO_PRIME_CACHE,
                                                        ATT_VALUE,
                                                        String.valueOf(numQueriesToPrimeCache),
                                                        String.valueOf(DEFAULT_NUM_QUERIES_TO_PRIME_CACHE));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                        CONFIG_NUM_TOP_QUERIES_TO_COLLECTION,
                                                        ATT_VALUE,
                                                        String.valueOf(numTopQueriesToCollect),
                                                        String.valueOf(DEFAULT_NUM_TOP_QUERIES_TO_COLLECTION));

        // Uses the same CANCELLATION_EXPIRATION_MINS key that loadElement reads, so a written
        // value can be read back.
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                      CANCELLATION_EXPIRATION_MINS,
                                                      ATT_VALUE,
                                                      String.valueOf(cancellationExpirationMins),
                                                      String.valueOf(DEFAULT_CANCELLATION_EXPIRATION_MINS));

        // String.valueOf on a boolean gives "true" or "false", matching the text of the default it
        // is paired with.
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                                                      CONFIG_MASTERLESS_SEARCH_ENABLED,
                                                      ATT_VALUE,
                                                      String.valueOf(masterlessSearchEnabled),
                                                      String.valueOf(DEFAULT_MASTERLESS_SEARCH_ENABLED));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                CONFIG_AGGREGATION_ESTIMATOR_THRESHOLD,
                ATT_VALUE,
                String.valueOf(aggregationEstimatorThreshold),
                String.valueOf(DEFAULT_AGGREGATION_ESTIMATOR_THRESHOLD));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                CONFIG_AGGREGATION_ESTIMATOR_BYTES,
                ATT_VALUE,
                String.valueOf(aggregationEstimatorBytes),
                String.valueOf(DEFAULT_AGGREGATION_ESTIMATOR_BYTES));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                CONFIG_REGEX_SEARCH_TEXT_FIELD_OPTIMIZATION,
                ATT_VALUE,
                String.valueOf(regexSearchTextFieldOptimization),
                String.valueOf(DEFAULT_REGEX_SEARCH_TEXT_FIELD_OPTIMIZATION));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement,
                CONFIG_MAX_FIELD_EXTRACTION_TIME_ON_EXPORT,
                ATT_VALUE,
                String.valueOf(maxFieldExtractionTimeOnExport),
                String.valueOf(DEFAULT_MAX_FIELD_EXTRACTION_TIME_ON_EXPORT));
        // The caller owns the returned element; nothing here keeps a reference to it.
        return configElement;
    }

    /**
     * Returns whatever loadElement last stored, or the default if it never ran.
     */
    public long getMinIndexReopenInterval()
    {
        return minIndexReopenInterval;
    }
    /**
     * The setter stores any int directly, with no check; the new value is what generateVisibleRoot
     * passes next time.
     */
    public int getThreadPoolSize() { return threadpoolSize; }
    public void setThreadPoolSize(int size) { this.threadpoolSize = size; }
    public int getConcurrentDistributedQueries() {return concurrentDistQueries;}
    public int getPendingQueueCapacity() {return pendingQueueCapacity;}
    public int getPendingLowPriorityQueries() {return pendingLowPriorityQueries; }
    /**
     * These three percentages and the prune percentage are always between 1 and 99, because only
     * their defaults and checked loads ever assign them.
     */
    public int getFieldCacheSizeHeapPercentage() {return fieldCacheSizeHeapPercentage; }
    public int getAggregationMapSizeHeapPercentage() {return aggregationMapSizeHeapPercentage; }
    public int getAggregationMapBatchPrunePercentage() { return aggregationMapBatchPrunePercentage; }
    public int getAggregationEstimatorThreshold() { return aggregationEstimatorThreshold; }
    public int getAggregationEstimatorBytes() { return aggregationEstimatorBytes; }
    public int getSearchersSizeHeapPercentage() { return searchersSizeHeapPercentage; }
    public long getSearcherMemUsagePer1gbBucket() { return searcherMemUsagePer1gbBucket; }
    /**
     * Always within 0 through 999, because only the default and the checked load assign it.
     */
    public int getNumQueriesToPrimeCache() { return numQueriesToPrimeCache; }
    public int getNumTopQueriesToCollect() { return numTopQueriesToCollect; }
    /**
     * Always at least 10, because only the default of 180 and the checked load assign it.
     */
    public long getCancellationExpirationMins() { return cancellationExpirationMins; }
    public boolean getMasterlessSearchEnabled() { return masterlessSearchEnabled; }
    /**
     * Overrides the loaded flag with no reload; a later loadElement call replaces it again.
     */
    public void setMasterlessSearchEnabled(boolean enabled) { masterlessSearchEnabled = enabled; }
    public boolean getRegexSearchTextFieldOptimization() { return regexSearchTextFieldOptimization; }
    /**
     * The shortest 'HAS' value on a regex field that the search narrows through the text field: 1
     * (any non-empty value) while the optimization is on, 0 (never) while it is off.
     */
    public long getOptimizationRegexFieldValueLengthThreshold() { return regexSearchTextFieldOptimization ? 1 : 0; }
    public long getMaxFieldExtractionTimeOnExport() { return maxFieldExtractionTimeOnExport; }

    /**
     * The only setter that returns this, so calls can be chained on the instance.
     */
    public SearcherConfig setRegexSearchTextFieldOptimization(boolean value)
    {
        this.regexSearchTextFieldOptimization = value;
        return this;
    }

    /**
     * Returns the same constant used as the root element name in generateVisibleRoot.
     */
    @Override
    public String getConfigSectionName()
    {
        return CONFIG_SECTION;
    }
}
