/*
 * Reads and creates RBAC data set rows in Cassandra. A separate index table holds every data set
 * id, so listing all data sets first scans the index and then fetches each row by id in parallel.
 * Lookups by known ids use one IN query instead. Rows become RBACDataSetDO objects that keep this
 * DAO for later saves and deletes.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.internal.core.cql.ResultSets;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class RBACDataSetDAO
    extends RBACDAO
{
    /**
     * The index table is declared with an int bucket column and this count alongside the id
     * column. RBACDataSetDO writes and deletes index entries through DATA_SET_INDEX.
     */
    private final static int BUCKET_COUNT = 20;
    private final static CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataTypes.INT);

    public final static CassandraDSL.Column DATA_SET_ID = new CassandraDSL.Column("data_set_id", DataTypes.UUID);
    public final static CassandraDSL.Table DATA_SET_INDEX = new CassandraDSL.Table("data_set_index", BUCKET, BUCKET_COUNT, DATA_SET_ID);

    public RBACDataSetDAO()
    {
        super();
    }

    public RBACDataSetDAO(List<DirectoryProvider> directoryProviders)
    {
        super(directoryProviders);
    }

    public RBACDataSetDAO(DirectoryProvider directoryProvider)
    {
        super(directoryProvider);
    }

    /**
     * Reuses another DAO's setup, which is how RBACADGroupDO builds a data set DAO from its own
     * RBACDAO.
     */
    public RBACDataSetDAO(RBACDAO daoHelper)
    {
        super(daoHelper);
    }

    public List<RBACDataSet> getAllDataSets()
            throws CassandraException
    {
        // One bound select per indexed id, all run together by executeParallelAsync. An id whose
        // row is gone yields no row and is skipped.
        var dataSetIds = new LinkedList<Statement<?>>();
        for (var row : select(DATA_SET_ID).from(DATA_SET_INDEX).exec()) {
            dataSetIds.add(bindStatement("select id, name, description, type, definition from data_set where id = ?", row.getUuid(0)));
        }

        List<RBACDataSet> dataSets = new ArrayList<>();
        // Blocks until all parallel reads finish. ResultSets.newInstance then iterates their rows
        // as one sequence.
        var resultSet = CompletableFutures.getUninterruptibly(executeParallelAsync(dataSetIds));
        for (var row : ResultSets.newInstance(resultSet)) {
            // Type is stored as an int and turned back with RBACDataSet.Type.fromValue.
            dataSets.add(new RBACDataSetDO(this, row.getUuid(0), row.getString(1), row.getString(2), RBACDataSet.Type.fromValue(row.getInt(3)), row.getString(4)));
        }
        return dataSets;
    }

    public List<RBACDataSet> getDataSets(List<UUID> ids)
            throws CassandraException
    {
        List<RBACDataSet> dataSets = new ArrayList<>(ids.size());

        // A single IN query. Ids with no row simply don't appear, so the list can be shorter than
        // ids, and its order follows the query result.
        var rows = executeRead("select id, name, description, type, definition from data_set where id in ?", ids);
        for (var row : rows) {
            dataSets.add(new RBACDataSetDO(this, row.getUuid(0), row.getString(1), row.getString(2), RBACDataSet.Type.fromValue(row.getInt(3)), row.getString(4)));
        }
        return dataSets;
    }

    public RBACDataSet getDataSet(UUID id)
            throws CassandraException
    {
        var dataSets = getDataSets(Collections.singletonList(id));
        // Returns null rather than throwing when the id has no row.
        if (dataSets.isEmpty()) {
            return null;
        }
        return dataSets.get(0);
    }

    public RBACDataSet createDataSet(String name, String description, RBACDataSet.Type type, String definition)
            throws RBACException
    {
        // Built without an id argument, then saved through the inherited save(); failures surface
        // as RBACException.
        var dataSet = new RBACDataSetDO(this, name, description, type, definition);
        dataSet.save();
        return dataSet;
    }
}
