/*
 * Stores each user's snapshots in two Cassandra tables. The snapshot table keeps one JSON row per
 * user and snapshot id, and snapshot_order keeps one list of that user's ids that fixes their
 * display order. createSnapshot appends to that list, deleteSnapshot removes from it and
 * moveSnapshot rewrites it; getSnapshots reads it first and sorts the fetched rows by it. Writes
 * that touch both tables are bound as statements and passed to execute together. updateSnapshot
 * only rewrites the data row, after a read confirms that it exists.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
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

public class SnapshotDAO extends CassandraClient {
    private static final String SNAPSHOT_TABLE = "snapshot";
    private static final String SNAPSHOT_ORDER_TABLE = "snapshot_order";

    private static final String USER_ID_ROW = "user_id";
    private static final String SNAPSHOT_ID_ROW = "snapshot_id";
    private static final String SNAPSHOT_DATA_ROW = "snapshot_data";
    private static final String ORDERED_SNAPSHOT_IDS_ROW = "snapshot_ids";

    public List<Snapshot> getSnapshots(UUID userId) throws CassandraException {
        List<Snapshot> snapshots = new ArrayList<>();

        // Get Snapshot Order
        ResultSet orderResults = executeRead("select " + ORDERED_SNAPSHOT_IDS_ROW + " from " + SNAPSHOT_ORDER_TABLE + " where " + USER_ID_ROW + " = ?", userId);
        Row row = orderResults.one();
        if (row == null) {
            return snapshots;
        }
        List<UUID> snapshotIds = row.getList(ORDERED_SNAPSHOT_IDS_ROW, UUID.class);
        // Returning here on an empty list means the IN query below is never sent with no ids.
        if (snapshotIds.isEmpty()) {
            // no snapshots
            return snapshots;
        }

        // Get rows from snapshot table
        ResultSet snapshotResults = executeRead("select " + SNAPSHOT_ID_ROW + ", " + SNAPSHOT_DATA_ROW + " from " + SNAPSHOT_TABLE + " where " + USER_ID_ROW + " = ? " + "and " + SNAPSHOT_ID_ROW + " in ?", userId, snapshotIds);
        // Rows arrive in whatever order the query yields, not necessarily list order, hence the
        // sort below.
        for (Row r : snapshotResults) {
            snapshots.add(rowToSnapshot(r));
        }

        // Sort the snapshots
        final Map<String, Integer> snapshotOrderMap = new HashMap<>();
        int i = 0;
        for (UUID snapshotId: snapshotIds) {
            snapshotOrderMap.put(snapshotId.toString(), i++);
        }
        Collections.sort(snapshots, new Comparator<Snapshot>() {
            @Override
            public int compare(Snapshot s1, Snapshot s2) {
                Integer i1 = snapshotOrderMap.get(s1.getUuid().toString());
                Integer i2 = snapshotOrderMap.get(s2.getUuid().toString());

                // A snapshot whose id is missing from the map sorts after those that are present.
                if (i1 == null) {
                    return 1;
                }
                if (i2 == null) {
                    return -1;
                }

                // Positions are small non-negative list indices, so the subtraction cannot
                // overflow and its sign gives the order.
                return i1 - i2;
            }
        });

        return snapshots;
    }

    public Snapshot getSnapshot(UUID userId, UUID snapshotId) throws CassandraException {
        ResultSet snapshotResults = executeRead("select " + SNAPSHOT_ID_ROW + ", " + SNAPSHOT_DATA_ROW + " from " + SNAPSHOT_TABLE + " where " + USER_ID_ROW + " = ? " + "and " + SNAPSHOT_ID_ROW + " = ?", userId, snapshotId);
        Row row = snapshotResults.one();
        // Returns null rather than throwing when the row is absent; updateSnapshot relies on this
        // to detect a missing snapshot.
        if (row == null) {
            return null;
        }
        return rowToSnapshot(row);
    }

    public Snapshot createSnapshot(UUID userId, Snapshot snapshot) throws CassandraException {
        // Any id already on the passed snapshot is replaced with a random one, and the same object
        // is returned with it set.
        snapshot.setUuid(UUID.randomUUID());

        saveSnapshot(userId, snapshot, true);
        return snapshot;
    }

    public Snapshot updateSnapshot(UUID userId, Snapshot snapshot) throws CassandraException, NotFoundException {
        // Check if the snapshot exists
        Snapshot s = getSnapshot(userId, snapshot.getUuid());
        // The order list is left alone on update because the id is already in it.
        if (s == null) {
            throw new NotFoundException("Snapshot does not exist");
        }

        saveSnapshot(userId, snapshot, false);
        return snapshot;
    }

    public void deleteSnapshot(UUID userId, UUID snapshotId) throws CassandraException {
        List<Statement> statements = new ArrayList<>();
        // The second statement subtracts a one-element list from the stored list, which in
        // Cassandra removes every occurrence of that id.
        statements.add(bindStatement("delete from " + SNAPSHOT_TABLE + " where " + USER_ID_ROW + " = ? and " + SNAPSHOT_ID_ROW + " = ?", userId, snapshotId));
        // Remove this snapshot id from the list of ordered snapshots
        statements.add(bindStatement("update " + SNAPSHOT_ORDER_TABLE + " set " + ORDERED_SNAPSHOT_IDS_ROW + " = " + ORDERED_SNAPSHOT_IDS_ROW + " - ? where " + USER_ID_ROW + " = ?", CollectionUtils.list(snapshotId), userId));

        execute(statements);
    }

    public void deleteAllSnapshots(UUID userId) throws CassandraException {
        List<Statement> statements = new ArrayList<>();
        // Removes both the user's data rows and the order row; a later createSnapshot starts a
        // fresh list.
        statements.add(bindStatement("delete from " + SNAPSHOT_TABLE + " where " + USER_ID_ROW + " = ?", userId));
        statements.add(bindStatement("delete from " + SNAPSHOT_ORDER_TABLE + " where " + USER_ID_ROW + " = ?", userId));

        execute(statements);
    }

    public void moveSnapshot(UUID userId, UUID snapshotId, int newIdx) throws CassandraException, NotFoundException, IllegalArgumentException {
        final String SNAPSHOT_NOT_FOUND = "Snapshot not found";
        // Get Snapshot Order
        ResultSet orderResults = executeRead("select " + ORDERED_SNAPSHOT_IDS_ROW + " from " + SNAPSHOT_ORDER_TABLE + " where " + USER_ID_ROW + " = ?", userId);
        Row r = orderResults.one();
        if (r == null) {
            throw new NotFoundException(SNAPSHOT_NOT_FOUND);
        }
        // mutableIds below copies this list so that removal and insertion work on a list this
        // method owns.
        List<UUID> snapshotIds = r.getList(ORDERED_SNAPSHOT_IDS_ROW, UUID.class);
        // check that the snapshot id is in the user's ordered list
        if (!snapshotIds.contains(snapshotId) ) {
            throw new NotFoundException(SNAPSHOT_NOT_FOUND);
        }
        // newIdx must be a position in the current list, from 0 to size − 1.
        if (newIdx < 0 || newIdx >= snapshotIds.size()) {
             throw new IllegalArgumentException("Invalid position");
        }

        // remove the reference
        List<UUID> mutableIds = new ArrayList<>(snapshotIds);
        // remove(Object) drops only the first occurrence.
        mutableIds.remove(snapshotId);
        // add new reference
        if (newIdx >= mutableIds.size()) {
            mutableIds.add(snapshotId);
        } else {
            mutableIds.add(newIdx, snapshotId);
        }
        // The whole reordered list replaces the stored one.
        executeWrite("update " + SNAPSHOT_ORDER_TABLE + " set " + ORDERED_SNAPSHOT_IDS_ROW + " = ? where " + USER_ID_ROW + " = ?", mutableIds, userId);
    }
    
    private void saveSnapshot(UUID userId, Snapshot snapshot, boolean newSnapshot) throws CassandraException {
        List<Statement> statements = new ArrayList<>();
        // Create snapshot
        statements.add(bindStatement("insert into " + SNAPSHOT_TABLE + " (" + USER_ID_ROW + ", " + SNAPSHOT_ID_ROW + ", " + SNAPSHOT_DATA_ROW + ") values (?, ?, ?)", userId, snapshot.getUuid(), snapshot.toJsonString()));
        if (newSnapshot) {
            // add snapshot Id to the list of ordered snapshots
            statements.add(bindStatement("update " + SNAPSHOT_ORDER_TABLE + " set " + ORDERED_SNAPSHOT_IDS_ROW + " = " + ORDERED_SNAPSHOT_IDS_ROW + " + ? where " + USER_ID_ROW + " = ? ", CollectionUtils.list(snapshot.getUuid()), userId));
        }

        execute(statements);
    }

    private Snapshot rowToSnapshot(Row row) {
        UUID snapshotId = row.getUUID(SNAPSHOT_ID_ROW);
        String json = row.getString(SNAPSHOT_DATA_ROW);
        Snapshot s = Snapshot.fromJsonString(json);
        // The id column replaces whatever id the JSON carried, so the returned snapshot always
        // matches its row key.
        s.setUuid(snapshotId);
        return s;
    }
}
