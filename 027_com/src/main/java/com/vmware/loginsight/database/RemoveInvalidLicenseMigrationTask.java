/*
 * Deletes the stored license whose key equals the configured licenseKey, as one Cassandra
 * migration step. The key must be set through setLicenseKey before migrationTask runs. The task
 * loads every license through LicenseDAO, scans them, deletes the first match by id and stops, and
 * wraps any failure in CustomChangeException.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.LicenseDAO;
import com.vmware.loginsight.database.dao.LicenseDO;

import java.util.List;

import liquibase.exception.CustomChangeException;

/**
 * The CassandraMigrationTask to remove the invalid License.
 */
public class RemoveInvalidLicenseMigrationTask extends CassandraMigrationTask
{

    /**
     * If this is left null, no entry ever matches, because equals(null) is false, and nothing is
     * deleted.
     */
    private String licenseKey;

    public void setLicenseKey(final String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void migrationTask(final CassandraClient client) throws Exception {
        try {
            LicenseDAO licenseDAO = new LicenseDAO(true);
            List<LicenseDO> allLicenses = licenseDAO.loadAllLicenses();
            for (LicenseDO licenseDO : allLicenses) {
                // Licenses with no key are skipped, so the equals call below never sees a null
                // receiver.
                if (licenseDO.key != null) {
                    if (licenseDO.key.equals(licenseKey)) {
                        // delete this license entry
                        licenseDAO.deleteLicenseById(licenseDO.id);
                        // Only the first matching entry is removed; any later duplicates with the
                        // same key stay.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
