/*
 * Holds the repository section of the configuration: repository and bucket sizing, segment cache,
 * archive retry, writer, taxonomy-check and compression settings, plus a list of store locations.
 * XML enters through loadElement or merge, and both hand off to load. load reads each setting with
 * XmlConfigReader and applies it through the public setter, so XML input and direct calls pass the
 * same positive-value checks. generateVisibleRoot turns the state back into a repository element,
 * and equals compares every field. Every field starts at its DEFAULT_ constant, so an instance can
 * be used before any XML is loaded.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.repository.compression.CompressionAlgorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jdom.Element;

public class RepositoryConfig extends SimpleWriteableSectionHandler {
    /**
     * The names below are child elements of the repository element. Each child holds its setting
     * in a "value" attribute, which is the attribute name that both load and generateVisibleRoot
     * use.
     */
    public static final String CONFIG_SECTION = "repository";
    public static final String CONFIG_PRESERVER_DATA = "preserve-data";
    public static final String CONFIG_MAX_REPOSITORY_SIZE = "max-repository-size";
    public static final String CONFIG_MIN_ALLOCATED_REPOSITORY_SIZE = "min-allocated-repository-size";
    public static final String CONFIG_RESERVED_SPACE_PERCENTAGE = "reserved-space-percentage";
    public static final String CONFIG_EXPECTED_NUM_BUCKETS = "expected-num-buckets";
    public static final String CONFIG_MIN_BUCKET_SIZE = "min-bucket-size";
    public static final String CONFIG_MAX_BUCKET_SIZE = "max-bucket-size";
    public static final String CONFIG_MAX_MESSAGE_SIZE_CHARS = "max-message-size-chars";
    /**
     * This is a container element, not a setting. Its location children each give one path in
     * their value attribute, and loadStoreLocations reads them.
     */
    public static final String BUCKETS_STORE_LOCATION_TAG = "store-locations";
    public static final String STORE_LOCATION_TAG = "location";
    public static final String SEGMENT_CACHE_TTL_SECONDS = "cache-ttl-seconds";
    public static final String SEGMENT_CACHE_SIZE_MB = "cache-size-mb";
    public static final String CONFIG_ARCHIVE_DIRECTORY = "archive-directory";
    public static final String CONFIG_ARCHIVE_MAX_RETRIES = "archive-max-retries";
    public static final String CONFIG_ARCHIVE_RETRY_INIT_DELAY_SEC = "archive-retry-initial-delay-seconds";
    public static final String CONFIG_ARCHIVE_RETRY_MAX_DELAY_SEC = "archive-retry-max-delay-seconds";
    public static final String CONFIG_WRITERS_PER_PARTITION = "writers-per-partition";
    public static final String CONFIG_OUT_OF_DISK_ALERT_THRESHOLD = "out-of-disk-alert-threshold";
    public static final String CONFIG_VALIDATE_TAXONOMY = "validate-taxonomy-enabled";
    public static final String CONFIG_CHECK_INVALID_CATEGORY_VALUES = "check-invalid-category-values-enabled";
    public static final String CONFIG_SPOT_CHECK_LIMIT = "spot-check-limit";
    public static final String CONFIG_FIX_TAXONOMY_ENABLED = "fix-taxonomy-enabled";
    public static final String CONFIG_FIX_TAXONOMY_TRIES_LIMIT = "fix-taxonomy-tries-limit";
    public static final String CONFIG_OVERRIDE_BUCKET_CHECK_PERIOD_MILLIS = "override-bucket-check-period-millis";
    public static final String CONFIG_ENABLE_OVERRIDE_BUCKET_CHECK_PERIOD = "enable-override-bucket-check-period";
    public static final String CONFIG_COMPRESSION_ALGORITHM = "compression-algorithm";


    // When calculating the total preallocated capacity reserved by buckets (equal to
    // the sum of bucket capacity over all active buckets) if not specified explicitly
    // set it to a default size of 2 GB.
    public static final long DEFAULT_MAX_REPOSITORY_SIZE = -1;
    /**
     * The L suffixes are required. 2 * 1024 * 1024 * 1024 = 2,147,483,648, which is one more than
     * Integer.MAX_VALUE, so plain int arithmetic would wrap to -2,147,483,648.
     */
    public static final long DEFAULT_MIN_ALLOCATED_REPOSITORY_SIZE = 2L * 1024L * 1024L * 1024L;
    public static final boolean DEFAULT_PRESERVE_DATA = false;
    public static final double DEFAULT_RESERVED_SPACE_PERCENTAGE = 3.0d; // 3% of data will be used as extra space
    public static final int DEFAULT_EXPECTED_NUM_BUCKETS = 20; // How many active buckets to assume on a busy system.
    /**
     * This is computed in int and then widened. 1024*1024*100 = 104,857,600 bytes (100 MiB), which
     * fits in an int, so it needs no suffix, unlike the 2 GiB value above.
     */
    public static final long DEFAULT_MIN_BUCKET_SIZE = 1024*1024*100;
    /**
     * 512 MiB is 536,870,912 bytes, about 5.1 times the default minimum bucket size.
     */
    public static final long DEFAULT_MAX_BUCKET_SIZE = 512L * 1024L * 1024L;
    public static final int DEFAULT_MAX_NUM_BUCKETS = 20;
    public static final int DEFAULT_MAX_MESSAGE_SIZE_CHARS = 10240;
    /**
     * 5 * 60 = 300 seconds.
     */
    public static final int DEFAULT_SEGMENT_CACHE_TTL_SECONDS = 5 * 60;
    public static final int DEFAULT_SEGMENT_CACHE_SIZE_MB = 128;
    public static final String DEFAULT_ARCHIVE_DIRECTORY = "";
    public static final int DEFAULT_ARCHIVE_MAX_RETRIES = 4;
    public static final int DEFAULT_ARCHIVE_RETRY_INIT_DELAY_SEC = 60;
    public static final int DEFAULT_ARCHIVE_RETRY_MAX_DELAY_SEC = 3600;
    public static final int DEFAULT_WRITERS_PER_PARTITION = 2;
    public static final int DEFAULT_OUT_OF_DISK_ALERT_THRESHOLD = 3;
    public static final boolean DEFAULT_VALIDATE_TAXONOMY = false;
    public static final boolean DEFAULT_CHECK_INVALID_CATEGORY_VALUES = false;
    public static final int DEFAULT_SPOT_CHECK_LIMIT = 100;
    public static final boolean DEFAULT_FIX_TAXONOMY_ENABLED = false;
    public static final int DEFAULT_FIX_TAXONOMY_TRIES_LIMIT = 3;
    public static final long DEFAULT_OVERRIDE_BUCKET_CHECK_PERIOD_MILLIS = 0;
    public static final boolean DEFAULT_ENABLE_OVERRIDE_BUCKET_CHECK_PERIOD = false;
    /**
     * Read once, when the class is initialised, from the enum constant's name. The default is
     * therefore kept and compared as a plain string, the same form that setCompressionAlgorithm
     * takes.
     */
    public static final String DEFAULT_COMPRESSION_ALGORITHM = CompressionAlgorithm.ZSTD_FAST_1.getName();

    /**
     * Each field starts at its matching default. load passes either these current values or the
     * DEFAULT_ constants to XmlConfigReader as fallbacks.
     */
    private boolean preserveData = DEFAULT_PRESERVE_DATA;
    private long maxRepositorySize = DEFAULT_MAX_REPOSITORY_SIZE;
    private long minAllocatedRepositorySize = DEFAULT_MIN_ALLOCATED_REPOSITORY_SIZE;
    private double reservedSpacePercentage = DEFAULT_RESERVED_SPACE_PERCENTAGE;
    private int expectedBuckets = DEFAULT_EXPECTED_NUM_BUCKETS;
    private long minBucketSize = DEFAULT_MIN_BUCKET_SIZE;
    private long maxBucketSize = DEFAULT_MAX_BUCKET_SIZE;
    private int maxMessageSizeChars = DEFAULT_MAX_MESSAGE_SIZE_CHARS;
    private int cacheTTL = DEFAULT_SEGMENT_CACHE_TTL_SECONDS;
    private int cacheSizeMB = DEFAULT_SEGMENT_CACHE_SIZE_MB;

    /**
     * Owned by this instance. It is never reassigned, only cleared and refilled. getStoreLocations
     * returns this same list, so any change made through it changes the config and what equals
     * compares.
     */
    private final List<String> storeLocations = new ArrayList<>();

    private String archiveDirectory = DEFAULT_ARCHIVE_DIRECTORY;
    private int archiveMaxRetries = DEFAULT_ARCHIVE_MAX_RETRIES;
    private int archiveRetryInitDelaySec = DEFAULT_ARCHIVE_RETRY_INIT_DELAY_SEC;
    private int archiveRetryMaxDelaySec = DEFAULT_ARCHIVE_RETRY_MAX_DELAY_SEC;
    private int writersPerPartition = DEFAULT_WRITERS_PER_PARTITION;
    private int outOfDiskAlertThreshold = DEFAULT_OUT_OF_DISK_ALERT_THRESHOLD;
    private boolean validateTaxonomy = DEFAULT_VALIDATE_TAXONOMY;
    private boolean checkInvalidCategoryValues = DEFAULT_CHECK_INVALID_CATEGORY_VALUES;
    private int spotCheckLimit = DEFAULT_SPOT_CHECK_LIMIT;
    private boolean fixTaxonomyEnabled = DEFAULT_FIX_TAXONOMY_ENABLED;
    private int fixTaxonomyTriesLimit = DEFAULT_FIX_TAXONOMY_TRIES_LIMIT;
    private long overrideBucketCheckPeriodMillis = DEFAULT_OVERRIDE_BUCKET_CHECK_PERIOD_MILLIS;
    private boolean enableOverrideBucketCheckPeriod = DEFAULT_ENABLE_OVERRIDE_BUCKET_CHECK_PERIOD;
    private String compressionAlgorithm = DEFAULT_COMPRESSION_ALGORITHM;

    /**
     * Full load. It passes true so that store locations held before are dropped, and the list then
     * reflects only this XML.
     */
    @Override
    protected void loadElement(Element xmlRoot) {
        load(xmlRoot, true);
    }

    /**
     * Layered load. Store locations found in this XML are appended to the ones already held, and
     * duplicates are not removed: merging the same location twice lists it twice.
     */
    @Override
    public void merge(Element xmlRoot) throws Exception {
        load(xmlRoot, false);
    }

    /**
     * Applies every setting through its setter. An invalid value, such as a cache-size-mb of 0,
     * throws IllegalArgumentException part way through. Settings read before it stay updated, and
     * the later ones, including the store locations, keep their previous values.
     */
    private void load(Element xmlRoot, boolean overwriteChildren) {
        // The first eight reads pass the current field as the fallback rather than a constant. For
        // these settings, an earlier loaded or merged value is what the reader falls back to when
        // this XML gives none.
        setPreserveData(XmlConfigReader.readBooleanAttribute(xmlRoot, CONFIG_PRESERVER_DATA, "value", preserveData));
        setMaxRepositorySize(XmlConfigReader.readLongAttribute(xmlRoot, CONFIG_MAX_REPOSITORY_SIZE, "value", maxRepositorySize));
        setMinAllocatedRepositorySize(XmlConfigReader.readLongAttribute(xmlRoot, CONFIG_MIN_ALLOCATED_REPOSITORY_SIZE, "value", minAllocatedRepositorySize));
        setReservedSpacePercentage(XmlConfigReader.readDoubleAttribute(xmlRoot, CONFIG_RESERVED_SPACE_PERCENTAGE, "value", reservedSpacePercentage));
        setExpectedNumBuckets(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_EXPECTED_NUM_BUCKETS, "value", expectedBuckets));
        setMinBucketSize(XmlConfigReader.readLongAttribute(xmlRoot, CONFIG_MIN_BUCKET_SIZE, "value", minBucketSize));
        setMaxBucketSize(XmlConfigReader.readLongAttribute(xmlRoot, CONFIG_MAX_BUCKET_SIZE, "value", maxBucketSize));
        setMaxMessageSizeChars(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_MAX_MESSAGE_SIZE_CHARS, "value", maxMessageSizeChars));
        // From here on, the fallback is the DEFAULT_ constant, not the current field. If the
        // reader falls back when an element is absent, an omitted setting returns to its default
        // on each load or merge. For example, a cache-size-mb of 512 from an earlier merge would
        // become 128 again.
        setCacheSizeMB(XmlConfigReader.readIntAttribute(xmlRoot, SEGMENT_CACHE_SIZE_MB, "value", DEFAULT_SEGMENT_CACHE_SIZE_MB));
        setCacheTTL(XmlConfigReader.readIntAttribute(xmlRoot, SEGMENT_CACHE_TTL_SECONDS, "value", DEFAULT_SEGMENT_CACHE_TTL_SECONDS));
        setArchiveDirectory(XmlConfigReader.readStringAttribute(xmlRoot, CONFIG_ARCHIVE_DIRECTORY, "value", DEFAULT_ARCHIVE_DIRECTORY));
        setArchiveMaxRetries(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_ARCHIVE_MAX_RETRIES, "value", DEFAULT_ARCHIVE_MAX_RETRIES));
        setArchiveRetryInitDelaySec(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_ARCHIVE_RETRY_INIT_DELAY_SEC, "value", DEFAULT_ARCHIVE_RETRY_INIT_DELAY_SEC));
        setArchiveRetryMaxDelaySec(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_ARCHIVE_RETRY_MAX_DELAY_SEC, "value", DEFAULT_ARCHIVE_RETRY_MAX_DELAY_SEC));
        setWritersPerPartition(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_WRITERS_PER_PARTITION, "value", DEFAULT_WRITERS_PER_PARTITION));
        setOutOfDiskAlertThreshold(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_OUT_OF_DISK_ALERT_THRESHOLD, "value", DEFAULT_OUT_OF_DISK_ALERT_THRESHOLD));
        setValidateTaxonomy(XmlConfigReader.readBooleanAttribute(xmlRoot, CONFIG_VALIDATE_TAXONOMY, "value", DEFAULT_VALIDATE_TAXONOMY));
        setCheckInvalidCategoryValues(XmlConfigReader.readBooleanAttribute(xmlRoot, CONFIG_CHECK_INVALID_CATEGORY_VALUES, "value", DEFAULT_CHECK_INVALID_CATEGORY_VALUES));
        setSpotCheckLimit(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_SPOT_CHECK_LIMIT, "value", DEFAULT_SPOT_CHECK_LIMIT));
        setFixTaxonomyEnabled(XmlConfigReader.readBooleanAttribute(xmlRoot, CONFIG_FIX_TAXONOMY_ENABLED, "value", DEFAULT_FIX_TAXONOMY_ENABLED));
        setFixTaxonomyTriesLimit(XmlConfigReader.readIntAttribute(xmlRoot, CONFIG_FIX_TAXONOMY_TRIES_LIMIT, "value", DEFAULT_FIX_TAXONOMY_TRIES_LIMIT));
        setOverrideBucketCheckPeriodMillis(XmlConfigReader.readLongAttribute(xmlRoot, CONFIG_OVERRIDE_BUCKET_CHECK_PERIOD_MILLIS, "value", DEFAULT_OVERRIDE_BUCKET_CHECK_PERIOD_MILLIS));
        setEnableOverrideBucketCheckPeriod(XmlConfigReader.readBooleanAttribute(xmlRoot, CONFIG_ENABLE_OVERRIDE_BUCKET_CHECK_PERIOD, "value", DEFAULT_ENABLE_OVERRIDE_BUCKET_CHECK_PERIOD));
        setCompressionAlgorithm(XmlConfigReader.readStringAttribute(xmlRoot, CONFIG_COMPRESSION_ALGORITHM, "value", DEFAULT_COMPRESSION_ALGORITHM));

        // Clearing happens only after all scalar settings have passed their setters. An exception
        // above therefore leaves the old store locations untouched.
        if (overwriteChildren) {
            storeLocations.clear();
        }
        loadStoreLocations(xmlRoot);
    }

    /**
     * A missing store-locations container is not an error, and the list is left as it is. Only
     * direct location children of the container are read, and they are added in document order.
     */
    private void loadStoreLocations(Element root) {
        Element locationsElement = root.getChild(BUCKETS_STORE_LOCATION_TAG);
        if (locationsElement == null) {
            return;
        }
        // org.jdom's getChildren returns a raw List, which is why the wildcard and the cast to
        // Element on each item are needed.
        List<?> locations = locationsElement.getChildren(STORE_LOCATION_TAG);
        for (Object e : locations) {
            Element loc = (Element) e;
            // Entries whose value StringUtils.empty reports as empty are skipped, so they never
            // enter the list.
            if (!StringUtils.empty(loc.getAttributeValue("value"))) {
                storeLocations.add(loc.getAttributeValue("value"));
            }
        }
    }

    /**
     * Zero or negative seconds throw before the assignment, so a rejected call keeps the current
     * TTL.
     */
    public void setCacheTTL(int ttl) {
        if (ttl <= 0) {
            throw new IllegalArgumentException("Time to live must be greater than 0 seconds");
        }

        cacheTTL = ttl;
    }

    public int getCacheTTL() {
        return cacheTTL;
    }

    /**
     * Same positive-only rule as the TTL. A rejected size leaves the current value, 128 by
     * default, in place.
     */
    public void setCacheSizeMB(int sizeMB) {
        if (sizeMB <= 0) {
            throw new IllegalArgumentException("Cache size must be greater than 0 MB");
        }

        cacheSizeMB = sizeMB;
    }

    public int getCacheSizeMB() {
        return cacheSizeMB;
    }

    public void setPreserveData(boolean preserveData) {
        this.preserveData = preserveData;
    }

    /**
     * Given an existing data directory, should the repository attempt to reuse the buckets
     * within that data directory.
     */
    public boolean getPreserveData() {
        return preserveData;
    }

    /**
     * Any long is accepted, including the negative default. Nothing here compares it with
     * minAllocatedRepositorySize.
     */
    public void setMaxRepositorySize(long maxSize) {
        this.maxRepositorySize = maxSize;
    }

    /**
     * The absolute maximum size that the repository can have once flushed to disk.  This
     * size will in practice always be much larger than the busy size of the repository.
     */
    public long getMaxRepositorySize() {
        return maxRepositorySize;
    }

    /**
     * Not validated. The default is 2,147,483,648 bytes.
     */
    public void setMinAllocatedRepositorySize(long minSize) {
        this.minAllocatedRepositorySize = minSize;
    }

    /**
     * The lower bound on the amount of preallocated storage that will be reserved for
     * buckets when the repository is created.
     */
    public long getMinAllocatedRepositorySize() {
        return minAllocatedRepositorySize;
    }

    /**
     * Any double is stored, including negative values or values above 100. Nothing here bounds it.
     */
    public void setReservedSpacePercentage(double reservedSpacePercentage) {
        this.reservedSpacePercentage = reservedSpacePercentage;
    }

    /**
     * The percentage of preallocated (bucket capacity) + overhead (segments used by
     * bucket, etc.)
     */
    public double getReservedSpacePercentage() {
        return reservedSpacePercentage;
    }

    /**
     * Zero and negative counts are rejected before the assignment, so a failing call keeps the
     * previous count (20 by default).
     */
    public void setExpectedNumBuckets(int nBuckets) {
        if (nBuckets <= 0) {
            throw new IllegalArgumentException("Expected number of buckets must be larger than 0");
        }

        this.expectedBuckets = nBuckets;
    }

    public int getExpectedNumBuckets() {
        return expectedBuckets;
    }

    /**
     * Each bucket size is checked only against zero. Nothing requires the minimum to be at most
     * the maximum, so a 600 MiB minimum with the default 512 MiB maximum is accepted.
     */
    public void setMinBucketSize(long minSize) {
        if (minSize <= 0) {
            throw new IllegalArgumentException("Min bucket size must be larger than 0");
        }

        this.minBucketSize = minSize;
    }

    public long getMinBucketSize() {
        return minBucketSize;
    }

    /**
     * Same zero-only check as the minimum. Lowering the maximum below the current minimum is not
     * refused.
     */
    public void setMaxBucketSize(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max bucket size must be larger than 0");
        }

        this.maxBucketSize = maxSize;
    }

    public long getMaxBucketSize() {
        return maxBucketSize;
    }

    /**
     * Must be positive. A rejected value leaves the previous limit, 10240 by default.
     */
    public void setMaxMessageSizeChars(int msgSize) {
        if (msgSize <= 0) {
            throw new IllegalArgumentException("Max size of a message must be larger than 0");
        }

        this.maxMessageSizeChars = msgSize;
    }

    public int getMaxMessageSizeChars() {
        return maxMessageSizeChars;
    }

    /**
     * Replaces rather than appends. The list is cleared and then filled in the collection's
     * iteration order, without the empty-value filter that loadStoreLocations applies.
     */
    public void setStoreLocations(Collection<String> locations) {
        storeLocations.clear();
        storeLocations.addAll(locations);
    }

    /**
     * Returns the live internal list, not a copy. Adding to it skips the empty-value filter, and
     * the change shows up in equals.
     */
    public List<String> getStoreLocations() {
        return storeLocations;
    }

    public String getArchiveDirectory() { return archiveDirectory; }

    /**
     * The path is stored as given, with no check on its form.
     */
    public void setArchiveDirectory(String path) {
        this.archiveDirectory = path;
    }

    public int getArchiveRetryInitDelaySec() {
        return archiveRetryInitDelaySec;
    }

    /**
     * Positive only. Nothing compares it with archiveRetryMaxDelaySec, so an initial delay of 7200
     * against a maximum of 3600 is accepted.
     */
    public void setArchiveRetryInitDelaySec(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("archive-retry-initial-delay-seconds must be a positive number");
        }

        this.archiveRetryInitDelaySec = value;
    }

    public int getArchiveRetryMaxDelaySec() {
        return archiveRetryMaxDelaySec;
    }

    /**
     * Positive only, checked independently of the initial delay.
     */
    public void setArchiveRetryMaxDelaySec(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("archive-retry-max-delay-seconds must be a positive number");
        }

        this.archiveRetryMaxDelaySec = value;
    }

    public int getArchiveMaxRetries() {
        return archiveMaxRetries;
    }

    /**
     * Unlike the two delays, the retry count is not validated, so zero or negative values are
     * stored as given.
     */
    public void setArchiveMaxRetries(int value) {
        this.archiveMaxRetries = value;
    }

    /**
     * Positive only. A rejected value keeps the current writer count, 2 by default.
     */
    public void setWritersPerPartition(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("writers-per-partition must be a positive number");
        }
        this.writersPerPartition = value;
    }

    public int getWritersPerPartition() {
        return writersPerPartition;
    }

    public int getOutOfDiskAlertThreshold() {
        return outOfDiskAlertThreshold;
    }

    public void setOutOfDiskAlertThreshold(int threshold) {
        // Not validated. Any int, including zero or a negative number, is stored.
        this.outOfDiskAlertThreshold = threshold;
    }

    public boolean isValidateTaxonomy() {
        return validateTaxonomy;
    }

    public void setValidateTaxonomy(boolean validateTaxonomy) {
        this.validateTaxonomy = validateTaxonomy;
    }

    public boolean isCheckInvalidCategoryValues() {
        return checkInvalidCategoryValues;
    }

    public void setCheckInvalidCategoryValues(boolean checkInvalidCategoryValues) {
        this.checkInvalidCategoryValues = checkInvalidCategoryValues;
    }

    public int getSpotCheckLimit() {
        return spotCheckLimit;
    }

    public void setSpotCheckLimit(int spotCheckLimit) {
        // Not validated, like the two taxonomy settings below it.
        this.spotCheckLimit = spotCheckLimit;
    }

    public boolean isFixTaxonomyEnabled() {
        return fixTaxonomyEnabled;
    }

    public void setFixTaxonomyEnabled(boolean fixTaxonomyEnabled) {
        this.fixTaxonomyEnabled = fixTaxonomyEnabled;
    }

    public int getFixTaxonomyTriesLimit() {
        return fixTaxonomyTriesLimit;
    }

    public void setFixTaxonomyTriesLimit(int fixTaxonomyTriesLimit) {
        this.fixTaxonomyTriesLimit = fixTaxonomyTriesLimit;
    }

    /**
     * Stored independently of the enable flag. Nothing here ties the two together, and by default
     * the period is 0 and the flag is false.
     */
    public void setOverrideBucketCheckPeriodMillis(long overrideBucketCheckPeriodMillis) {
        this.overrideBucketCheckPeriodMillis = overrideBucketCheckPeriodMillis;
    }

    public long getOverrideBucketCheckPeriodMillis() {
        return overrideBucketCheckPeriodMillis;
    }

    public void setEnableOverrideBucketCheckPeriod(boolean enableOverrideBucketCheckPeriod) {
        this.enableOverrideBucketCheckPeriod = enableOverrideBucketCheckPeriod;
    }

    public boolean isEnableOverrideBucketCheckPeriod() {
        return enableOverrideBucketCheckPeriod;
    }

    public String getCompressionAlgorithm() {
        return compressionAlgorithm;
    }

    public void setCompressionAlgorithm(String compressionAlgorithm) {
        // Any string is accepted. No lookup against CompressionAlgorithm happens here.
        this.compressionAlgorithm = compressionAlgorithm;
    }

    /**
     * Builds a new repository element on every call. Only some settings are written. The minimum
     * allocated size, reserved-space percentage, expected bucket count, maximum message size,
     * cache settings, archive retry delays and store locations are not added to this element.
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element element = new Element(CONFIG_SECTION);
        // Each call passes the current value, the negation of outputDefaults, and the default
        // rendered with String.valueOf in the same way as the value. Equal values therefore give
        // identical text: writersPerPartition 2 and its default both become "2".
        XmlConfigSetter.setAttributeValue(element, CONFIG_PRESERVER_DATA, "value",
                String.valueOf(preserveData), !outputDefaults, String.valueOf(DEFAULT_PRESERVE_DATA)
        );
        // The default of -1 is passed as the text "-1".
        XmlConfigSetter.setAttributeValue(element, CONFIG_MAX_REPOSITORY_SIZE, "value",
                String.valueOf(maxRepositorySize), !outputDefaults, String.valueOf(DEFAULT_MAX_REPOSITORY_SIZE)
        );
        XmlConfigSetter.setAttributeValue(element, CONFIG_MIN_BUCKET_SIZE, "value",
                String.valueOf(minBucketSize), !outputDefaults, String.valueOf(DEFAULT_MIN_BUCKET_SIZE)
        );
        XmlConfigSetter.setAttributeValue(element, CONFIG_MAX_BUCKET_SIZE, "value",
                String.valueOf(maxBucketSize), !outputDefaults, String.valueOf(DEFAULT_MAX_BUCKET_SIZE)
        );
        XmlConfigSetter.setAttributeValue(element, CONFIG_ARCHIVE_MAX_RETRIES, "value",
                String.valueOf(getArchiveMaxRetries()), !outputDefaults, String.valueOf(DEFAULT_ARCHIVE_MAX_RETRIES));
        // Both strings are passed as they are, without String.valueOf, since they are already
        // strings.
        XmlConfigSetter.setAttributeValue(element, CONFIG_ARCHIVE_DIRECTORY, "value",
                archiveDirectory, !outputDefaults, DEFAULT_ARCHIVE_DIRECTORY);

        XmlConfigSetter.setAttributeValue(element, CONFIG_WRITERS_PER_PARTITION, "value",
                String.valueOf(writersPerPartition), !outputDefaults, String.valueOf(DEFAULT_WRITERS_PER_PARTITION));

        XmlConfigSetter.setAttributeValue(element, CONFIG_OUT_OF_DISK_ALERT_THRESHOLD, "value",
                String.valueOf(outOfDiskAlertThreshold), !outputDefaults, String.valueOf(DEFAULT_OUT_OF_DISK_ALERT_THRESHOLD));

        XmlConfigSetter.setAttributeValue(element, CONFIG_VALIDATE_TAXONOMY, "value",
                String.valueOf(isValidateTaxonomy()), !outputDefaults, String.valueOf(DEFAULT_VALIDATE_TAXONOMY));

        XmlConfigSetter.setAttributeValue(element, CONFIG_CHECK_INVALID_CATEGORY_VALUES, "value",
                String.valueOf(checkInvalidCategoryValues), !outputDefaults, String.valueOf(DEFAULT_CHECK_INVALID_CATEGORY_VALUES));

        XmlConfigSetter.setAttributeValue(element, CONFIG_SPOT_CHECK_LIMIT, "value",
                String.valueOf(spotCheckLimit), !outputDefaults, String.valueOf(DEFAULT_SPOT_CHECK_LIMIT));

        XmlConfigSetter.setAttributeValue(element, CONFIG_FIX_TAXONOMY_ENABLED, "value",
                String.valueOf(isFixTaxonomyEnabled()), !outputDefaults, String.valueOf(DEFAULT_FIX_TAXONOMY_ENABLED));

        XmlConfigSetter.setAttributeValue(element, CONFIG_FIX_TAXONOMY_TRIES_LIMIT, "value",
                String.valueOf(fixTaxonomyTriesLimit), !outputDefaults, String.valueOf(DEFAULT_FIX_TAXONOMY_TRIES_LIMIT));

        XmlConfigSetter.setAttributeValue(element, CONFIG_OVERRIDE_BUCKET_CHECK_PERIOD_MILLIS, "value",
                String.valueOf(overrideBucketCheckPeriodMillis), !outputDefaults, String.valueOf(DEFAULT_OVERRIDE_BUCKET_CHECK_PERIOD_MILLIS));

        XmlConfigSetter.setAttributeValue(element, CONFIG_ENABLE_OVERRIDE_BUCKET_CHECK_PERIOD, "value",
                String.valueOf(enableOverrideBucketCheckPeriod), !outputDefaults, String.valueOf(DEFAULT_ENABLE_OVERRIDE_BUCKET_CHECK_PERIOD));

        // String.valueOf turns a null field into the text "null". The default is already a string
        // and is passed unchanged.
        XmlConfigSetter.setAttributeValue(element, CONFIG_COMPRESSION_ALGORITHM, "value",
                String.valueOf(compressionAlgorithm), !outputDefaults, DEFAULT_COMPRESSION_ALGORITHM);

        return element;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RepositoryConfig)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        RepositoryConfig that = (RepositoryConfig) obj;
        return new EqualsBuilder()
                .append(this.getPreserveData(), that.getPreserveData())
                .append(this.getMaxRepositorySize(), that.getMaxRepositorySize())
                .append(this.getMinAllocatedRepositorySize(), that.getMinAllocatedRepositorySize())
                .append(this.getReservedSpacePercentage(), that.getReservedSpacePercentage())
                .append(this.getExpectedNumBuckets(), that.getExpectedNumBuckets())
                .append(this.getMinBucketSize(), that.getMinBucketSize())
                .append(this.getMaxBucketSize(), that.getMaxBucketSize())
                .append(this.getMaxMessageSizeChars(), that.getMaxMessageSizeChars())
                .append(this.getCacheTTL(), that.getCacheTTL())
                .append(this.getCacheSizeMB(), that.getCacheSizeMB())
                .append(this.getStoreLocations(), that.getStoreLocations())
                .append(this.getArchiveDirectory(), that.getArchiveDirectory())
                .append(this.getArchiveMaxRetries(), that.getArchiveMaxRetries())
                .append(this.getArchiveRetryInitDelaySec(), that.getArchiveRetryInitDelaySec())
                .append(this.getArchiveRetryMaxDelaySec(), that.getArchiveRetryMaxDelaySec())
                .append(this.getWritersPerPartition(), that.getWritersPerPartition())
                .append(this.getOutOfDiskAlertThreshold(), that.getOutOfDiskAlertThreshold())
                .append(this.isValidateTaxonomy(), that.isValidateTaxonomy())
                .append(this.isCheckInvalidCategoryValues(), that.isCheckInvalidCategoryValues())
                .append(this.getSpotCheckLimit(), that.getSpotCheckLimit())
                .append(this.getFixTaxonomyTriesLimit(), that.getFixTaxonomyTriesLimit())
                .append(this.isFixTaxonomyEnabled(), that.isFixTaxonomyEnabled())
                .append(this.getOverrideBucketCheckPeriodMillis(), that.getOverrideBucketCheckPeriodMillis())
                .append(this.isEnableOverrideBucketCheckPeriod(), that.isEnableOverrideBucketCheckPeriod())
                .append(this.getCompressionAlgorithm(), that.getCompressionAlgorithm())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getPreserveData())
                .append(getMaxRepositorySize())
                .append(getMinAllocatedRepositorySize())
                .append(getReservedSpacePercentage())
                .append(getExpectedNumBuckets())
                .append(getMinBucketSize())
                .append(getMaxBucketSize())
                .append(getMaxMessageSizeChars())
                .append(getCacheTTL())
                .append(getCacheSizeMB())
                .append(getStoreLocations())
                .append(getArchiveDirectory())
                .append(getArchiveMaxRetries())
                .append(getArchiveRetryInitDelaySec())
                .append(getArchiveRetryMaxDelaySec())
                .append(getWritersPerPartition())
                .append(getOutOfDiskAlertThreshold())
                .append(isValidateTaxonomy())
                .append(isCheckInvalidCategoryValues())
                .append(getSpotCheckLimit())
                .append(getFixTaxonomyTriesLimit())
                .append(isFixTaxonomyEnabled())
                .append(getOverrideBucketCheckPeriodMillis())
                .append(isEnableOverrideBucketCheckPeriod())
                .append(getCompressionAlgorithm())
                .toHashCode();
    }
}
