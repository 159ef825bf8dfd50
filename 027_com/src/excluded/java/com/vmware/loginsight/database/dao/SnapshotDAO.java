/*
 * Persists a user's snapshots as JSON in one table and keeps their display order as a list of
 * snapshot ids in a second table keyed by user. Creating a snapshot writes the JSON row and
 * appends its id to the list in one call to execute; deleting removes both; updating rewrites only
 * the JSON; moving rewrites the whole list. Reads fetch the id list first, load the matching rows,
 * then sort them by list position, so a snapshot appears only if its id is in the list.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.snapshots.Snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stores snapshots per user in the snapshot table and their order in the snapshot_order table.
 */
public class SnapshotDAO extends CassandraClient {
    private static final String SNAPSHOT_TABLE = "snapshot";
    private static final String SNAPSHOT_ORDER_TABLE = "snapshot_order";
    private static final String USER_ID_ROW = "user_id";
    private static final String SNAPSHOT_ID_ROW = "snapshot_id";
    private static final String SNAPSHOT_DATA_ROW = "snapshot_data";
    private static final String ORDERED_SNAPSHOT_IDS_ROW = "snapshot_ids";

    public SnapshotDAO() {
    }

    /**
     * Returns an empty list when the user has no order row or an empty id list, without querying
     * the snapshot table.
     */
    public List<Snapshot> getSnapshots(UUID userId) throws CassandraException {
        List<Snapshot> snapshots = new ArrayList<>();
        ResultSet orderResults = super.executeRead("select " + ORDERED_SNAPSHOT_IDS_ROW + " from " + SNAPSHOT_ORDER_TABLE + " where " + USER_ID_ROW + " = ?", userId);
        Row row = orderResults.one();
        if (row == null) {
            return snapshots;
        }
        List<UUID> snapshotIds = row.getList(ORDERED_SNAPSHOT_IDS_ROW, UUID.class);
        if (snapshotIds.isEmpty()) {
            return snapshots;
        }
        // The IN query returns rows in key order, not list order, hence the sort below; ids in the
        // list with no stored row are simply absent from the result.
        ResultSet snapshotResults = super.executeRead("select " + SNAPSHOT_ID_ROW + ", " + SNAPSHOT_DATA_ROW + " from " + SNAPSHOT_TABLE + " where " + USER_ID_ROW + " = ? and " + SNAPSHOT_ID_ROW + " in ?", userId, snapshotIds);
        for (Row r : snapshotResults) {
            snapshots.add(rowToSnapshot(r));
        }
        // Maps each id string to its list position, e.g. the list [b, a] gives b→0 and a→1.
        final Map<String, Integer> snapshotOrderMap = new HashMap<>();
        int i = 0;
        for (UUID snapshotId : snapshotIds) {
            snapshotOrderMap.put(snapshotId.toString(), i++);
        }
        Collections.sort(snapshots, new Comparator<Snapshot>() {
            @Override
            public int compare(Snapshot s1, Snapshot s2) {
                Integer i1 = snapshotOrderMap.get(s1.getUuid().toString());
                Integer i2 = snapshotOrderMap.get(s2.getUuid().toString());
                // A snapshot whose id has no position sorts after those that have one.
                if (i1 == null) {
                    return 1;
                } else if (i2 == null) {
                    return -1;
                } else {
                    // Subtraction cannot overflow because positions are small non-negative list
                    // indexes.
                    return i1 - i2;
                }
            }
        });
        return snapshots;
    }

    public Snapshot getSnapshot(UUID userId, UUID snapshotId) throws CassandraException {
        ResultSet snapshotResults = super.executeRead("select " + SNAPSHOT_ID_ROW + ", " + SNAPSHOT_DATA_ROW + " from " + SNAPSHOT_TABLE + " where " + USER_ID_ROW + " = ? and " + SNAPSHOT_ID_ROW + " = ?", userId, snapshotId);
        Row row = snapshotResults.one();
        if (row == null) {
            return null;
        }
        return rowToSnapshot(row);
    }

    /**
     * Overwrites any id already on the passed object with a fresh random one and returns that same
     * object.
     */
    public Snapshot createSnapshot(UUID userId, Snapshot snapshot) throws CassandraException {
        snapshot.setUuid(UUID.randomUUID());
        saveSnapshot(userId, snapshot, true);
        return snapshot;
    }

    public Snapshot updateSnapshot(UUID userId, Snapshot snapshot) throws CassandraException, NotFoundException {
        // The check matters because saveSnapshot with false does not touch the order list, so
        // writing an unknown id would create a row that getSnapshots never returns.
        Snapshot s = getSnapshot(userId, snapshot.getUuid());
        if (s == null) {
            throw new NotFoundException("Snapshot does not exist");
        }
        saveSnapshot(userId, snapshot, false);
        return snapshot;
    }

