/*
 * Keeps a cluster-wide table of custom CA certificates, reached through a CACertificateDAO, in
 * step with this node's local truststore file. Each row holds a Java-serialized certificate stored
 * as hex text, its aliases, the node tokens of nodes that have already applied it, and a revoked
 * flag; one instance of this class carries one row. Static methods read and write rows and rewrite
 * the truststore, all serialised on the shared dao monitor, which is reentrant, so nested calls
 * such as getCACertificate(String) calling getAllCACertificates don't block. Adding a certificate
 * first clears any other certificate under the same alias and then records it;
 * checkAndUpdateTruststore makes each node apply rows it hasn't seen yet, restoring the truststore
 * from the default file when reading fails.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.data.ByteUtils;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.PersistentNodeToken;
import com.vmware.loginsight.daemon.protocol.commands.AddCACertResponse;
import com.vmware.loginsight.daemon.protocol.commands.RemoveCACertResponse;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

/**
 * One certificate row; equals and hashCode depend only on the certificate, so two instances with
 * different aliases, aware nodes or revoked flags compare equal.
 */
public class CACertificateDO {
    private X509Certificate cert;
    private Set<String> aliases;
    /**
     * Node tokens of nodes whose truststore already reflects this row; processCACertificate
     * compares it with the local token read through PersistentNodeToken.
     */
    private Set<String> awareNodes;
    private boolean isRevoked;
    
    /**
     * Derived from cert in the constructor, or set to the fixed sentinel text when encoding fails;
     * thumbprint lookups never match that sentinel.
     */
    private String thumbprint;

    /**
     * The single DAO used by every static method; its monitor also guards every table and
     * truststore update.
     */
    private static final ICACertificateDAO dao = new CACertificateDAO();;
    protected static final Logger logger = CustomLogger.getLogger(CACertificateDO.class);

    /**
     * The alias and aware-node sets are kept as passed; methods here that change them build new
     * sets and call the setters rather than editing a set read from a row.
     */
    public CACertificateDO(X509Certificate cert, Set<String> aliases, Set<String> awareNodes, boolean isRevoked) {
        this.cert = cert;
        this.aliases = aliases;
        this.awareNodes = awareNodes;
        this.isRevoked = isRevoked;
        try {
            // A failure here doesn't stop construction: the instance still holds the certificate
            // and can be stored, but can't be found by thumbprint.
            this.thumbprint = CertificateUtils.getThumbprint(cert);
        } catch (CertificateEncodingException e) {
            logger.warn("Failed to get certificate thumbprint. ", e);
            this.thumbprint = "Invalid certificate encoding";
        }
    }

    public X509Certificate getCert() {
        return cert;
    }

    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public void setAliases(Set<String> alias) {
        this.aliases = alias;
    }

    public boolean isRevoked() {
        return isRevoked;
    }

