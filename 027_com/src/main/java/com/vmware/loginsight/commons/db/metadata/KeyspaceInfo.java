/*
 * Immutable value for one managed keyspace: the constructor sets all four fields once. Equality,
 * hashing and the text form all cover the same four fields, so two instances match only when every
 * setting matches.
 */
package com.vmware.loginsight.commons.db.metadata;

import java.util.Objects;

/**
 * A Cassandra keyspace the product manages: its name, the replication factor it should have,
 * whether scheduled repairs include it, and whether it is the default keyspace of queries.
 */
public class KeyspaceInfo {
    private final String keyspace;
    private final int targetReplicationFactor;
    private final boolean repair;
    private final boolean isDefault;

    public KeyspaceInfo(String keyspace, int targetReplicationFactor, boolean repair, boolean isDefault) {
        this.keyspace = keyspace;
        this.targetReplicationFactor = targetReplicationFactor;
        this.repair = repair;
        this.isDefault = isDefault;
    }

    public String getKeyspace() {
        return keyspace;
    }

    public int getTargetReplicationFactor() {
        return targetReplicationFactor;
    }

    public boolean shouldRepair() {
        return repair;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof and gives false; an instance of a subclass can still
        // compare equal.
        if (!(o instanceof KeyspaceInfo)) {
            return false;
        }
        KeyspaceInfo that = (KeyspaceInfo) o;
        // Objects.equals lets two null names match, and a keyspace with the same name but
        // replication factor 3 versus 1 counts as a different entry.
        return Objects.equals(keyspace, that.keyspace) && targetReplicationFactor == that.targetReplicationFactor
                && repair == that.repair && isDefault == that.isDefault;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyspace, targetReplicationFactor, repair, isDefault);
    }

    @Override
    public String toString() {
        return "KeyspaceInfo [keyspace=" + keyspace + ", replicationFactor=" + targetReplicationFactor + ", repair="
                + repair + ", default=" + isDefault + "]";
    }
}