    public void deleteSnapshot(UUID userId, UUID snapshotId) throws CassandraException {
        List<BoundStatement> statements = new ArrayList<>();
        statements.add(bindStatement("delete from " + SNAPSHOT_TABLE + " where " + USER_ID_ROW + " = ? and " + SNAPSHOT_ID_ROW + " = ?", userId, snapshotId));
        // CQL list subtraction removes every occurrence of the id from the order list; an id that
        // isn't there leaves the list unchanged.
        statements.add(bindStatement("update " + SNAPSHOT_ORDER_TABLE + " set " + ORDERED_SNAPSHOT_IDS_ROW + " = " + ORDERED_SNAPSHOT_IDS_ROW + " - ? where " + USER_ID_ROW + " = ?", CollectionUtils.list(snapshotId), userId));
        super.execute(statements);
    }

    public void deleteAllSnapshots(UUID userId) throws CassandraException {
        List<BoundStatement> statements = new ArrayList<>();
        statements.add(bindStatement("delete from " + SNAPSHOT_TABLE + " where " + USER_ID_ROW + " = ?", userId));
        statements.add(bindStatement("delete from " + SNAPSHOT_ORDER_TABLE + " where " + USER_ID_ROW + " = ?", userId));
        super.execute(statements);
    }

    /**
     * Reads the current list, repositions the id in memory and writes the full list back.
     */
    public void moveSnapshot(UUID userId, UUID snapshotId, int newIdx) throws CassandraException, NotFoundException, IllegalArgumentException {
        final String SNAPSHOT_NOT_FOUND = "Snapshot not found";
        ResultSet orderResults = super.executeRead("select " + ORDERED_SNAPSHOT_IDS_ROW + " from " + SNAPSHOT_ORDER_TABLE + " where " + USER_ID_ROW + " = ?", userId);
        Row r = orderResults.one();
        if (r == null) {
            throw new NotFoundException(SNAPSHOT_NOT_FOUND);
        }
        List<UUID> snapshotIds = r.getList(ORDERED_SNAPSHOT_IDS_ROW, UUID.class);
        if (!snapshotIds.contains(snapshotId)) {
            throw new NotFoundException(SNAPSHOT_NOT_FOUND);
        }
        // The bound uses the size before removal, so the last valid index means move to the end.
        if (newIdx < 0 || newIdx >= snapshotIds.size()) {
            throw new IllegalArgumentException("Invalid position");
        }
        List<UUID> mutableIds = new ArrayList<>(snapshotIds);
        mutableIds.remove(snapshotId);
        // After removal the list is one shorter, so newIdx equal to its size appends. Example: [a,
        // b, c] moving a to 2 gives [b, c] then [b, c, a]; moving c to 0 gives [a, b] then [c, a,
        // b].
        if (newIdx >= mutableIds.size()) {
            mutableIds.add(snapshotId);
        } else {
            mutableIds.add(newIdx, snapshotId);
        }
        super.executeWrite("update " + SNAPSHOT_ORDER_TABLE + " set " + ORDERED_SNAPSHOT_IDS_ROW + " = ? where " + USER_ID_ROW + " = ?", mutableIds, userId);
    }

    private void saveSnapshot(UUID userId, Snapshot snapshot, boolean newSnapshot) throws CassandraException {
        List<BoundStatement> statements = new ArrayList<>();
        // A CQL insert overwrites an existing row with the same key, so this one statement serves
        // both create and update.
        statements.add(bindStatement("insert into " + SNAPSHOT_TABLE + " (" + USER_ID_ROW + ", " + SNAPSHOT_ID_ROW + ", " + SNAPSHOT_DATA_ROW + ") values (?, ?, ?)", userId, snapshot.getUuid(), snapshot.toJsonString()));
        if (newSnapshot) {
            // List append puts a new snapshot last in the order.
            statements.add(bindStatement("update " + SNAPSHOT_ORDER_TABLE + " set " + ORDERED_SNAPSHOT_IDS_ROW + " = " + ORDERED_SNAPSHOT_IDS_ROW + " + ? where " + USER_ID_ROW + " = ? ", CollectionUtils.list(snapshot.getUuid()), userId));
        }
        super.execute(statements);
    }

    private Snapshot rowToSnapshot(Row row) {
        UUID snapshotId = row.getUuid(SNAPSHOT_ID_ROW);
        String json = row.getString(SNAPSHOT_DATA_ROW);
        // Any id inside the stored JSON is replaced by the row's key, so the key always decides
        // the snapshot's id.
        Snapshot s = Snapshot.fromJsonString(json);
        s.setUuid(snapshotId);
        return s;
    }

}
