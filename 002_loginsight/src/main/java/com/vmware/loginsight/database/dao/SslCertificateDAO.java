/*
 * Reads and writes SSL keystore bytes in the ssl_keystore Cassandra table, where the row with id 0
 * holds the keystore in use and the row with id 1 holds the default one. Keystores are stored as
 * hex text next to a checksum computed from the bytes by FileUtils.getFileChecksum. Each row also
 * carries an isCustom flag, which is always false for the default row. The public keystore-named
 * methods go through the private getKeystore, getKeystoreChecksum, saveKeystore and
 * updateKeystore. The ISslCertificateDao certificate-named methods forward to the keystore-named
 * ones.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.datastax.driver.core.utils.Bytes;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.ssl.ISslCertificateDao;

/**
 *
 * This DAO class interacts with the ssl_keystore Cassandra table
 * 
 */
public class SslCertificateDAO extends CassandraClient implements ISslCertificateDao {
    private static final CassandraDSL.Column      ID         = new CassandraDSL.Column("id");
    private static final CassandraDSL.Column      CHECKSUM   = new CassandraDSL.Column("checksum");
    private static final CassandraDSL.Column      KEYSTORE_FILE    = new CassandraDSL.Column("keystore_file");
    private static final CassandraDSL.Column      IS_CUSTOM   = new CassandraDSL.Column("isCustom");
    /**
     * Row key values: 0 selects the keystore in use and 1 the default; every read and write picks
     * one of these two.
     */
    private static final int CURRENT_KEYSTORE_ID = 0;
    private static final int DEFAULT_KEYSTORE_ID = 1;
   
    private static final CassandraDSL.Table        TOMCAT_SSL_CERT_TBL   = new CassandraDSL.Table("ssl_keystore", ID, CHECKSUM, KEYSTORE_FILE, IS_CUSTOM);
       
    public SslCertificateDAO() {
    	// Passes logdb as the first argument, with QUORUM for all three consistency levels.
    	super("logdb", ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
                Policies.defaultRetryPolicy(), new TimedDowngradingConsistencyRetryPolicy(),
                Policies.defaultRetryPolicy());
    }
    
	public byte[] getClusterBlob() throws CassandraException {
    	return getKeystore(CURRENT_KEYSTORE_ID);
    }
    
	/**
	 * Returns the stored bytes encoded again as hex text by Bytes.toHexString.
	 */
	public String getClusterKeystoreAsString() throws Exception {
    	return Bytes.toHexString(getKeystore(CURRENT_KEYSTORE_ID));
    }
    
	public String getClusterKeystoreChecksum() throws Exception {
    	return getKeystoreChecksum(CURRENT_KEYSTORE_ID);
    }
    
	public byte[] getDefaultClusterKeystoreBlob() throws CassandraException {
    	return getKeystore(DEFAULT_KEYSTORE_ID); 
    }
    
    public String getDefaultClusrerKeystoreAsString() throws Exception {
    	return Bytes.toHexString(getKeystore(DEFAULT_KEYSTORE_ID));
    }
    
	public String getDefaultClusterKeystoreChecksum() throws Exception {
    	return getKeystoreChecksum(DEFAULT_KEYSTORE_ID);
    }
    
    private byte[] getKeystore(int id) throws CassandraException {
        
    	byte[] cert = null;
        // Only keystore_file is selected, which lets each row be read by column index 0.
        ResultSet resultSet = select(KEYSTORE_FILE).from(TOMCAT_SSL_CERT_TBL).where(ID.eq(id)).exec();
        
        // The id is the filter, so at most one row is expected; if several come back the last one
        // read wins, and with none cert stays null.
        for (Row row : resultSet) {
        	try {
        		// The hex text is turned back into bytes; a malformed value logs the error and
        		// returns null instead of throwing.
        		cert = Bytes.fromHexString(row.getString(0)).array();
        	} catch (Exception e) {
        		logger.error("Error reading keystore from Cassandra", e);
        		return null;
        	}
        }
        return cert;
    }

    
    private String getKeystoreChecksum(int id) throws CassandraException {
        String checksum = null;
        ResultSet resultSet = select(CHECKSUM).from(TOMCAT_SSL_CERT_TBL).where(ID.eq(id)).exec();
        
        for (Row row : resultSet) {
        	checksum = row.getString(0);
        }
        // Null when no row exists for the id.
        return checksum;
    }
    
