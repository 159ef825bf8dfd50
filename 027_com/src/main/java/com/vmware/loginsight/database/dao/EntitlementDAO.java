/*
 * Stores and reads a single entitlement record in the entitlement_config Cassandra table, building
 * queries with the CassandraDSL helpers inherited from CassandraClient. storeEntitlement reads any
 * existing row first, then updates it or inserts one. hasEntitlement reports that row's entitled
 * flag. readVCEntitlement wraps the row in a VCEntitlement along with the cluster deployment date,
 * which sits in a static field shared by all instances and is fetched from UpgradeDAO while it is
 * still 0.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.database.cache.VCEntitlement;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;

import java.util.UUID;

public class EntitlementDAO extends CassandraClient {

    private static final CassandraDSL.Column UPDATE_DATE = new CassandraDSL.Column("update_date", DataType.bigint());
    private static final CassandraDSL.Column ENTITLEMENT_TYPE = new CassandraDSL.Column("entitlement_type", DataType.text());
    private static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataType.uuid());
    private static final CassandraDSL.Column VC_UUID = new CassandraDSL.Column("vc_uuid", DataType.uuid());
    private static final CassandraDSL.Column IS_ENTITLED = new CassandraDSL.Column("entitled", DataType.cboolean());
    private static final CassandraDSL.Column EXPIRATION_DATE = new CassandraDSL.Column("expiration_date", DataType.bigint());

    /**
     * The insert in storeEntitlement passes its values in this exact order: id, update_date, type,
     * vc, entitled, expiration.
     */
    private static CassandraDSL.Column[] ALL = {ID, UPDATE_DATE, ENTITLEMENT_TYPE, VC_UUID, IS_ENTITLED, EXPIRATION_DATE};

    private static final CassandraDSL.Table ENTITLEMENT_CONFIG_TBL = new CassandraDSL.Table("entitlement_config", ALL);

    // Cached once read; 0 means not yet known
    private static long clusterDeploymentDate = 0;

    /**
     * Always returns true when it completes; any failure is thrown as CassandraException.
     */
    public boolean storeEntitlement(String type, long expirationDate, UUID vc, Boolean req) throws CassandraException {

        // The table keeps a single row: update it if present, otherwise insert one
        Row row = select(ALL)
                .from(ENTITLEMENT_CONFIG_TBL)
                .one();
        if(row != null) {
            // Only the row found by the select is changed, matched by its id, and update_date is
            // reset to the current time.
            update(ENTITLEMENT_CONFIG_TBL)
                    .set(ENTITLEMENT_TYPE.eq(type))
                    .set(VC_UUID.eq(vc))
                    .set(UPDATE_DATE.eq(System.currentTimeMillis()))
                    .set(IS_ENTITLED.eq(req))
                    .set(EXPIRATION_DATE.eq(expirationDate))
                    .where(ID.eq(row.getUUID(ID.getName())))
                    .exec();
        } else {
            // The random id becomes the row key, so later calls find this row and update it
            // instead of inserting another.
            UUID uuid = UUID.randomUUID();
            insert
                    .into(ENTITLEMENT_CONFIG_TBL, ALL)
                    .values(uuid,
                            System.currentTimeMillis(),
                            type,
                            vc,
                            req,
                            expirationDate)
                    .exec();
        }
        return true;
    }

    public boolean hasEntitlement() {
        try {
            Row row = select(ALL)
                    .from(ENTITLEMENT_CONFIG_TBL)
                    .one();
            // A missing row counts as not entitled.
            return row != null && row.getBool(IS_ENTITLED.getName());
        } catch (CassandraException e) {
            logger.error("Failed to add the entitlement_config: " + e.getMessage());
            // Read failures are logged and reported as not entitled, so callers never see the
            // exception.
            return false;
        }
    }

    public VCEntitlement readVCEntitlement() {
        // If the lookup fails, the date stays 0 and the next call tries again.
        if (clusterDeploymentDate == 0) {
            try {
                clusterDeploymentDate = UpgradeDAO.getDeploymentDate();
            } catch (Exception e) {
                logger.error("Failed to read cluster deployment date.");
                logger.debug(e.getMessage(), e);
            }
        }
        // This default carries only the deployment date and is returned when no row exists or the
        // read fails.
        VCEntitlement entitlement = new VCEntitlement(clusterDeploymentDate);
        try {
            Row row = (Row) select(ID, VC_UUID, IS_ENTITLED, UPDATE_DATE, ENTITLEMENT_TYPE, EXPIRATION_DATE)
                    .from(ENTITLEMENT_CONFIG_TBL)
                    .exec()
                    .one();
            if (null != row) {
                // The positional getters follow the select's column order, so index 5 is
                // expiration_date and 4 is entitlement_type, because the constructor takes
                // expiration before type. Reordering the select would break this mapping.
                entitlement = new VCEntitlement(row.getUUID(0),
                        row.getUUID(1),
                        row.getBool(2),
                        row.getLong(3),
                        row.getLong(5),
                        row.getString(4),
                        clusterDeploymentDate);
            }
        } catch (Exception e) {
            logger.error("Error fetching VC Entitlement status " + e);
        }

        return entitlement;
    }

}
