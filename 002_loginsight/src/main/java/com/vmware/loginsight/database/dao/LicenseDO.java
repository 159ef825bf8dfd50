/*
 * Immutable holder for one license row: its id, the key as loaded, and the creation time in
 * milliseconds.
 */
package com.vmware.loginsight.database.dao;

import java.util.UUID;

public class LicenseDO {
    public final UUID id;
    public final String key;
    public final Long createDate;

    public LicenseDO(UUID id, String key, long createDate) {
        this.id = id;
        this.key = key;
        this.createDate = createDate;
    }

    public Long getCreateDate() {
        return this.createDate;
    }
}
