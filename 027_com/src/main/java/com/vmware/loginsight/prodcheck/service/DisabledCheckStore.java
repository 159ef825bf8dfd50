/*
 * Declares persistence for disabled checks: record a check name with who disabled it and a time,
 * remove that record, and read it back as an optional pair.
 */
package com.vmware.loginsight.prodcheck.service;

import com.vmware.loginsight.commons.collections.Pair;

import java.util.Optional;

public interface DisabledCheckStore {

    void writeDisable(String name, String who, long time)
            throws DisabledCheckStoreException;

    void removeDisable(String checkName) throws DisabledCheckStoreException;

    Optional<Pair<String, Long>> readDisabled(String checkName)
            throws DisabledCheckStoreException;
}
