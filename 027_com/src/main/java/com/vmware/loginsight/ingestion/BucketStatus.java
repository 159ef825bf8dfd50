package com.vmware.loginsight.ingestion;

/**
 * Enum representing the different life cycle stages of buckets.
 */
public enum BucketStatus {
    ACTIVE("active"),
    INACTIVE("inactive"),
    ARCHIVING("archiving"),
    ARCHIVED("archived"),
    RETIRING("retiring"),
    RETIRED("retired");

    private final String status;

    BucketStatus(String stage) {
        this.status = stage;
    }

    /**
     * Returns the lowercase label, e.g. "archiving", not the constant name.
     */
    @Override
    public String toString() {
        return status;
    }

}
