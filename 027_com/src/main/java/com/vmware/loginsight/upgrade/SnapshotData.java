package com.vmware.loginsight.upgrade;

/**
 * Encodes the data contained in a snapshot of a service.
 * Used to store upgrade-related data such as source build version.
 */
public class SnapshotData {

    // Version the snapshot was taken from
    public String sourceVersion;

    // Default constructor present for JSON reflection
    public SnapshotData() {
    }

    /**
     * The no-argument constructor leaves sourceVersion null until JSON fills it.
     */
    public SnapshotData(String sourceVersion) {
        this.sourceVersion = sourceVersion;

    }
}
