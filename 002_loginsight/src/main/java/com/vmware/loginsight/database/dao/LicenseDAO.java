/*
 * Stores license keys in the single-bucket license_v2 table, keyed by a random UUID. saveLicense
 * encrypts the key with SecurityUtil before the insert. loadAllLicenses decrypts each key on the
 * way out and falls back to the raw text when decryption fails, so rows written either way still
 * load. Deletes and key updates address a row by its UUID alone.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.commons.SecurityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * DAO for CRUD on Cassandra License table
 */
public class LicenseDAO extends CassandraClient {
    private static final int BUCKET_COUNT = 1;
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket");
    private static final CassandraDSL.Column LICENSE_ID = new CassandraDSL.Column("license_id");
    private static final CassandraDSL.Column LICENSE_KEY = new CassandraDSL.Column("license_key");
    /**
     * Dividing by 1000 turns a microsecond write time into milliseconds, e.g. 2500000 becomes
     * 2500.
     */
    private static final int NANO_SECOND_FACTOR = 1000;
    private static final CassandraDSL.Table LICENSE_TBL = new CassandraDSL.Table("license_v2", BUCKET, BUCKET_COUNT, LICENSE_ID, LICENSE_KEY);

    /**
     * All three consistency levels are QUORUM; the startup flag only chooses whether the last
     * retry policy is a TimedDowngradingConsistencyRetryPolicy or the driver default.
     */
    public LicenseDAO(boolean startup) {
        super("logdb", ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, Policies.defaultRetryPolicy(), new TimedDowngradingConsistencyRetryPolicy(), startup ? new TimedDowngradingConsistencyRetryPolicy() : Policies.defaultRetryPolicy());
    }

    /**
     * Returns the generated UUID so the caller can later delete or update this row by id.
     */
    public UUID saveLicense(String key) throws CassandraException {
        UUID licenseId = UUID.randomUUID();
        try {
            key = SecurityUtil.encryptAES(key);
        } catch (Exception ex) {
            logger.warn("Failed to encrypt license key. Storing without encryption.", ex);
        }
        this.insert.into(LICENSE_TBL, LICENSE_ID, LICENSE_KEY).values(licenseId, key).exec();
        return licenseId;
    }

    public void deleteLicenseById(UUID id) throws CassandraException {
        // remove from Cassandra
        this.delete.from(LICENSE_TBL).where(LICENSE_ID.eq(id)).exec();
    }

    public List<LicenseDO> loadAllLicenses() throws CassandraException {
        List<LicenseDO> licenseList = new ArrayList<>();
        // Plain CQL so that the write time of each license key is read as well.
        String resultQuery = "select license_id, license_key, writetime(license_key) from logdb.license_v2;";
        ResultSet resultSet = this.executeRead(resultQuery);
        // Columns are read by their position in the query: 0 is license_id, 1 is license_key and 2
        // is the write time.
        for (Row row : resultSet) {
            String key = row.getString(1);
            try {
                key = SecurityUtil.decryptAES(key);
            } catch (Exception e) {
                // key was stored without encryption
            }
            // writetime() is in microseconds; convert to milliseconds.
            licenseList.add(new LicenseDO(row.getUUID(0), key, row.getLong(2) / NANO_SECOND_FACTOR));
        }
        return licenseList;
    }

    /**
     * Writes encryptedKey unchanged; unlike saveLicense, this method does not call encryptAES
     * itself.
     */
    public void updateLicenseKeyById(UUID id, String encryptedKey) throws CassandraException {
        update(LICENSE_TBL)
            .set(LICENSE_KEY.eq(encryptedKey))
            .where(LICENSE_ID.eq(id))
            .exec();
    }
}
