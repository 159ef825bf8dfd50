package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;

/**
 * Checks which are returning {@link CheckResult.Status#RED} if free space falls
 * below some non-zero threshold.
 */
public abstract class AbstractFreeSpaceCheck extends AbstractCheck {
    private final static Logger logger = CustomLogger.getLogger(AbstractFreeSpaceCheck.class);

    /**
     * Default threshold (hard coded) in bytes
     */
    protected final static long DEFAULT_THRESHOLD = 1024 * 1024 * 1024;

    protected final static String ABOVE_THRESHOLD_RESULT = "There is currently enough free space.";

    private final Function<Path, FileStore> storeSupplier;

    /**
     * Constructor allowing the injection of {@link FileStore} instances.
     */
    public AbstractFreeSpaceCheck(Function<Path, FileStore> storeSupplier) {
        this.storeSupplier = storeSupplier;
    }

    /**
     * "Regular" constructor of this class; the supplier is simply wrapping
     * 'Files.getFileStore'.
     */
    public AbstractFreeSpaceCheck() {
        this.storeSupplier = p -> {
            try {
                return Files.getFileStore(p);
            } catch (IOException e) {
                // IOException is wrapped so the lambda fits Function; perform catches
                // RuntimeException and inspects the path.
                throw new RuntimeException(e);
            }
        };
    }

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {

        String resultMessage = "";
        String suggestion = "";
        // Starts RED; only the at-or-above-threshold branch turns it GREEN.
        CheckResult.Status s = CheckResult.Status.RED;

        // Determine path to check against
        Path path = FileSystems.getDefault().getPath(this.getPathString());
        // Get free space available
        try {
            // Using the "usable" space rather than the "unallocated" space so
            // the tests are consistent whether using mount points or not -- on
            // unix.
            FileStore store = storeSupplier.apply(path);
            long usableSpace = store.getUsableSpace();
            logger.info(String.format("Usable space for %s is %d", this.getPathString(), usableSpace));

            // Strict comparison: usable space exactly equal to the threshold passes, e.g.
            // 1073741824 bytes against the 1024*1024*1024 default is GREEN.
            if (usableSpace < this.getThreshold()) {
                resultMessage = this.getBelowThresholdResultString();
                suggestion = this.getBelowThresholdSuggestionString();
            } else {
                resultMessage = ABOVE_THRESHOLD_RESULT;
                s = CheckResult.Status.GREEN;
            }
        } catch (IOException | RuntimeException e) {
            // The existence test runs only after a failure, so a missing path never short-circuits
            // the store lookup.
            if (!Files.exists(path)) {
                // If path does not exist, then it is probably not a loginsight
                // node but just a demo laptop. Issue a warning instead of a
                // fail
                return new CheckResult(this.getName(), CheckUtils.simpleJsonResult(
                        String.format("Path %s does not exist. Not an appliance", this.getPathString())),
                        CheckResult.Status.YELLOW, "");
            } else {
                // A failure on an existing path becomes an internal error rather than a RED
                // result.
                throw new CheckFailedToExecuteException(e);
            }

        }
        // For GREEN the suggestion stays empty; CheckResult rejects only null.
        return new CheckResult(this.getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
    }

    /**
     * Threshold in bytes.
     */
    protected abstract long getThreshold();

    /**
     * The string that should be included in the result when there is not
     * enough space.
     */
    protected abstract String getBelowThresholdResultString();

    /**
     * Path to check the disk usage of.
     */
    protected abstract String getPathString();

    /**
     * What to say if there is not enough space.
     */
    protected abstract String getBelowThresholdSuggestionString();

}
