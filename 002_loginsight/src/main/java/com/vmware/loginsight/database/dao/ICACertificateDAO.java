package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import java.util.Set;

/**
 * DAO to store internal CA certificates.
 */
public interface ICACertificateDAO {
    /**
     * Get the ResultSet which contains all CA certificate blobs.
     * @return The ResultSet which contains all CA certificate blobs.
     * @throws Exception
     */
    ResultSet getCACertificateBlobs() throws Exception;

    /**
     * Get the cert blob according to provided digest.
     * @param digest
     * @return The cert blob according to provided digest.
     * @throws Exception
     */
    Row getCACertificateBlob(byte[] digest) throws Exception;

    /**
     * Add a certificate to Cassandra.
     * @param digest
     * @param awareNodes
     * @param aliases
     * @param overwrite
     * @throws Exception
     */
    void addCertBlob(byte[] digest, Set<String> awareNodes, Set<String> aliases, boolean overwrite) throws Exception;

    /**
     * Update the certificate aware nodes set by all providing a specified certificate blob digest in Cassandra.
     * @param digest
     * @param awareNodes
     * @throws Exception
     */
    void updateAwareNodes(byte[] digest, Set<String> awareNodes) throws Exception;

    /**
     * Update the certificate aliases set by all providing a specified certificate blob digest in Cassandra.
     * @param digest
     * @param aliases
     * @throws Exception
     */
    void updateAliases(byte[] digest, Set<String> aliases) throws Exception;

    /**
     * Delete a certificate in Cassandra.
     * @param digest
     * @throws Exception
     */
    void deleteCert(byte[] digest) throws Exception;
}