    public void setRevoked(boolean isRevoked) {
        this.isRevoked = isRevoked;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // String.join throws on a null alias set, so toString needs aliases to be non-null.
        str.append("CACertificateDO (").append("thumbprint: ").append(this.getThumbprint()).append(", aliases: ")
                .append(String.join(",", this.getAliases()))
                .append(", isRevoked:").append(this.isRevoked())
                .append(")");

        return str.toString();
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    /**
     * Column 0 is the hex text of the serialized certificate, columns 1 and 2 are the alias and
     * aware-node sets, and column 3 is the revoked flag. One row that fails to deserialize aborts
     * the whole read with an exception.
     */
    public static List<CACertificateDO> getAllCACertificates() throws Exception {
        synchronized (dao) {
            ResultSet resultSet = dao.getCACertificateBlobs();
            List<CACertificateDO> result = new ArrayList<CACertificateDO>();
            CACertificateDO certDO;
            for (Row row : resultSet) {
                certDO = new CACertificateDO(
                        readCertificate(ByteUtils.fromHexString(row.getString(0)).array()),
                        row.getSet(1, String.class),
                        row.getSet(2, String.class),
                        row.getBool(3));
                result.add(certDO);
            }

            return result;
        }
    }

    public static CACertificateDO getCACertificate(X509Certificate cert) throws Exception {
        synchronized (dao) {
            // The lookup key is the same toByteArray encoding that addCert and the update methods
            // pass, so a certificate must serialize identically to be found.
            Row row = dao.getCACertificateBlob(toByteArray(cert));
            if (row == null) {
                return null;
            }
            return new CACertificateDO(
                    readCertificate(ByteUtils.fromHexString(row.getString(0)).array()),
                    row.getSet(1, String.class),
                    row.getSet(2, String.class),
                    row.getBool(3));
        }
    }

    /**
     * Deserializes with an allow-list: only X509Certificate, Certificate, the nested
     * CertificateRep class that Certificate uses as its serialized form, and byte arrays are
     * accepted; any other class in the stream makes readObject fail.
     */
    private static X509Certificate readCertificate(byte[] blob) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream is = new ByteArrayInputStream(blob);
                ValidatingObjectInputStream in = new ValidatingObjectInputStream(is)) {
            in.accept(X509Certificate.class, Certificate.class);
            in.accept(Certificate.class.getName() + "$CertificateRep", "[B");
            return (X509Certificate) in.readObject();
        }
    }

    /**
     * Loads every row and compares thumbprints one by one, so cost grows with the table size; a
     * null or sentinel thumbprint returns null even after the load.
     */
    public static CACertificateDO getCACertificate(String thumbprint) throws Exception {
        synchronized (dao) {
            List<CACertificateDO> allCACertificates = getAllCACertificates();

            if (thumbprint == null || thumbprint.equals("Invalid certificate encoding")) {
                return null;
            }
            for (CACertificateDO certificateDO : allCACertificates) {
                if (thumbprint.equals(certificateDO.getThumbprint())) {
                    return certificateDO;
                }
            }
            return null;
        }
    }

    /**
     * Writes a new row only; the caller adds the truststore entry itself.
     */
    public static void addCert(CACertificateDO certDO) throws Exception {
        synchronized (dao) {
            dao.addCertBlob(toByteArray(certDO.cert), certDO.aliases, certDO.awareNodes, certDO.isRevoked);
        }
    }

    /**
     * Rewrites only the aware-node set of the row keyed by this certificate.
     */
    public static void updateAwareNodes(CACertificateDO certDO) throws Exception {
        synchronized (dao) {
            dao.updateAwareNodes(toByteArray(certDO.cert), certDO.awareNodes);
        }
    }

    /**
     * Rewrites only the alias set of the row keyed by this certificate.
     */
    public static void updateAliases(CACertificateDO certDO) throws Exception {
        synchronized (dao) {
            dao.updateAliases(toByteArray(certDO.cert), certDO.aliases);
        }
    }

    /**
     * Deletes the row only; truststore entries under its aliases are left to the caller, as
     * removeClusterCACertificate does.
     */
    public static void deleteCert(CACertificateDO certDO) throws Exception {
        synchronized (dao) {
            dao.deleteCert(toByteArray(certDO.cert));
        }
    }

    /* in case there is already another CA cert stored under this alias:
     * 1) if that CA cert has more than 1 alias, drop this alias from it and store it
     *    in the truststore under one of its remaining aliases, with this node as the only aware node
     * 2) otherwise remove that CA cert from the CA certs table
    */
    public static void processPreviousCertWithSameAlias(String thisNodeToken, String alias) throws Exception {
        // The truststore, not the table, decides whether the alias is taken; with no entry under
        // alias there is nothing to clear.
        Certificate certInStore = getCertByAliasFromTrustStore(alias);
        if (certInStore == null) {
            return;
        }

        logger.info("A custom CA certificate was already stored under " + alias + " alias. Replacing it...");
        if (!(certInStore instanceof X509Certificate)) {
            logger.error("An unexpected type of CA certificate detected in store under alias " + alias + ". Expected: "
                    + X509Certificate.class.getName() + "received: " + certInStore.getClass().getName());
            throw new IllegalArgumentException(
                    "Unexpected type of CA certificate observed in truststore. Type is: " + certInStore.getClass().getName());
        }

        // A certificate found in the truststore but absent from the table is left untouched.
        CACertificateDO previousCertDO = getCACertificate((X509Certificate) certInStore);
        if (previousCertDO == null) {
            return;
        }

        // Example: the row has aliases {a, b} and a is being reused; the row becomes {b}, the
        // certificate is written again under b, and the aware set is reset to this node alone, so
        // every other node re-adds it under b when its processCACertificate runs.
        if (previousCertDO.getAliases().size() > 1) {
            Set<String> aliases = new HashSet<String>(previousCertDO.getAliases());
            aliases.remove(alias);
            previousCertDO.setAliases(aliases);
            updateAliases(previousCertDO);
            // HashSet order is unspecified, so with three or more aliases any remaining one may be
            // picked.
            String newAlias = previousCertDO.getAliases().iterator().next();
            logger.info("Moving the certificate under another alias. Was: " + alias + " Moving under: " + newAlias);
            addCertToTruststore(newAlias, previousCertDO.getCert());

            // only this node has the certificate under the new alias so far
            previousCertDO.setAwareNodes(new HashSet<String>());
            previousCertDO.getAwareNodes().add(thisNodeToken);
            updateAwareNodes(previousCertDO);
            logger.info("A custom CA certificate was moved under new alias.");
        } 
        else {
            // With a single alias the row is dropped; the truststore entry under alias is not
            // removed here.
            deleteCert(previousCertDO);
        }
    }

    /**
     * Cluster add: deserializes the blob with the same allow-list as readCertificate, clears any
     * other certificate using the alias, then merges the alias into an existing row or creates a
     * new row with this node as the only aware node. Every exception is caught and reported
     * through the response, never thrown.
     */
    public static AddCACertResponse addClusterCACertificate(byte[] caCertBlob, String alias) {
        synchronized (dao) {
            AddCACertResponse response = new AddCACertResponse();
            try (ByteArrayInputStream is = new ByteArrayInputStream(caCertBlob);
                    ValidatingObjectInputStream in = new ValidatingObjectInputStream(is)) {
                in.accept(X509Certificate.class, Certificate.class);
                in.accept(Certificate.class.getName() + "$CertificateRep", "[B");
                X509Certificate cert = (X509Certificate) in.readObject();

                PersistentNodeToken nodeToken = new PersistentNodeToken();
                String nodeTokenString = nodeToken.readNodeToken();
                HashSet<String> aliases = new HashSet<>();
                aliases.add(alias);

                // Must run before the lookup below: when this same certificate already sits under
                // this alias with no other alias, its row is deleted here and recreated by the
                // else branch.
                processPreviousCertWithSameAlias(nodeTokenString, alias);

                CACertificateDO certDO = getCACertificate(cert);

                if (certDO != null) {
                    // The new alias is merged with the stored ones, so a repeated alias just
                    // collapses in the set.
                    aliases.addAll(certDO.getAliases());
                    certDO.setAliases(aliases);
                    updateAliases(certDO);
                    // Only a node not yet in the aware set writes the truststore entry and records
                    // itself; a node already aware just stores the merged aliases.
                    if (!certDO.getAwareNodes().contains(nodeTokenString)) {
                        Set<String> awareNodes = new HashSet<>(certDO.getAwareNodes());
                        awareNodes.add(nodeTokenString);
                        certDO.setAwareNodes(awareNodes);
                        addCertToTruststore(alias, cert);
                        updateAwareNodes(certDO);
                    }
                }
                else {
                    HashSet<String> awareNodes = new HashSet<>();
                    awareNodes.add(nodeTokenString);
                    
                    addCertToTruststore(alias, cert);
                    // A newly added certificate always starts unrevoked.
                    addCert(new CACertificateDO(cert, aliases, awareNodes, false));
                }
                response.succeed = true;
            } catch (Exception ex) {
                logger.error("Failed to add certificate to CA certs table. " + ex.getMessage());
                response.setError(ex.getMessage());
                response.succeed = false;
            }
            return response;
        }
    }

    /**
     * Removes the truststore entry under each alias of the matched certificate, then deletes the
     * row; an unknown or null thumbprint still reports success.
     */
    public static RemoveCACertResponse removeClusterCACertificate(String thumbprint) {
        synchronized (dao) {
            RemoveCACertResponse response = new RemoveCACertResponse();
            try {
                CACertificateDO caCertificateToRemove = CACertificateDO.getCACertificate(thumbprint);
                if (caCertificateToRemove != null) {
                    for (String alias : caCertificateToRemove.getAliases()) {
                        removeCertFromTruststore(alias);
                    }
                    deleteCert(caCertificateToRemove);
                }
                response.succeed = true;
            } catch (Exception ex) {
                logger.error("Failed to remove certificate from CA certs table. " + ex.getMessage());
                response.setError(ex.getMessage());
                response.succeed = false;
            }
            return response;
        }
    }

    /**
     * Loads the truststore, sets the entry, and rewrites the whole file; the stream is closed in
     * finally, and a close failure is logged rather than thrown.
     */
    protected static void addCertToTruststore(String alias, X509Certificate certToAccept) throws IOException, GeneralSecurityException {
        logger.info("Adding certificate to truststore with following alias: " + alias);
        File caCertsFile = UrlConnectionManager.getCACertificatesFile();
        logger.info("Truststore path is " + caCertsFile.getAbsolutePath());

        FileOutputStream oStream = null;
        try {
            KeyStore truststore = UrlConnectionManager.loadTrustStore();
            // Entries are stored under the lower-cased alias, which is why adjustAliases compares
            // aliases ignoring case.
            truststore.setCertificateEntry(alias.toLowerCase(), certToAccept);

            oStream = new FileOutputStream(caCertsFile);
            truststore.store(oStream, "changeit".toCharArray());
        } catch (Exception ex) {
            logger.error("Unable to add certificate to truststore. Check cert with alias " + alias + ". " 
                            + ex.getMessage());
            throw ex;
        }finally{
            try {
                if (oStream != null){
                    oStream.close();
                }
            } catch (Exception ex) {
                logger.error("Unable to close file output stream:", ex);
            }
        }
    }

    /**
     * Same load, change and rewrite sequence as addCertToTruststore, deleting the lower-cased
     * alias instead of setting it.
     */
    protected static void removeCertFromTruststore(String alias) throws IOException, GeneralSecurityException {
        logger.info("Removing certificate from truststore with following alias: " + alias);
        File caCertsFile = UrlConnectionManager.getCACertificatesFile();
        logger.info("Truststore path is " + caCertsFile.getAbsolutePath());

        FileOutputStream oStream = null;
        try {
            KeyStore truststore = UrlConnectionManager.loadTrustStore();
            truststore.deleteEntry(alias.toLowerCase());

            oStream = new FileOutputStream(caCertsFile);
            truststore.store(oStream, "changeit".toCharArray());
        } catch (Exception ex) {
            logger.error("Unable to remove certificate from truststore. Check cert with alias " + alias + ". " + ex.getMessage());
            throw ex;
        }finally{
            try {
                if (oStream != null){
                    oStream.close();
                }
            } catch (Exception ex) {
                logger.error("Unable to close file output stream:", ex);
            }
        }
    }

    public static Certificate getCertByAliasFromTrustStore(String alias) throws Exception {
        try {
            KeyStore trustStore = UrlConnectionManager.loadTrustStore();
            return trustStore.getCertificate(alias);
        } catch (Exception ex) {
            logger.error("Unable to get certificate with alias " + alias + ". " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * KeyStore.getCertificateAlias returns the first alias whose certificate matches, or null when
     * none does; adjustAliases treats null as not present.
     */
    public static String getAliasForCertInTrustStore(Certificate cert) throws Exception {
        try {
            KeyStore trustStore = UrlConnectionManager.loadTrustStore();
            return trustStore.getCertificateAlias(cert);
        } catch (Exception ex) {
            logger.error("Unable to get alias of certificate. " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Any failure while loading the truststore or reading the table is handled as a damaged file:
     * it is deleted, replaced by a copy of the default truststore from
     * FIPS.getInstance().getCacertsDefaultPath(), and all table certificates are written back. The
     * alias lookups in the loop have their results discarded.
     */
    public static void checkAndRestoreTruststore() {
        synchronized (dao) {
            try {
                KeyStore trustStore = UrlConnectionManager.loadTrustStore();
                for (CACertificateDO cert : getAllCACertificates()) {
                    trustStore.getCertificateAlias(cert.getCert());
                }
            } catch (Exception e) {
                File caCertsFile = UrlConnectionManager.getCACertificatesFile();
                String caCertsFilePath = caCertsFile.getAbsolutePath();
                caCertsFile.delete();
                try {

                    File dest = new File(caCertsFilePath);
                    File src = FileManager.getFileInApplication(FIPS.getInstance().getCacertsDefaultPath());
                    FileUtils.copyFile(src, dest);


                } catch (Exception ex) {
                    logger.error("Some issue with a file:" + ex.getMessage());
                }
                // Runs even when the copy failed, working on whatever loadTrustStore then returns.
                addAllCerts();
            }
        }
    }

    /**
     * Each certificate goes in under one of its aliases only, chosen by set iteration order; all
     * failures are logged, not thrown.
     */
    private static void addAllCerts() {
        File caCertsFile = UrlConnectionManager.getCACertificatesFile();
        logger.info("Truststore path is " + caCertsFile.getAbsolutePath());

        FileOutputStream oStream = null;
        try {
            KeyStore truststore = UrlConnectionManager.loadTrustStore();
            for (CACertificateDO cert : getAllCACertificates()) {
                String alias = cert.getAliases().iterator().next();
                logger.info("Adding certificate to truststore with following alias: " + alias);
                truststore.setCertificateEntry(alias.toLowerCase(), cert.getCert());
            }
            oStream = new FileOutputStream(caCertsFile);
            truststore.store(oStream, "changeit".toCharArray());
            logger.info("Successfully restored the corrupted cacerts file");
        } catch (Exception ex) {
            logger.error("Unable to add certificates to truststore. " + ex.getMessage());
        } finally {
            try {
                if (oStream != null) {
                    oStream.close();
                }
            } catch (Exception ex) {
                logger.error("Unable to close file output stream:", ex);
            }
        }
    }

    /**
     * Runs adjustAliases then processCACertificate for each row under the dao lock; on the first
     * failure the truststore is restored and the whole pass runs once more, with a second failure
     * only logged.
     */
    public static void checkAndUpdateTruststore() {
        synchronized (dao) {
            try {
                for (CACertificateDO cert : getAllCACertificates()) {
                    adjustAliases(cert);
                    processCACertificate(cert);
                }
            } catch (Exception ex) {
                logger.error("Unable to get custom CA certificates. " + ex.getMessage());
                checkAndRestoreTruststore();
                try {
                    for (CACertificateDO cert : getAllCACertificates()) {
                        adjustAliases(cert);
                        processCACertificate(cert);
                    }
                } catch (Exception e) {
                    logger.error("Unable to get custom CA certificates after checkAndRestoreTruststore was called. " + e.getMessage());
                }
            }
        }
    }

    /**
     * If the truststore holds the certificate under none of its row aliases, or not at all, it is
     * written under one of them. Example: row aliases {rootca}, truststore lookup returns null;
     * equalsIgnoreCase(null) is false, so the certificate is added under rootca.
     */
    private static void adjustAliases(CACertificateDO cert) throws Exception {
        if (cert.isRevoked()) {
            return;
        }
        String alias = getAliasForCertInTrustStore(cert.getCert());
        try {
            for (String certAlias : cert.getAliases()) {
                if (certAlias.equalsIgnoreCase(alias)) {
                    return;
                }
            }
            addCertToTruststore(cert.getAliases().iterator().next(), cert.getCert());
            logger.info("vvvv adjustAliases " + alias);
        } catch (Exception ex) {
            logger.error("Unable to move certificate under ner alias. Check the certificate with alias " + alias);
            throw ex;
        }
    }

    /**
     * Applies a row once per node: if this node's token is missing from the aware set, a revoked
     * row is removed from the truststore and any other row added, then the token is recorded so
     * later passes skip it. The aware set is copied first, leaving the original set unchanged.
     */
    private static void processCACertificate(CACertificateDO cert) throws Exception {
        Set<String> awareNodes = new HashSet<String>(cert.getAwareNodes()); 
        PersistentNodeToken nodeToken = new PersistentNodeToken(); 
        String thisNode = nodeToken.readNodeToken();
        if (!awareNodes.contains(thisNode)) {
            logger.info("vvvv processCACertificate " + thisNode);
            if (cert.isRevoked()) {
                for (String alias : cert.getAliases()) {
                    removeCertFromTruststore(alias);
                }
            }
            else {
                addCertToTruststore(cert.getAliases().iterator().next(), cert.getCert());
            }
            awareNodes.add(thisNode);
            cert.setAwareNodes(awareNodes);
            updateAwareNodes(cert);
        }
    }

    /**
     * Java serialization of the certificate; this byte form is the key passed to every DAO call,
     * and readCertificate reverses it.
     */
    private static byte[] toByteArray(X509Certificate cert) throws IOException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();
                ObjectOutputStream oOs = new ObjectOutputStream(os)) {
            oOs.writeObject(cert);
            return os.toByteArray();
        }
    }

    @Override
    public int hashCode() {
        // The hash depends only on cert, matching equals.
        return new HashCodeBuilder(17, 31).append(cert).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CACertificateDO)) {
            return false;
        }
        // Throws NullPointerException when this instance's cert is null.
        return this.getCert().equals(((CACertificateDO) obj).getCert());
    }

    public Set<String> getAwareNodes() {
        return awareNodes;
    }

    public void setAwareNodes(Set<String> awareNodes) {
        this.awareNodes = awareNodes;
    }

}