	@Override
	public boolean isCustomCertificateUsed() throws Exception {
		boolean isCustom = false;
	    ResultSet resultSet = select(IS_CUSTOM).from(TOMCAT_SSL_CERT_TBL).where(ID.eq(CURRENT_KEYSTORE_ID)).exec();
        
        for (Row row : resultSet) {
        	// With no current row the method reports false.
        	isCustom = row.getBool(0);
        }
		
		return isCustom;
	}

	public void saveDefaultClusterKeystoreBlob(byte[] keystore) throws Exception {
    	// The default keystore is always stored as not custom.
    	saveKeystore(FileUtils.getFileChecksum(keystore), keystore, DEFAULT_KEYSTORE_ID, false);
    }

	private void saveKeystore(String checksum, byte[] keystore, int id, boolean isCustom) throws CassandraException {
    	// Writes all four columns, so any existing row for the id is replaced, its isCustom flag
    	// included.
    	insert.into(TOMCAT_SSL_CERT_TBL, ID, CHECKSUM, KEYSTORE_FILE, IS_CUSTOM).values(id, checksum, Bytes.toHexString(keystore), isCustom).exec();
	}
	
	private void updateKeystore(String checksum, byte[] keystore, int id) throws CassandraException {
		// Sets only the checksum and keystore columns, leaving isCustom as it was.
		ResultSet resultSet = update(TOMCAT_SSL_CERT_TBL)
						.set(CHECKSUM.eq(checksum))
						.set(KEYSTORE_FILE.eq(Bytes.toHexString(keystore)))
						.where(ID.eq(id)).exec();

		// check whether the update was applied
		if (resultSet.wasApplied()) {
			// wasApplied decides which of the two log lines is written; neither path throws.
			logger.debug("keystore updated on " + TOMCAT_SSL_CERT_TBL);
		} else {
			logger.error("unable to update keystore on  " + TOMCAT_SSL_CERT_TBL);
		}
	}

	public void saveClusterKeystoreBlob(byte[] keystore, boolean isCustom) throws Exception {
		saveKeystore(FileUtils.getFileChecksum(keystore), keystore, CURRENT_KEYSTORE_ID, isCustom);
	}
	
	public void updateClusterKeystoreBlob(byte[] keystore) throws Exception {
		// Keeps the current row's isCustom flag, whereas saveClusterKeystoreBlob sets it; the
		// checksum is computed again from the new bytes.
		updateKeystore(FileUtils.getFileChecksum(keystore), keystore, CURRENT_KEYSTORE_ID);
	}

	// ISslCertificateDao names the same operations after the certificate.

	@Override
	public byte[] getClusterCertificateBlob() throws CassandraException {
		// Each certificate-named override forwards to its keystore-named counterpart, so
		// certificate and keystore calls read and write the same rows.
		return getClusterBlob();
	}

	@Override
	public byte[] getDefaultClusterCertificateBlob() throws CassandraException {
		return getDefaultClusterKeystoreBlob();
	}

	@Override
	public String getClusterCertificateChecksum() throws Exception {
		return getClusterKeystoreChecksum();
	}

	@Override
	public String getDefaultClusterCertificateChecksum() throws Exception {
		return getDefaultClusterKeystoreChecksum();
	}

	@Override
	public void saveClusterCertificateBlob(byte[] certificate, boolean isCustom) throws Exception {
		saveClusterKeystoreBlob(certificate, isCustom);
	}

	@Override
	public void updateClusterCertificateBlob(byte[] certificate) throws Exception {
		updateClusterKeystoreBlob(certificate);
	}

	@Override
	public void saveDefaultClusterCertificateBlob(byte[] certificate) throws Exception {
		saveDefaultClusterKeystoreBlob(certificate);
	}
}
