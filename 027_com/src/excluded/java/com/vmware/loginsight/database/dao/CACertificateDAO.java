/*
 * Cassandra-backed store for accepted CA certificates in the ca_certs_v3 table of the logdb
 * keyspace. Each certificate row is keyed by the hex text of its raw bytes and carries its
 * aliases, the set of nodes aware of it, and a revocation flag. Every method encodes the byte[]
 * with ByteUtils.toHexString the same way, so the same bytes always address the same row. Failures
 * are logged with the exception message and rethrown unchanged.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.data.ByteUtils;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;

import java.util.Set;

public class CACertificateDAO extends CassandraClient implements ICACertificateDAO
{
    private static final int BUCKET_COUNT = 1;
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataTypes.INT);
    private static final CassandraDSL.Column CA_CERT = new CassandraDSL.Column("ca_cert", DataTypes.TEXT);
    private static final CassandraDSL.Column IS_REVOKED = new CassandraDSL.Column("is_revoked");
    private static final CassandraDSL.Column ALIASES = new CassandraDSL.Column("aliases");
    private static final CassandraDSL.Column AWARE_NODES = new CassandraDSL.Column("aware_nodes");

    /**
     * The column list matches the order used by insert and select below: certificate, aliases,
     * aware nodes, revoked.
     */
    private static final CassandraDSL.Table CA_CERT_TBL = new CassandraDSL.Table(
            "ca_certs_v3",
            BUCKET,
            BUCKET_COUNT,
            CA_CERT,
            ALIASES,
            AWARE_NODES,
            IS_REVOKED);

    public CACertificateDAO()
    {
        // Reads run under the TIMED_DOWNGRADING profile; writes do not set a profile here.
        super(builder().setKeyspace("logdb").setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING));
    }

    @Override
    public ResultSet getCACertificateBlobs() throws CassandraException
    {
        try
        {
            // Returns the raw ResultSet, so callers read the columns in this select order: cert,
            // aliases, aware_nodes, is_revoked.
            return select(CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED).from(CA_CERT_TBL).exec();
        }
        catch (CassandraException ex)
        {
            logger.error("Failed to get accepted CA certificates from Cassandra: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void addCertBlob(byte[] certBlob, Set<String> aliases, Set<String> awareNodes, boolean isRevoked)
            throws CassandraException
    {
        try
        {
            // Writing with an existing certificate key replaces that row's aliases, nodes and
            // flag, because a CQL INSERT overwrites rather than fails.
            insert
                .into(CA_CERT_TBL, CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED)
                .values(ByteUtils.toHexString(certBlob), aliases, awareNodes, isRevoked)
                .exec();
        }
        catch (CassandraException ex)
        {
            logger.error("Failed to add accepted CA certificates to Cassandra: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void updateAwareNodes(byte[] certBlob, Set<String> awareNodes) throws CassandraException
    {
        try
        {
            // The given set is written as the column value, replacing the stored set rather than
            // adding to it.
            update(CA_CERT_TBL)
                .set(AWARE_NODES.eq(awareNodes))
                .where(CA_CERT.eq(ByteUtils.toHexString(certBlob)))
                .exec();

        }
        catch (Exception ex)
        {
            logger.error("Failed to update aware nodes list of accepted CA certificate in Cassandra: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void updateAliases(byte[] certBlob, Set<String> aliases) throws CassandraException
    {
        try
        {
            // Like updateAwareNodes, this replaces the whole alias set for the row matching the
            // hex-encoded blob.
            update(CA_CERT_TBL)
                .set(ALIASES.eq(aliases))
                .where(CA_CERT.eq(ByteUtils.toHexString(certBlob)))
                .exec();
        }
        catch (Exception ex)
        {
            logger.error("Failed to update aliases list of accepted CA certificate in Cassandra: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void deleteCert(byte[] certBlob) throws CassandraException
    {
        try
        {
            // Removes the row for these exact bytes; a blob differing in any byte maps to
            // different hex and deletes nothing.
            delete
                .from(CA_CERT_TBL)
                .where(CA_CERT.eq(ByteUtils.toHexString(certBlob)))
                .exec();

        }
        catch (Exception ex)
        {
            logger.error("Failed to delete CA certificate from Cassandra: " + ex.getMessage());
            throw ex;
        }
    }

    @Override
    public Row getCACertificateBlob(byte[] certBlob) throws Exception
    {
        try
        {
            // one() returns null when no row matches, so callers get null for an unknown
            // certificate rather than an exception.
            return select(CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED)
                .from(CA_CERT_TBL)
                .where(CA_CERT.eq(ByteUtils.toHexString(certBlob)))
                .exec()
                .one();
        }
        catch (CassandraException ex)
        {
            logger.error("Failed to get CA certificate from Cassandra: " + ex.getMessage());
            throw ex;
        }
    }
}
