/*
 * Reads and creates data set rows in the data_set table. A data_set_index table lists every data
 * set id and is defined with a bucket column and a count of 20. getAllDataSets reads every id from
 * the index and then fetches each row with its own point query, run in parallel. getDataSets
 * fetches a given list of ids with a single IN query. Every row read is turned into an
 * RBACDataSetDO bound to this DAO, which later handles that data set's writes and deletes.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class RBACDataSetDAO extends RBACDAO {

    private static final int BUCKET_COUNT = 20;

    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
    public static final CassandraDSL.Column DATA_SET_ID = new CassandraDSL.Column("data_set_id", DataType.uuid());

    /**
     * The bucket column and BUCKET_COUNT are passed to the table definition; the index is always
     * read and written through CassandraDSL, never by hand-written queries.
     */
    public static final CassandraDSL.Table DATA_SET_INDEX = new CassandraDSL.Table("data_set_index", BUCKET, BUCKET_COUNT, DATA_SET_ID);

    public RBACDataSetDAO() {
        super();
    }

    public RBACDataSetDAO(List<DirectoryProvider> directoryProviders) {
        super(directoryProviders);
    }

    public RBACDataSetDAO(DirectoryProvider directoryProvider) {
        super(directoryProvider);
    }

    public RBACDataSetDAO(RBACDAO rbacDao) {
        super(rbacDao);
    }

    public List<RBACDataSet> getAllDataSets() throws CassandraException {
        final List<Statement> statements = new LinkedList<>();
        for (Row row: select(DATA_SET_ID).from(DATA_SET_INDEX).exec()) {
            // One bound statement per indexed id. If an id has no data_set row, its query returns
            // nothing, so no object is built for it.
            statements.add(bindStatement("select id, name, description, type, definition from data_set where id = ?", row.getUUID(0)));
        }
        final List<RBACDataSet> dataSets = new ArrayList<>();
        for (Row row: executeParallelAsync(statements).getUninterruptibly()) {
            // Columns are read by position in the order id, name, description, type, definition;
            // type is stored as an int and mapped back with RBACDataSet.Type.fromValue.
            dataSets.add(new RBACDataSetDO(this, row.getUUID(0), row.getString(1), row.getString(2), RBACDataSet.Type.fromValue(row.getInt(3)), row.getString(4)));
        }
        return dataSets;
    }

    /**
     * Ids with no matching row produce no entry, so the result can be shorter than ids; the list
     * size given is only a starting capacity.
     */
    public List<RBACDataSet> getDataSets(List<UUID> ids) throws CassandraException {
        final List<RBACDataSet> dataSets = new ArrayList<>(ids.size());
        for (Row row: executeRead("select id, name, description, type, definition from data_set where id in ?", ids)) {
            dataSets.add(new RBACDataSetDO(this, row.getUUID(0), row.getString(1), row.getString(2), RBACDataSet.Type.fromValue(row.getInt(3)), row.getString(4)));
        }
        return dataSets;
    }

    /**
     * Returns null when no row has the id, and the first result otherwise.
     */
    public RBACDataSet getDataSet(UUID id) throws CassandraException {
        final List<RBACDataSet> dataSets = getDataSets(Collections.singletonList(id));
        if (dataSets.isEmpty())
            return null;
        return dataSets.get(0);
    }

    /**
     * Builds a new data set object and saves it before returning, so save's RBACException reaches
     * the caller.
     */
    public RBACDataSet createDataSet(String name, String description, RBACDataSet.Type type, String definition) throws RBACException {
        final RBACDataSetDO dataSet = new RBACDataSetDO(this, name, description, type, definition);
        dataSet.save();
        return dataSet;
    }

}
