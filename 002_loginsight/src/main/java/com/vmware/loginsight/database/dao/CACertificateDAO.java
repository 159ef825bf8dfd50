/*
 * Stores accepted CA certificates in a Cassandra table in keyspace "logdb", identified by the
 * certificate bytes written as a hex string, alongside sets of aliases and aware nodes and a
 * revoked flag. Each method builds one statement with the inherited CassandraDSL builders and runs
 * it, and on failure logs the message and rethrows the same exception. Reads, writes and deletes
 * all run at QUORUM. Lookups, updates and deletes convert the blob with the same Bytes.toHexString
 * call as the insert, so a caller must pass identical bytes to reach a stored row.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.datastax.driver.core.utils.Bytes;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;

import java.util.Set;

public class CACertificateDAO  extends CassandraClient implements ICACertificateDAO {

	private static final int BUCKET_COUNT = 1;
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
	private static final CassandraDSL.Column CA_CERT = new CassandraDSL.Column("ca_cert", DataType.text());
	private static final CassandraDSL.Column IS_REVOKED = new CassandraDSL.Column("is_revoked");
	private static final CassandraDSL.Column ALIASES = new CassandraDSL.Column("aliases");
	private static final CassandraDSL.Column AWARE_NODES = new CassandraDSL.Column("aware_nodes");
	/**
	 * Table ca_certs_v3 takes the bucket column and BUCKET_COUNT, uses ca_cert as the certificate
	 * column, and adds aliases, aware_nodes and is_revoked as the other columns, which are
	 * declared without a DataType.
	 */
	private static final CassandraDSL.Table CA_CERT_TBL = new CassandraDSL.Table("ca_certs_v3", BUCKET, BUCKET_COUNT,
			CA_CERT, new CassandraDSL.Column[] { ALIASES, AWARE_NODES, IS_REVOKED });

	public CACertificateDAO()
	{
		// reads use a timed downgrading retry policy, writes and deletes the default one
		super("logdb", ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
				Policies.defaultRetryPolicy(), new TimedDowngradingConsistencyRetryPolicy(),
				Policies.defaultRetryPolicy());
	}

	@Override
	public ResultSet getCACertificateBlobs() throws CassandraException
	{
		try
		{
			// Reads every row of the table with no filter and returns the driver ResultSet
			// unchanged, so the caller iterates over it.
			return select(CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED)
                    .from(CA_CERT_TBL)
                    .exec();
		}
		catch (CassandraException ex)
		{
			logger.error("Failed to get accepted CA certificates from Cassandra: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void addCertBlob(byte[] blob, Set<String> aliases, Set<String> awareNodes, boolean isRevoked) throws CassandraException
	{
		try
		{
            // Values follow the column order given to into: the hex certificate, aliases, aware
            // nodes and the revoked flag. Bytes.toHexString yields a 0x-prefixed hex string, the
            // same form the other methods filter on.
            insert
                    .into(CA_CERT_TBL, CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED)
                    .values(Bytes.toHexString(blob), aliases, awareNodes, isRevoked)
                    .exec();
		}
		catch(CassandraException ex)
		{
			logger.error("Failed to add accepted CA certificates to Cassandra: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void updateAwareNodes(byte[] blob, Set<String> awareNodes) throws CassandraException
	{
		try
		{
            // Replaces the whole aware_nodes set of the matching row with the given set instead of
            // adding to it, so callers pass the complete new set.
            update(CA_CERT_TBL)
                    .set(AWARE_NODES.eq(awareNodes))
                    .where(CA_CERT.eq(Bytes.toHexString(blob)))
                    .exec();
		}
		catch(Exception ex)
		{
			logger.error("Failed to update aware nodes list of accepted CA certificate in Cassandra: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void updateAliases(byte[] blob, Set<String> aliases) throws CassandraException
	{
		try
		{
            // As in updateAwareNodes, the aliases set is overwritten in full for the row whose
            // certificate matches the blob.
            update(CA_CERT_TBL)
                    .set(ALIASES.eq(aliases))
                    .where(CA_CERT.eq(Bytes.toHexString(blob)))
                    .exec();
		}
		catch(Exception ex)
		{
			logger.error("Failed to update aliases list of accepted CA certificate in Cassandra: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public void deleteCert(byte[] blob) throws CassandraException
	{
		try
		{
            // Removes the row whose certificate matches the blob's hex form, which deletes its
            // aliases, aware nodes and revoked flag along with it.
            delete
                    .from(CA_CERT_TBL)
                    .where(CA_CERT.eq(Bytes.toHexString(blob)))
                    .exec();
		}
		catch (Exception ex)
		{
			logger.error("Failed to delete CA certificate from Cassandra: " + ex.getMessage());
			throw ex;
		}
	}

	@Override
	public Row getCACertificateBlob(byte[] blob) throws Exception
	{
		try
		{
			// one() gives the first matching row, or null when no stored certificate matches, so
			// callers must check for null.
			return select(CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED).from(CA_CERT_TBL).where(CA_CERT.eq(Bytes.toHexString(blob))).exec().one();
		}
		catch(CassandraException ex)
		{
			logger.error("Failed to get CA certificate from Cassandra: " + ex.getMessage());
			throw ex;
		}
	}

}
