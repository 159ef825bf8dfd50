/*
 * Holds the spock configuration section as SimpleSetting fields grouped under leo, rex and
 * cassandra prefixes. Each field is paired with a public default constant and a getter that
 * unboxes its current value. The settings array hands them all to the parent class, which reads
 * them from the section element when loading and writes them back when generating XML. Merging
 * delegates to mergeFirstChild.
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.jdom.Element;

public class SpockConfig extends SimplerWriteableSectionHandler {

    public static final boolean DEFAULT_LEO_ENABLED = true;
    /**
     * The three-argument form keeps the tag "leo" but stores the flag in an "enabled" attribute,
     * not the "value" attribute that the two-argument constructor uses.
     */
    private final SimpleSetting<Boolean> leoEnabled = new SimpleSetting<>("leo", DEFAULT_LEO_ENABLED, "enabled");

    public boolean getLeoEnabled() {
        return leoEnabled.get();
    }

    public static final int DEFAULT_LEO_NUM_FEATURES = 10;
    private final SimpleSetting<Integer> leoNumFeatures = new SimpleSetting<>("leo-num-features", DEFAULT_LEO_NUM_FEATURES);

    public int getLeoNumFeatures() {
        return leoNumFeatures.get();
    }

    public static final float DEFAULT_LEO_THRESHOLD = 0.6f;
    /**
     * Boxed as Float, so this setting takes the F branch in SimpleSetting and is read with
     * readFloatAttribute.
     */
    private final SimpleSetting<Float> leoThreshold = new SimpleSetting<>("leo-threshold", DEFAULT_LEO_THRESHOLD);

    public float getLeoThreshold() {
        return leoThreshold.get();
    }

    /**
     * TimeUnit returns a long, 60 for one minute, and the cast narrows it to int so the setting is
     * typed Integer.
     */
    public static final int DEFAULT_LEO_DB_UPDATE_INTERVAL_SECONDS = (int)TimeUnit.MINUTES.toSeconds(1);
    private final SimpleSetting<Integer> leoDbUpdateIntervalSeconds = new SimpleSetting<>("leo-db-update-interval-seconds", DEFAULT_LEO_DB_UPDATE_INTERVAL_SECONDS);

    public int getLeoDbUpdateIntervalSeconds() {
        return leoDbUpdateIntervalSeconds.get();
    }

    /**
     * One hour: TimeUnit.HOURS.toSeconds(1) is 3600, cast to int.
     */
    public static final int DEFAULT_LEO_FULL_SYNC_INTERVAL_SECONDS = (int)TimeUnit.HOURS.toSeconds(1);
    private final SimpleSetting<Integer> leoFullSyncIntervalSeconds = new SimpleSetting<>("leo-full-sync-interval-seconds", DEFAULT_LEO_FULL_SYNC_INTERVAL_SECONDS);

    public int getLeoFullSyncIntervalSeconds() {
        return leoFullSyncIntervalSeconds.get();
    }

    /**
     * The long type boxes the default to Long, so SimpleSetting picks type L and reads it with
     * readLongAttribute.
     */
    public static final long DEFAULT_LEO_MAX_LEADERS = 75000L;
    private final SimpleSetting<Long> leoMaxLeaders = new SimpleSetting<>("leo-max-leaders", DEFAULT_LEO_MAX_LEADERS);

    public long getLeoMaxLeaders() {
        return leoMaxLeaders.get();
    }

    /**
     * No SimpleSetting wraps this threshold or the next one, and SimpleSetting has no double type,
     * so neither is read from or written to the section.
     */
    public static final double DEFAULT_LEO_OVERFLOW_THRESHOLD = 1.20;

    public static final double DEFAULT_LEO_NORMAL_THRESHOLD = 0.9;

    public  static final int DEFAULT_LEO_RANDOM_FILTER_VERSION = 0;
    /**
     * Declared before the index settings but placed after them in the settings array; only the
     * array order decides when it is read or written.
     */
    private final SimpleSetting<Integer> leoRandomFilterVersion = new SimpleSetting<>("leo-random-filter-version", DEFAULT_LEO_RANDOM_FILTER_VERSION);

    public int getLeoRandomFilterVersion() {
        return leoRandomFilterVersion.get();
    }

    public  static final int DEFAULT_LEO_INDEX_MAX_HEIGHT = 3;
    private final SimpleSetting<Integer> leoIndexMaxHeight = new SimpleSetting<>("leo-index-max-height", DEFAULT_LEO_INDEX_MAX_HEIGHT);

    public int getLeoIndexMaxHeight() {
        return leoIndexMaxHeight.get();
    }

    public  static final int DEFAULT_LEO_INDEX_MAX_NODES = 800000;
    private final SimpleSetting<Integer> leoIndexMaxNodes = new SimpleSetting<>("leo-index-max-nodes", DEFAULT_LEO_INDEX_MAX_NODES);

    public int getLeoIndexMaxNodes() {
        return leoIndexMaxNodes.get();
    }

    public  static final int DEFAULT_LEO_INDEX_CACHE_SIZE = 5000;
    private final SimpleSetting<Integer> leoIndexCacheSize = new SimpleSetting<>("leo-index-cache-size", DEFAULT_LEO_INDEX_CACHE_SIZE);

    public int getLeoIndexCacheSize() {
        return leoIndexCacheSize.get();
    }

    public static final boolean DEFAULT_REX_ENABLED = true;
    private final SimpleSetting<Boolean> rexEnabled = new SimpleSetting<>("rex", DEFAULT_REX_ENABLED, "enabled");

    public boolean getRexEnabled() {
        return rexEnabled.get();
    }

    /**
     * Written back as "0.1", because String.valueOf of 0.10f drops the trailing zero.
     */
    public static final float DEFAULT_REX_WORKERS_PER_CORE = 0.10f;
    private final SimpleSetting<Float> rexWorkersPerCore = new SimpleSetting<>("rex-workers-per-core", DEFAULT_REX_WORKERS_PER_CORE);

    public float getRexWorkersPerCore() {
        return rexWorkersPerCore.get();
    }

    public static final int DEFAULT_REX_WAKEUP_INTERVAL_SECONDS = 20;
    private final SimpleSetting<Integer> rexWakeupIntervalSeconds = new SimpleSetting<>("rex-wakeup-interval-seconds", DEFAULT_REX_WAKEUP_INTERVAL_SECONDS);

    public int getRexWakeupIntervalSeconds() {
        return rexWakeupIntervalSeconds.get();
    }

    public static final int DEFAULT_REX_MAX_LEARNING_TIME_SECONDS = 30;
    private final SimpleSetting<Integer> rexMaxLearningTimeSeconds = new SimpleSetting<>("rex-max-learning-time-seconds", DEFAULT_REX_MAX_LEARNING_TIME_SECONDS);

    public int getRexMaxLearningTimeSeconds() {
        return rexMaxLearningTimeSeconds.get();
    }

    public static final int DEFAULT_REX_MAX_QUERYING_TIME_SECONDS = 180;
    private final SimpleSetting<Integer> rexMaxQueryingTimeSeconds = new SimpleSetting<>("rex-max-querying-time-seconds", DEFAULT_REX_MAX_QUERYING_TIME_SECONDS);

    public int getRexMaxQueryingTimeSeconds() {
        return rexMaxQueryingTimeSeconds.get();
    }

    public static final int DEFAULT_REX_MIN_MESSAGES = 20;
    private final SimpleSetting<Integer> rexMinMessages = new SimpleSetting<>("rex-min-messages", DEFAULT_REX_MIN_MESSAGES);

    public int getRexMinMessages() {
        return rexMinMessages.get();
    }

    public static final int DEFAULT_REX_MAX_MESSAGES = 500;
    private final SimpleSetting<Integer> rexMaxMessages = new SimpleSetting<>("rex-max-messages", DEFAULT_REX_MAX_MESSAGES);

    public int getRexMaxMessages() {
        return rexMaxMessages.get();
    }

    public static final float DEFAULT_REX_MAX_CONCURRENT_SEARCHES_PER_CORE = 0.25f;
    private final SimpleSetting<Float> rexMaxConcurrentSearchesPerCore = new SimpleSetting<>("rex-max-concurrent-searches-per-core", DEFAULT_REX_MAX_CONCURRENT_SEARCHES_PER_CORE);

    public float getRexMaxConcurrentSearchesPerCore() {
        return rexMaxConcurrentSearchesPerCore.get();
    }

    /**
     * There is no int cast here, so the default stays long (3600 for one hour), boxes to Long and
     * uses readLongAttribute.
     */
    public static final long DEFAULT_REX_MIN_RETRY_SECONDS = TimeUnit.HOURS.toSeconds(1);
    private final SimpleSetting<Long> rexMinRetrySeconds = new SimpleSetting<>("rex-min-retry-seconds", DEFAULT_REX_MIN_RETRY_SECONDS);

    public long getRexMinRetrySeconds() {
        return rexMinRetrySeconds.get();
    }

    public static final boolean DEFAULT_CASSANDRA_ENABLED = true;
    private final SimpleSetting<Boolean> cassandraEnabled = new SimpleSetting<>("cassandra", DEFAULT_CASSANDRA_ENABLED, "enabled");

    public boolean isCassandraEnabled() {
        return cassandraEnabled.get();
    }

    /**
     * Field initializers run in textual order, so this array must stay below every setting it
     * lists; placed above them it would hold nulls and loading would throw NullPointerException. A
     * new setting is loaded and written only once it is added here.
     */
    private final SimpleSetting[] settings = {
        leoEnabled,
        leoNumFeatures,
        leoThreshold,
        leoDbUpdateIntervalSeconds,
        leoFullSyncIntervalSeconds,
        leoMaxLeaders,
        leoIndexMaxHeight,
        leoIndexMaxNodes,
        leoIndexCacheSize,
        leoRandomFilterVersion,

        rexEnabled,
        rexWorkersPerCore,
        rexWakeupIntervalSeconds,
        rexMaxLearningTimeSeconds,
        rexMaxQueryingTimeSeconds,
        rexMinMessages,
        rexMaxMessages,
        rexMaxConcurrentSearchesPerCore,
        rexMinRetrySeconds,

        cassandraEnabled,
    };

    /**
     * Name of the root element that generateVisibleRoot builds, also returned by
     * getConfigSectionName.
     */
    public static final String CONFIG_SECTION = "spock";

    @Override
    protected SimpleSetting<?>[] getSettings() {
        return settings;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element elmt) throws Exception {
        super.mergeFirstChild(elmt);
    }
}
