/*
 * Data set object that writes and deletes its own storage through the RBACDataSetDAO that created
 * it. The data_set row and its data_set_index entry are always changed together in one execute
 * call, so the index used by getAllDataSets follows the rows. The first constructor is for a data
 * set not yet stored and lets the superclass supply its id; the second takes the id of a stored
 * row.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RBACDataSetDO extends RBACDataSet {

    private final RBACDataSetDAO dataSetDao;

    protected RBACDataSetDO(final RBACDataSetDAO dataSetDao, final String name, final String description, final Type type, final String definition) {
        super(name, description, type, definition);
        this.dataSetDao = dataSetDao;
    }

    protected RBACDataSetDO(final RBACDataSetDAO dataSetDao, final UUID id, final String name, final String description, final Type type, final String definition) {
        super(id, name, description, type, definition);
        this.dataSetDao = dataSetDao;
    }

    /**
     * Deletes the data_set row and the index entry found by DATA_SET_ID in a single execute,
     * wrapping storage errors in RBACException.
     */
    public void delete() throws RBACException {
        try {
            final List<Statement> statements = new ArrayList<>();
            statements.add(dataSetDao.bindStatement("delete from data_set where id = ?", getId()));
            statements.add(
                    dataSetDao.delete
                            .from(RBACDataSetDAO.DATA_SET_INDEX)
                            .where(RBACDataSetDAO.DATA_SET_ID.eq(getId())).bind()
            );
            dataSetDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Writes all five columns with an insert. In Cassandra this overwrites an existing row with
     * the same id, so calling it again for a known id updates the row.
     */
    protected void saveData(UUID id, String name, String description, Type type, String definition) throws RBACException {
        try {
            final List<Statement> statements = new ArrayList<>();
            // The type is stored as its int value, the form the DAO reads back with getInt and
            // Type.fromValue.
            statements.add(dataSetDao.bindStatement("insert into data_set (id, name, description, type, definition) values (?, ?, ?, ?, ?)", id, name, description, type.getValue(), definition));
            statements.add(dataSetDao.insert.into(RBACDataSetDAO.DATA_SET_INDEX, RBACDataSetDAO.DATA_SET_ID).values(id).bind());
            dataSetDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }
}
