/*
 * Declares operations to disable a named check on behalf of someone, enable it again, and look up
 * its disabled status.
 */
package com.vmware.loginsight.prodcheck.service;

import com.vmware.loginsight.commons.collections.Pair;

import java.util.Optional;

public interface CheckDisabler {
    void disableCheck(String name, String who);
    
    void enableCheck(String name);

    Optional<Pair<String, Long>> getCheckDisabledStatus(String name) throws Exception;
}
