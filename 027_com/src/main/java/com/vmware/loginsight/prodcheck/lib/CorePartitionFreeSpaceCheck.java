/*
 * Configures an AbstractFreeSpaceCheck for the directory returned by
 * FileManager.unsafeProjectsRootLocation(), with a 1 GiB threshold, running on every node rather
 * than only the leader. The path is read once per instance when it is constructed.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.environment.FileManager;

import java.nio.file.FileStore;
import java.nio.file.Path;
import java.util.function.Function;

public class CorePartitionFreeSpaceCheck extends AbstractFreeSpaceCheck {
    protected static final String BELOW_THRESHOLD_RESULT = "Free space in /storage/core is running low.";
    protected static final String BELOW_THRESHOLD_SUGGESTION = "At least 1073741824 is needed";
    private final String theDir = FileManager.unsafeProjectsRootLocation();

    /**
     * Takes the Path-to-FileStore function and passes it to the parent, so callers can replace how
     * the store is found.
     */
    protected CorePartitionFreeSpaceCheck(Function<Path, FileStore> storeSupplier) {
        super(storeSupplier);
    }

    public CorePartitionFreeSpaceCheck() { }

    @Override
    public String getName() {
        return "core-partition-free-space-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }

    @Override
    protected String getPathString() {
        return theDir;
    }

    @Override
    protected String getBelowThresholdResultString() {
        return BELOW_THRESHOLD_RESULT;
    }

    @Override
    protected long getThreshold() {
        // 2^30 = 1073741824 bytes, the figure quoted in the suggestion text.
        return 1L << 30;
    }

    @Override
    protected String getBelowThresholdSuggestionString() {
        return BELOW_THRESHOLD_SUGGESTION;
    }
}
