/*
 * Persistent form of an RBAC data set, tied to the RBACDataSetDAO that created or loaded it.
 * saveData writes the data_set row and its index entry together, and delete removes both, so the
 * index scanned by getAllDataSets stays in step with the rows. Cassandra failures are rethrown as
 * RBACException.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;

import java.util.ArrayList;
import java.util.UUID;

public class RBACDataSetDO extends RBACDataSet
{
    private final RBACDataSetDAO dataSetDao;

    /**
     * Used for new data sets; createDataSet saves it straight after building it.
     */
    protected RBACDataSetDO(RBACDataSetDAO dataSetDao, String name, String description, Type type, String definition)
    {
        super(name, description, type, definition);
        this.dataSetDao = dataSetDao;
    }

    /**
     * Used when rebuilding from a stored row with its known id.
     */
    protected RBACDataSetDO(RBACDataSetDAO dataSetDao, UUID id, String name, String description, RBACDataSet.Type type, String definition)
    {
        super(id, name, description, type, definition);
        this.dataSetDao = dataSetDao;
    }

    public void delete()
            throws RBACException
    {
        try {
            var statements = new ArrayList<BoundStatement>();
            statements.add(dataSetDao.bindStatement("delete from data_set where id = ?", getId()));
            // The index entry goes with the row, so listing all data sets no longer finds this id.
            statements.add(dataSetDao.delete.from(RBACDataSetDAO.DATA_SET_INDEX).where(RBACDataSetDAO.DATA_SET_ID.eq(getId())).bind());
            dataSetDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    protected void saveData(UUID id, String name, String description, Type type, String definition)
            throws RBACException
    {
        try
        {
            var statements = new ArrayList<BoundStatement>();
            // Type is written as its integer value, which the DAO reads back with Type.fromValue.
            statements.add(dataSetDao.bindStatement("insert into data_set (id, name, description, type, definition) values (?, ?, ?, ?, ?)",
                                                    id,
                                                    name,
                                                    description,
                                                    type.getValue(),
                                                    definition));
            // Adds the id to the index table so getAllDataSets can find the new row.
            statements.add(dataSetDao.insert.into(RBACDataSetDAO.DATA_SET_INDEX, RBACDataSetDAO.DATA_SET_ID).values(id).bind());
            dataSetDao.execute(statements);
        }
        catch (CassandraException e)
        {
            throw new RBACException(e);
        }
    }
}
