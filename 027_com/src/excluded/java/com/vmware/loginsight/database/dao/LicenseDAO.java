/*
 * Stores license keys in the Cassandra table logdb.license_v2, one row per key under a random
 * UUID. Keys are AES-encrypted through SecurityUtil on save and decrypted on load. If either step
 * throws, the text passes through unchanged and a warning is logged. loadAllLicenses also returns
 * each key's write time.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.SecurityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LicenseDAO extends CassandraClient
{

    private static final int BUCKET_COUNT = 1;
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket");
    private static final CassandraDSL.Column LICENSE_ID = new CassandraDSL.Column("license_id", DataTypes.UUID);
    private static final CassandraDSL.Column LICENSE_KEY = new CassandraDSL.Column("license_key");
    private static final int NANO_SECOND_FACTOR = 1000;

    private static final CassandraDSL.Table LICENSE_TBL = new CassandraDSL.Table("license_v2", BUCKET, BUCKET_COUNT, LICENSE_ID, LICENSE_KEY);

    /**
     * Reads always use the TIMED_DOWNGRADING profile; writes use it only when startup is true,
     * otherwise the DEFAULT profile.
     */
    public LicenseDAO(boolean startup) {
        super(builder()
            .setKeyspace("logdb")
            .setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING)
            .setWriteProfile(startup?CassandraDriverProfiles.TIMED_DOWNGRADING:CassandraDriverProfiles.DEFAULT)
        );
    }

    /**
     * Each call makes a new row with a fresh random id, so saving the same key twice stores two
     * rows.
     */
    public UUID saveLicense(String key) throws CassandraException {
        UUID licenseId = UUID.randomUUID();
        try {
            key = SecurityUtil.encryptAES(key);
        } catch (Exception ex) {
            logger.warn("Failed to encrypt license key. Storing without encryption.", ex);
        }
        insert.into(LICENSE_TBL, LICENSE_ID, LICENSE_KEY)
                .values(licenseId, key)
                .exec();
        return licenseId;
    }

    public void deleteLicenseById(UUID id) throws CassandraException {
        delete.from(LICENSE_TBL).where(LICENSE_ID.eq(id)).exec();
    }

    public List<LicenseDO> loadAllLicenses() throws CassandraException {
        List<LicenseDO> licenseList = new ArrayList<>();
        // writetime(license_key) is in microseconds since the epoch, so dividing by
        // NANO_SECOND_FACTOR (1000) below gives milliseconds, e.g. 5000000 becomes 5000.
        ResultSet resultSet = executeRead("select license_id, license_key, writetime(license_key) from logdb.license_v2;");
        for(Row row : resultSet){
            String key = row.getString(1);
            try {
                // A key that fails to decrypt, such as one that saveLicense stored without
                // encryption, is returned as stored.
                key = SecurityUtil.decryptAES(key);
            } catch(Exception e) {
                logger.warn("Failed to decrypt:" + e.getMessage());
            }
            licenseList.add(new LicenseDO(row.getUuid(0), key, row.getLong(2) / NANO_SECOND_FACTOR));
        }
        return licenseList;
    }
    
    /**
     * The value is written as given, with no encryption step as in saveLicense, so callers pass an
     * already-encrypted key.
     */
    public void updateLicenseKeyById(UUID id, String encryptedKey) throws CassandraException {
        update(LICENSE_TBL)
        	.set(LICENSE_KEY.eq(encryptedKey))
        	.where(LICENSE_ID.eq(id))
        	.exec();
    }
}
