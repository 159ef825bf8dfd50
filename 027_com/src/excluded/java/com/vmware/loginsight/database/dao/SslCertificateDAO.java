/*
 * Stores cluster SSL keystore data in a Cassandra table with two fixed rows, id 0 for the current
 * keystore and id 1 for the default. Keystore bytes are kept as hex text next to a checksum
 * computed from those bytes and a custom flag. The blob and checksum getters for the current
 * keystore fall back to the default row when the current one yields null; the string getters and
 * the default getters read a single row. Saves replace a whole row, while
 * updateClusterCertificateBlob changes only the bytes and checksum of the current row.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.data.ByteUtils;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.ssl.ISslCertificateDao;

public class SslCertificateDAO extends CassandraClient implements ISslCertificateDao {
    private static final CassandraDSL.Column ID = new CassandraDSL.Column("id");
    private static final CassandraDSL.Column CHECKSUM = new CassandraDSL.Column("checksum");
    private static final CassandraDSL.Column KEYSTORE_FILE = new CassandraDSL.Column("keystore_file");
    private static final CassandraDSL.Column IS_CUSTOM = new CassandraDSL.Column("isCustom");
    /**
     * Row keys in the ssl_keystore table; every getter and save selects its row by one of these
     * two values.
     */
    private static final int CURRENT_KEYSTORE_ID = 0;
    private static final int DEFAULT_KEYSTORE_ID = 1;
    private static final CassandraDSL.Table TOMCAT_SSL_CERT_TBL = new CassandraDSL.Table("ssl_keystore",
            new CassandraDSL.Column[]{ID, CHECKSUM, KEYSTORE_FILE, IS_CUSTOM});

    public SslCertificateDAO() {
        super(builder().setKeyspace("logdb").setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING));
    }

    @Override
    public byte[] getClusterCertificateBlob() throws CassandraException {
        // Null here means no current row or one that failed to decode, and either case falls back
        // to the default keystore.
        byte[] certificate = getCertificate(CURRENT_KEYSTORE_ID);
        if (certificate != null) {
            return certificate;
        } else {
            return getCertificate(DEFAULT_KEYSTORE_ID);
        }
    }

    @Override
    public String getClusterCertificateAsString() throws Exception {
        // Reads the current row only, without the default fallback used by
        // getClusterCertificateBlob.
        return ByteUtils.toHexString(getCertificate(CURRENT_KEYSTORE_ID));
    }

    @Override
    public String getClusterCertificateChecksum() throws Exception {
        String certificateCS = getCertificateChecksum(CURRENT_KEYSTORE_ID);
        if (certificateCS != null) {
            return certificateCS;
        } else {
            return getCertificateChecksum(DEFAULT_KEYSTORE_ID);
        }
    }

    @Override
    public byte[] getDefaultClusterCertificateBlob() throws CassandraException {
        return getCertificate(DEFAULT_KEYSTORE_ID);
    }

    @Override
    public String getDefaultClusterCertificateAsString() throws Exception {
        return ByteUtils.toHexString(getCertificate(DEFAULT_KEYSTORE_ID));
    }

    @Override
    public String getDefaultClusterCertificateChecksum() throws Exception {
        return getCertificateChecksum(DEFAULT_KEYSTORE_ID);
    }

    private byte[] getCertificate(int id) throws CassandraException {
        byte[] cert = null;
        // ID is the key, so the loop sees at most one row; with none the method returns null.
        ResultSet resultSet = select(KEYSTORE_FILE).from(TOMCAT_SSL_CERT_TBL).where(ID.eq(id)).exec();
        for (Row row : resultSet) {
            try {
                // The column holds hex text and decoding turns it back into raw bytes. A decode
                // error is logged and returned as null, which callers cannot tell apart from a
                // missing row.
                cert = ByteUtils.fromHexString(row.getString(0)).array();
            } catch (Exception e) {
                logger.error("Error reading certificate from Cassandra", e);
                return null;
            }
        }
        return cert;
    }

    private String getCertificateChecksum(int id) throws CassandraException {
        String checksum = null;
        ResultSet resultSet = select(CHECKSUM).from(TOMCAT_SSL_CERT_TBL).where(ID.eq(id)).exec();
        for (Row row : resultSet) {
            checksum = row.getString(0);
        }
        return checksum;
    }

    @Override
    public boolean isCustomCertificateUsed() throws Exception {
        boolean isCustom = false;
        // With no current row the result stays false.
        ResultSet resultSet = select(IS_CUSTOM).from(TOMCAT_SSL_CERT_TBL).where(ID.eq(CURRENT_KEYSTORE_ID)).exec();
        for (Row row : resultSet) {
            isCustom = row.getBool(0);
        }
        return isCustom;
    }

    @Override
    public void saveDefaultClusterCertificateBlob(byte[] certificate) throws Exception {
        // The checksum is computed from the same bytes that are stored, keeping the two columns
        // consistent.
        saveKeystore(FileUtils.getFileChecksum(certificate), certificate, DEFAULT_KEYSTORE_ID, false);
    }

    private void saveKeystore(String checksum, byte[] certificate, int id, boolean isCustom) throws CassandraException {
        // A plain insert writes every column of the row, including the custom flag, replacing what
        // was there.
        insert.into(TOMCAT_SSL_CERT_TBL, ID, CHECKSUM, KEYSTORE_FILE, IS_CUSTOM)
                .values(id, checksum, ByteUtils.toHexString(certificate), isCustom)
                .exec();
    }

    private void updateKeystore(String checksum, byte[] certificate, int id) throws CassandraException {
        // Unlike saveKeystore this leaves the isCustom column as it was.
        ResultSet resultSet =  update(TOMCAT_SSL_CERT_TBL)
                .set(CHECKSUM.eq(checksum))
                .set(KEYSTORE_FILE.eq(ByteUtils.toHexString(certificate)))
                .where(ID.eq(id)).exec();

        if(resultSet.wasApplied()) {
            logger.debug("certificate updated on " + TOMCAT_SSL_CERT_TBL);
        }  else {
            logger.error("unable to update certificate on  " + TOMCAT_SSL_CERT_TBL);
        }
    }

    @Override
    public void saveClusterCertificateBlob(byte[] certificate, boolean isCustom) throws Exception {
        // Writes checksum, hex bytes and flag into the current row, id 0.
        saveKeystore(FileUtils.getFileChecksum(certificate), certificate, CURRENT_KEYSTORE_ID, isCustom);
    }

    @Override
    public void updateClusterCertificateBlob(byte[] certificate) throws Exception {
        updateKeystore(FileUtils.getFileChecksum(certificate), certificate, CURRENT_KEYSTORE_ID);
    }
}
