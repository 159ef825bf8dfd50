/*
 * Migrates Osi histogram data with OsiDAO.migrateHistogramV2, but only when no histogram bins
 * exist for the current year. It then logs the record count and the elapsed milliseconds.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.SimpleDateTime;
import com.vmware.loginsight.database.dao.OsiDAO;

public class OsiGranularityMigrationTask extends CassandraMigrationTask {

    private final OsiDAO cassandraClient = new OsiDAO();

    @Override
    protected CassandraClient getCassandraClient() {
        return cassandraClient;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        long start = System.currentTimeMillis();
        int count = 0;
        OsiDAO dao = (OsiDAO) client;
        SimpleDateTime simpleDate = new SimpleDateTime(start);

        // If any bins exist for the current year, the migration is skipped and the log reports 0
        // records.
        if (dao.getHistogramBinsByYear(simpleDate.getYear()).isEmpty()) {
            count = dao.migrateHistogramV2();
        }
        long duration = System.currentTimeMillis() - start;
        logger.info("Migration task for Osi granularity succeeded. Migrated " + count + " records in " + duration + " msec.");
    }
}
