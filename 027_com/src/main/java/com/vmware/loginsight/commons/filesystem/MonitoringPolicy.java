package com.vmware.loginsight.commons.filesystem;

import com.vmware.loginsight.commons.filesystem.DirectoryChanges.Kind;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Specifies the behavior desired from an {@link IDirectoryMonitorTask}.
 * All monitoring tasks monitor the same directory content, but only filenames
 * matching a certain pattern will be reported. Also, different monitoring tasks
 * may request only certain types of filesystem changes, e.g. only removal of files.
 */
public class MonitoringPolicy {

    /**
     * Polling interval in milliseconds, used as both the initial delay and the period of the
     * scheduled poll.
     */
    public static final long DEFAULT_MONITOR_UPDATE_PERIOD_MS = 5000;

    /**
     * Depth 0 lists only the direct entries of the monitored directory and never descends into
     * subfolders.
     */
    public static final int DEFAULT_MAX_DEPTH = 0;
    /**
     * Shared default: all three change kinds, no filename filter, 5000 ms period, depth 0.
     */
    public static final MonitoringPolicy DEFAULT_POLICY = new MonitoringPolicy();

    private final long updatePeriodMs;
    private final DirectoryChanges.Kind[] changeKinds;
    /** If not null, only filenames matching this pattern will be monitored */
    private final Pattern pattern;
    /** Can be 0 */
    private final int maxDepth;

    public MonitoringPolicy() {
        this(DEFAULT_MONITOR_UPDATE_PERIOD_MS, null, null, DEFAULT_MAX_DEPTH);
    }

    public MonitoringPolicy(long updatePeriodMs) {
        this(updatePeriodMs, null, null, DEFAULT_MAX_DEPTH);
    }

    /**
     * @param updatePeriodMs Specifies the folder update period to the underlying watch service.
     * @param changeKinds Only changes of these kinds will be monitored.
     * @param filenameRegex If not null, only file names matching this regexp will be monitored.
     * @param maxDepth The maximum depth in sub-folders to walk into.
     */
    public MonitoringPolicy(long updatePeriodMs, DirectoryChanges.Kind[] changeKinds, String filenameRegex, int maxDepth) {
        this.updatePeriodMs = updatePeriodMs;
        // Null means all three kinds. An empty array is kept as given, so no kind is ever
        // monitored.
        if (changeKinds == null) {
            this.changeKinds = new DirectoryChanges.Kind[] { DirectoryChanges.Kind.CREATED,
                                                        DirectoryChanges.Kind.MODIFIED,
                                                        DirectoryChanges.Kind.DELETED };
        } else {
            // The caller's array is stored without copying, so later writes to it change this
            // policy.
            this.changeKinds = changeKinds;
        }
        // An empty regex counts as no filter and matches every name, not only the empty name. An
        // invalid regex makes Pattern.compile throw here.
        if (filenameRegex != null && !filenameRegex.isEmpty()) {
            this.pattern = Pattern.compile(filenameRegex);
        } else {
            this.pattern = null;
        }
        this.maxDepth = maxDepth;
    }

    public long updatePeriod() {
        return this.updatePeriodMs;
    }

    public boolean monitorsChangeType(Kind kind) {
        for (Kind k : this.changeKinds) {
            if (k == kind) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesFilename(String filename) {
        if (this.pattern == null) {
            return true;
        }
        // The whole filename must match, not just a part of it.
        return this.pattern.matcher(filename).matches();
    }

    public int getMaxDepth() {
        return this.maxDepth;
    }

    @Override
    public String toString() {
        if (this.pattern == null) {
            return "Period: " + this.updatePeriodMs + ", change kinds: "
                                              + Arrays.toString(this.changeKinds) + ", pattern: null";
        } else {
            return "Period: " + this.updatePeriodMs + ", change kinds: "
                            + Arrays.toString(this.changeKinds) + ", pattern: " + this.pattern.pattern()
                            + ", max depth: " + this.maxDepth;
        }
    }

}
