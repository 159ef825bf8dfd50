/*
 * Configures an AbstractFreeSpaceCheck for /tmp with a 1 GiB threshold, running on every node
 * rather than only the leader.
 */
package com.vmware.loginsight.prodcheck.lib;

import java.nio.file.FileStore;
import java.nio.file.Path;
import java.util.function.Function;

public class FreeTmpCheck extends AbstractFreeSpaceCheck {
    protected static final String BELOW_THRESHOLD_RESULT = "Free space in /tmp is running low.";
    protected static final String BELOW_THRESHOLD_SUGGESTION = "At least 1073741824 is needed";

    /**
     * Takes the Path-to-FileStore function and passes it to the parent, so callers can replace how
     * the store is found.
     */
    public FreeTmpCheck(Function<Path, FileStore> storeSupplier) {
        super(storeSupplier);
    }

    public FreeTmpCheck() {}

    @Override
    public String getName() {
        return "free-tmp-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }

    @Override
    protected String getPathString() {
        return "/tmp";
    }

    @Override
    protected String getBelowThresholdResultString() {
        return BELOW_THRESHOLD_RESULT;
    }

    @Override
    protected long getThreshold() {
        // 2^30 = 1073741824 bytes, matching the suggestion text.
        return 1L << 30;
    }

    @Override
    protected String getBelowThresholdSuggestionString() {
        return BELOW_THRESHOLD_SUGGESTION;
    }
}
