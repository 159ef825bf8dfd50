/*
 * Reads stored check results: all cluster results for a check, or one node's result if present.
 */
package com.vmware.loginsight.prodcheck.service;

import com.vmware.loginsight.prodcheck.lib.CheckResult;

import java.util.List;
import java.util.Optional;

public interface StoredResultsReader {

    List<CheckResult> getClusterChecksResult(String checkName) throws StoredResultsReaderException;

    Optional<CheckResult> getNodeCheckResult(String checkName, String nodeName)
            throws StoredResultsReaderException;
}
