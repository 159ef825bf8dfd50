/*
 * Holds four settings for the config-puller section: pull interval in milliseconds, cleanup
 * interval in minutes, keyspace name and backup entry count, each starting from the defaults
 * below. loadElement reads each value from the value attribute of a child element, and
 * generateVisibleRoot writes the values back out as children of a new config-puller element.
 * Equality compares the four values through their getters. Merging a user element goes through the
 * superclass's first-child merge.
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.jdom.Element;

public class ConfigPullerConfig extends SimpleWriteableSectionHandler {
    public static final String CONFIG_SECTION = "config-puller";

    public static final String VALUE_ATT = "value";
    
    public static final String PULL_INTERVAL_MILLIS_TAG = "pull-interval-millis";
    public static final String CLEANUP_INTERVAL_MINUTES_TAG = "cleanup-interval-minutes";
    public static final String KEYSPACE_TAG = "keyspace";
    public static final String BACKUP_ENTRIES_COUNT_TAG = "backup-entries-count";

    /**
     * Both interval defaults are built with TimeUnit: one second gives 1000 milliseconds, and six
     * hours gives 360 minutes.
     */
    public static final long DEFAULT_PULL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);
    public static final long DEFAULT_CLEANUP_INTERVAL_MINUTES = TimeUnit.HOURS.toMinutes(6);
    public static final String DEFAULT_KEYSPACE = "configuration";
    public static final int DEFAULT_BACKUP_ENTRIES_COUNT = 10;

    private long pullIntervalMillis = DEFAULT_PULL_INTERVAL_MILLIS;
    private String keyspace = DEFAULT_KEYSPACE;
    private long cleanupIntervalMinutes = DEFAULT_CLEANUP_INTERVAL_MINUTES;
    private int backupEntriesCount = DEFAULT_BACKUP_ENTRIES_COUNT;

    @Override
    protected void loadElement(Element elmt) {
        // Each read passes the current field as the fallback value. On a fresh instance that
        // fallback is the default, and after an earlier load it is the value that load set.
        setPullIntervalMillis(XmlConfigReader.readLongAttribute(elmt, PULL_INTERVAL_MILLIS_TAG, VALUE_ATT, pullIntervalMillis));
        setKeyspace(XmlConfigReader.readStringAttribute(elmt, KEYSPACE_TAG, VALUE_ATT, keyspace));
        setCleanupIntervalMinutes(XmlConfigReader.readLongAttribute(elmt, CLEANUP_INTERVAL_MINUTES_TAG, VALUE_ATT, cleanupIntervalMinutes));
        setBackupEntriesCount(XmlConfigReader.readIntAttribute(elmt, BACKUP_ENTRIES_COUNT_TAG, VALUE_ATT, backupEntriesCount));
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);
        // The negated outputDefaults flag and the default's string form are passed along with each
        // value. With outputDefaults true the flag passed is false.
        XmlConfigSetter.setAttributeValue(configElement, PULL_INTERVAL_MILLIS_TAG, VALUE_ATT, String.valueOf(pullIntervalMillis),
                !outputDefaults, String.valueOf(DEFAULT_PULL_INTERVAL_MILLIS));
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, KEYSPACE_TAG, VALUE_ATT, keyspace,
                DEFAULT_KEYSPACE);
        XmlConfigSetter.setAttributeValue(configElement, CLEANUP_INTERVAL_MINUTES_TAG, VALUE_ATT,
                String.valueOf(cleanupIntervalMinutes), !outputDefaults, String.valueOf(DEFAULT_CLEANUP_INTERVAL_MINUTES));
        XmlConfigSetter.setAttributeValue(configElement, BACKUP_ENTRIES_COUNT_TAG, VALUE_ATT,
                String.valueOf(backupEntriesCount), !outputDefaults, String.valueOf(DEFAULT_BACKUP_ENTRIES_COUNT));
        return configElement;
    }

    public long getPullIntervalMillis() {
        return pullIntervalMillis;
    }

    public void setPullIntervalMillis(long pullIntervalMillis) {
        this.pullIntervalMillis = pullIntervalMillis;
    }

    public String getKeyspace() {
        return keyspace;
    }

    public void setKeyspace(String keyspace) {
        this.keyspace = keyspace;
    }

    public long getCleanupIntervalMinutes() {
        return cleanupIntervalMinutes;
    }

    public void setCleanupIntervalMinutes(long cleanupIntervalMinutes) {
        this.cleanupIntervalMinutes = cleanupIntervalMinutes;
    }

    /**
     * The int field is widened to long on return.
     */
    public long getBackupEntriesCount() {
        return backupEntriesCount;
    }

    public void setBackupEntriesCount(int backupEntriesCount) {
        this.backupEntriesCount = backupEntriesCount;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null, so no null check is needed before the cast below.
        if (!(obj instanceof ConfigPullerConfig)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        ConfigPullerConfig that = (ConfigPullerConfig)obj;
        return new EqualsBuilder()
                .append(this.getPullIntervalMillis(), that.getPullIntervalMillis())
                .append(this.getKeyspace(), that.getKeyspace())
                .append(this.getCleanupIntervalMinutes(), that.getCleanupIntervalMinutes())
                .append(this.getBackupEntriesCount(), that.getBackupEntriesCount())
                .isEquals();
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
