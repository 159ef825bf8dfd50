/*
 * Declares storage for check results: write a full result, read the optional result for one check
 * name and node token, or list the results for a check name.
 */
package com.vmware.loginsight.prodcheck.service;

import com.vmware.loginsight.prodcheck.lib.CheckResult;

import java.util.List;
import java.util.Optional;

public interface CheckResultStore {
    void writeFullCheckResult(CheckResult result)
            throws CheckResultStoreException;

    Optional<CheckResult> getNodeCheckResult(String checkName,
            String nodeToken) throws CheckResultStoreException;

    List<CheckResult> getClusterCheckResult(String checkName)
            throws CheckResultStoreException;

}
