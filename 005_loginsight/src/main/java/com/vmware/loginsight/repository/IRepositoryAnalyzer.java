package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IRepositoryAnalyzer processes log messages per bucket and reports
 * the results
 */
public interface IRepositoryAnalyzer {
    /**
     * Processes a log message belonging to a @BucketId.
     *
     * @param bucketId the BucketId whose LogMessage is being processed
     * @param message the log message to process
     */
    void process(BucketId bucketId, LogMessage message);

    /**
     * Writes the results gathered from the processed log messages
     *
     * @param out stream to which results should be written
     * @throws IOException
     */
    void dumpResults(OutputStream out) throws IOException;
}
