/*
 * Keeps a cluster-wide table of custom CA certificates in step with this node's local Java
 * truststore file. Each object holds a certificate, its aliases, the tokens of nodes that have
 * applied it, and a revoked flag. Certificates are stored as Java-serialized X509Certificate
 * bytes, read back from hex text, and deserialized through a stream that accepts only certificate
 * classes. Adding a certificate first frees its alias from any earlier certificate, and removing
 * one deletes its truststore entries and its row; checkAndUpdateTruststore replays table rows onto
 * a node not yet recorded, and checkAndRestoreTruststore rebuilds an unreadable truststore. Public
 * operations lock on the shared dao, and because Java monitors are reentrant, nested locked calls
 * don't deadlock.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.utils.Bytes;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class CACertificateDO {
	/**
	 * Every synchronized block in this class locks on this instance, so table access from this
	 * class runs one call at a time within the JVM.
	 */
	private static final ICACertificateDAO dao = new CACertificateDAO();

	protected static final Logger logger = CustomLogger.getLogger(CACertificateDO.class);

	private X509Certificate cert;
	private Set<String> aliases;
	/**
	 * Tokens of nodes whose truststore already reflects this row; processCACertificate uses it so
	 * each node applies a row once.
	 */
	private Set<String> awareNodes;
	private boolean isRevoked;
	/**
	 * Derived from cert in the constructor; setCert does not recompute it.
	 */
	private String thumbprint;

	/**
	 * The sets are kept by reference, not copied, so a caller that later changes them changes this
	 * object too.
	 */
	public CACertificateDO(X509Certificate cert, Set<String> aliases, Set<String> awareNodes, boolean isRevoked) {
		this.cert = cert;
		this.aliases = aliases;
		this.awareNodes = awareNodes;
		this.isRevoked = isRevoked;

		try {
			this.thumbprint = CertificateUtils.getThumbprint(cert);
		} catch (CertificateEncodingException e) {
			logger.warn("Failed to get certificate thumbprint. ", e);
			// getCACertificate(String) refuses to match this fixed text, so a lookup by it never
			// returns an undecodable certificate.
			this.thumbprint = "Invalid certificate encoding"; //$NON-NLS-1$
		}
	}

	public X509Certificate getCert() {
		return this.cert;
	}

	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}

	public Set<String> getAliases() {
		return this.aliases;
	}

	public void setAliases(Set<String> alias) {
		this.aliases = alias;
	}

	public boolean isRevoked() {
		return this.isRevoked;
	}

	public void setRevoked(boolean isRevoked) {
		this.isRevoked = isRevoked;
	}

	public String getThumbprint() {
		return this.thumbprint;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("CACertificateDO (") //$NON-NLS-1$
				.append("thumbprint: ").append(this.getThumbprint()) //$NON-NLS-1$
				.append(", aliases: ").append(String.join(",", this.getAliases())) //$NON-NLS-1$ //$NON-NLS-2$
				.append(", isRevoked:").append(this.isRevoked()) //$NON-NLS-1$
				.append(")"); //$NON-NLS-1$

		return str.toString();
	}

	public void setThumbprint(String thumbprint) {
		this.thumbprint = thumbprint;
	}

	/**
	 * Column 0 is the hex text of the serialized certificate, 1 and 2 the alias and aware-node
	 * sets, 3 the revoked flag; one row that fails to deserialize aborts the whole list with an
	 * exception.
	 */
	public static List<CACertificateDO> getAllCACertificates() throws Exception {
		synchronized (dao) {
			ResultSet resultSet = dao.getCACertificateBlobs();
			ArrayList<CACertificateDO> result = new ArrayList<CACertificateDO>();

			for (Row row : resultSet) {
				CACertificateDO certDO = new CACertificateDO(
						readCertificate(Bytes.fromHexString(row.getString(0)).array()),
						row.getSet(1, String.class), row.getSet(2, String.class), row.getBool(3));
				result.add(certDO);
			}

			return result;
		}
	}

	/**
	 * The row is found by the serialized bytes of cert, so the lookup depends on the certificate
	 * serializing to the same bytes it was stored with; null means no row.
	 */
	public static CACertificateDO getCACertificate(X509Certificate cert) throws Exception {
		synchronized (dao) {
			Row row = dao.getCACertificateBlob(toByteArray(cert));
			if (row == null) {
				return null;
			}

			return new CACertificateDO(readCertificate(Bytes.fromHexString(row.getString(0)).array()),
					row.getSet(1, String.class), row.getSet(2, String.class), row.getBool(3));
		}
	}

	/**
	 * Scans every row comparing thumbprints; a null thumbprint or the fallback text returns null.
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
	 * The serialized certificate identifies the row; the other fields are written as they stand in
	 * the object.
	 */
	public static void addCert(CACertificateDO cert) throws Exception {
		synchronized (dao) {
			dao.addCertBlob(toByteArray(cert.cert), cert.aliases, cert.awareNodes, cert.isRevoked);
		}
	}

	/**
	 * Only the aware-node column is written; the row is identified by the serialized certificate.
	 */
	public static void updateAwareNodes(CACertificateDO cert) throws Exception {
		synchronized (dao) {
			dao.updateAwareNodes(toByteArray(cert.cert), cert.awareNodes);
		}
	}

	/**
	 * Only the alias column is written; the row is identified by the serialized certificate.
	 */
	public static void updateAliases(CACertificateDO cert) throws Exception {
		synchronized (dao) {
			dao.updateAliases(toByteArray(cert.cert), cert.aliases);
		}
	}

	public static void deleteCert(CACertificateDO certificateDO) throws Exception {
		synchronized (dao) {
			dao.deleteCert(toByteArray(certificateDO.cert));
		}
	}

	/**
	 * Frees alias for an incoming certificate. If the table knows the certificate now stored under
	 * alias and it has other aliases, alias is dropped from its set and it is re-added under a
	 * remaining alias; if alias was its only one, the row is deleted. If that certificate is the
	 * incoming one with only this alias, its row is deleted here and recreated by
	 * addClusterCACertificate.
	 */
	public static void processPreviousCertWithSameAlias(String thisNodeToken, String alias) throws Exception {
		Certificate certInStore = getCertByAliasFromTrustStore(alias);
		if (null == certInStore) {
			return;
		}

		logger.info("A custom CA certificate was already stored under " + alias + " alias. Replacing it...");

		if (!(certInStore instanceof X509Certificate)) {
			logger.error("An unexpected type of CA certificate detected in store under alias " + alias //$NON-NLS-1$
					+ ". Expected: " + X509Certificate.class.getName() + "received: " //$NON-NLS-1$ //$NON-NLS-2$
					+ certInStore.getClass().getName());
			throw new IllegalArgumentException("Unexpected type of CA certificate observed in truststore. " //$NON-NLS-1$
					+ "Type is: " + certInStore.getClass().getName()); //$NON-NLS-1$
		}

		CACertificateDO previousCertDO = CACertificateDO.getCACertificate((X509Certificate) certInStore);
		if (previousCertDO == null) {
			return;
		}

		if (previousCertDO.getAliases().size() > 1) {

			// Copied so the set read from the row is not changed in place; for aliases {a, b} and
			// alias a, the row keeps {b} and the certificate is re-added under b.
			Set<String> aliases = new HashSet<String>(previousCertDO.getAliases());
			aliases.remove(alias);
			previousCertDO.setAliases(aliases);
			CACertificateDO.updateAliases(previousCertDO);

			// HashSet order is unspecified, so any remaining alias may be chosen.
			String newAlias = previousCertDO.getAliases().iterator().next();
			logger.info("Moving the certificate under another alias. Was: " + alias + " Moving under: " + newAlias);
			addCertToTruststore(newAlias, previousCertDO.getCert());

			// Resetting to this node alone makes every other node find itself missing and re-add
			// the certificate under the new alias in processCACertificate.
			previousCertDO.setAwareNodes(new HashSet<String>());
			previousCertDO.getAwareNodes().add(thisNodeToken);

			CACertificateDO.updateAwareNodes(previousCertDO);
			logger.info("A custom CA certificate was moved under new alias.");
		} else {
			CACertificateDO.deleteCert(previousCertDO);
		}
	}

	/**
	 * Deserializes a certificate and registers it under alias for the cluster. Any failure is
	 * caught and returned in the response instead of thrown; truststore or table writes made
	 * before the failure stay in place.
	 */
	public static AddCACertResponse addClusterCACertificate(byte[] caCertBlob, String alias) {
		synchronized (dao) {
			AddCACertResponse response = new AddCACertResponse();
			try {
				try (ByteArrayInputStream byteStream = new ByteArrayInputStream(caCertBlob)) {
					try (ValidatingObjectInputStream in = new ValidatingObjectInputStream(byteStream)) {
						// Only certificate classes may be deserialized from the incoming blob
						in.accept(X509Certificate.class, Certificate.class);
						// A serialized Certificate is written as its replacement class
						// Certificate$CertificateRep holding a byte array, so both names must be
						// accepted for readObject to succeed.
						in.accept(Certificate.class.getName() + "$CertificateRep", "[B");
						// An accepted object that is not an X509Certificate raises
						// ClassCastException, which the catch turns into a failed response.
						X509Certificate cert = (X509Certificate) in.readObject();
						PersistentNodeToken nodeToken = new PersistentNodeToken();
						String nodeTokenString = nodeToken.readNodeToken();
						HashSet<String> aliases = new HashSet<String>();
						aliases.add(alias);

						// Must run before the lookup below, because it may rewrite or delete the
						// row that held alias.
						processPreviousCertWithSameAlias(nodeTokenString, alias);

						CACertificateDO certDO = CACertificateDO.getCACertificate(cert);

						if (certDO != null) {
							// Merges the new alias into the existing ones; existing {x} with alias
							// y becomes {x, y}.
							aliases.addAll(certDO.getAliases());
							certDO.setAliases(aliases);
							CACertificateDO.updateAliases(certDO);

							// The truststore is written only when this node is not yet recorded;
							// otherwise only the alias set changes and the new alias gets no
							// truststore entry here.
							if (!certDO.getAwareNodes().contains(nodeTokenString)) {
								Set<String> awareNodes = new HashSet<String>(certDO.getAwareNodes());
								awareNodes.add(nodeTokenString);
								certDO.setAwareNodes(awareNodes);
								addCertToTruststore(alias, cert);
								CACertificateDO.updateAwareNodes(certDO);
							}
						} else {
							// A new row starts with only this node aware and not revoked, so other
							// nodes add it on their next checkAndUpdateTruststore.
							HashSet<String> awareNodes = new HashSet<String>();
							awareNodes.add(nodeTokenString);
							addCertToTruststore(alias, cert);
							CACertificateDO.addCert(new CACertificateDO(cert, aliases, awareNodes, false));
						}

						response.succeed = true;
					}
				}
			} catch (Exception ex) {
				logger.error("Failed to add certificate to CA certs table. " + ex.getMessage());
				response.setError(ex.getMessage());
				response.succeed = false;
			}
			return response;
		}
	}

	/**
	 * An unknown thumbprint still reports success. Only this node's truststore loses the aliases;
	 * the row is deleted after all of them are removed.
	 */
	public static RemoveCACertResponse removeClusterCACertificate(String thumbprint) {
		synchronized (dao) {
			RemoveCACertResponse response = new RemoveCACertResponse();
			try {
				CACertificateDO caCertificateToRemove = getCACertificate(thumbprint);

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
	 * Loads the whole truststore, sets the entry under the lowercased alias, replacing any entry
	 * already there, and writes the file back with the fixed store password; failures are logged
	 * and rethrown, while close failures are only logged.
	 */
	protected static void addCertToTruststore(String alias, X509Certificate certToAccept)
			throws IOException, GeneralSecurityException {
		logger.info("Adding certificate to truststore with following alias: " + alias);
		File caCertsFile = UrlConnectionManager.getCACertificatesFile();
		logger.info("Truststore path is " + caCertsFile.getAbsolutePath());

		FileOutputStream oStream = null;
		try {
			KeyStore truststore = UrlConnectionManager.loadTrustStore();
			truststore.setCertificateEntry(alias.toLowerCase(), certToAccept);

			oStream = new FileOutputStream(caCertsFile);
			truststore.store(oStream, "changeit".toCharArray()); //$NON-NLS-1$
		} catch (Exception ex) {
			logger.error("Unable to add certificate to truststore. Check cert with alias " + alias + ". "
					+ ex.getMessage());
			throw ex;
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
	 * Same load, change and store cycle as addCertToTruststore, deleting the entry under the
	 * lowercased alias.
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
			truststore.store(oStream, "changeit".toCharArray()); //$NON-NLS-1$
		} catch (Exception ex) {
			logger.error("Unable to remove certificate from truststore. Check cert with alias " + alias + ". "
					+ ex.getMessage());
			throw ex;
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
	 * KeyStore.getCertificate returns null when the alias has no entry, which
	 * processPreviousCertWithSameAlias treats as nothing to replace.
	 */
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
	 * none does.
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
	 * For each row, first puts a non-revoked certificate back under one of its aliases, then
	 * applies the row once for this node; an exception on one certificate stops the loop, so later
	 * rows wait for the next call.
	 */
	public static void checkAndUpdateTruststore() {
		synchronized (dao) {
			try {
				List<CACertificateDO> allCertificates = getAllCACertificates();
				for (CACertificateDO cert : allCertificates) {
					adjustAliases(cert);
					processCACertificate(cert);
				}
			} catch (Exception ex) {
				logger.error("Unable to get custom CA certificates. " + ex.getMessage());
			}
		}
	}

	/**
	 * A revoked certificate is left as it is. If the truststore already holds the certificate under
	 * one of its recorded aliases, nothing changes. A certificate missing from the truststore gives a null alias, which matches
	 * nothing, so it is added under its first alias. An empty alias set throws
	 * NoSuchElementException.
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
			logger.error(
					"Unable to move certificate under ner alias. Check the certificate with alias " + alias);
			throw ex;
		}
	}

	/**
	 * Applies a row only if this node's token is absent: revoked certificates are removed under
	 * every alias, others added under one alias, then the token is saved. With aware nodes {n1}
	 * and this node n2, the row is applied and saved as {n1, n2}.
	 */
	private static void processCACertificate(CACertificateDO cert) throws Exception {
		// Copied so the set read from the row is not changed in place.
		Set<String> awareNodes = new HashSet<String>(cert.getAwareNodes());
		PersistentNodeToken nodeToken = new PersistentNodeToken();
		String thisNode = nodeToken.readNodeToken();
		if (!awareNodes.contains(thisNode)) {
			logger.info("vvvv processCACertificate " + thisNode);
			if (cert.isRevoked()) {
				for (String alias : cert.getAliases()) {
					removeCertFromTruststore(alias);
				}
			} else {
				addCertToTruststore(cert.getAliases().iterator().next(), cert.getCert());
			}

			awareNodes.add(thisNode);
			cert.setAwareNodes(awareNodes);
			CACertificateDO.updateAwareNodes(cert);
		}
	}

	/**
	 * Uses the same class whitelist as addClusterCACertificate and reverses toByteArray.
	 */
	private static X509Certificate readCertificate(byte[] blob) throws IOException, ClassNotFoundException {
		try (ByteArrayInputStream byteStream = new ByteArrayInputStream(blob);
				ValidatingObjectInputStream in = new ValidatingObjectInputStream(byteStream)) {
			in.accept(X509Certificate.class, Certificate.class);
			in.accept(Certificate.class.getName() + "$CertificateRep", "[B");
			return (X509Certificate) in.readObject();
		}
	}

	/**
	 * Java serialization of the certificate; these bytes are what the DAO methods receive to
	 * identify a row.
	 */
	private static byte[] toByteArray(X509Certificate cert) throws IOException {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			try (ObjectOutputStream objectOut = new ObjectOutputStream(outputStream)) {
				objectOut.writeObject(cert);
				return outputStream.toByteArray();
			}
		}
	}

	@Override
	public int hashCode() {
		// Only the certificate counts, matching equals, so aliases, aware nodes and revoked state
		// do not affect hashing.
		return new HashCodeBuilder(17, 31).append(cert).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CACertificateDO))
			return false;

		// Two objects with the same certificate are equal whatever their aliases, aware nodes or
		// revoked state.
		return this.getCert().equals(((CACertificateDO) obj).getCert());
	}

	public Set<String> getAwareNodes() {
		return awareNodes;
	}

	public void setAwareNodes(Set<String> awareNodes) {
		this.awareNodes = awareNodes;
	}

	/**
	 * A truststore that cannot be loaded, or a table that cannot be read, is taken as damaged: the
	 * file is replaced by a copy of the default truststore and every table certificate is written
	 * back.
	 */
	public static void checkAndRestoreTruststore() {
		synchronized (dao) {
			try {
				KeyStore trustStore = UrlConnectionManager.loadTrustStore();
				for (CACertificateDO cert : getAllCACertificates()) {
					// Results are discarded; the loop only checks that loading and every lookup
					// complete without throwing.
					trustStore.getCertificateAlias(cert.getCert());
				}
			} catch (Exception e) {
				File caCertsFile = UrlConnectionManager.getCACertificatesFile();
				String caCertsFilePath = caCertsFile.getAbsolutePath();
				caCertsFile.delete();
				try {
					File dest = new File(caCertsFilePath);
					// The default file comes from the path FIPS.getInstance() reports; if copying
					// fails, the error is logged and addAllCerts still runs.
					File src = FileManager.getFileInApplication(FIPS.getInstance().getCacertsDefaultPath());
					FileUtils.copyFile(src, dest);
				} catch (Exception ex) {
					logger.error("Some issue with a file:" + ex.getMessage());
				}
				addAllCerts();
			}
		}
	}

	/**
	 * Writes every row, revoked ones included, under one of its aliases, and stores the file once
	 * at the end; aware nodes are not updated. Any failure is only logged, so a table read error
	 * leaves the plain default copy in place.
	 */
	private static void addAllCerts() {
		File caCertsFile = UrlConnectionManager.getCACertificatesFile();
		logger.info("Truststore path is " + caCertsFile.getAbsolutePath());
		try {
			KeyStore truststore = UrlConnectionManager.loadTrustStore();
			for (CACertificateDO cert : getAllCACertificates()) {
				String alias = cert.getAliases().iterator().next();
				logger.info("Adding certificate to truststore with following alias: " + alias);
				truststore.setCertificateEntry(alias.toLowerCase(), cert.getCert());
			}
			try (FileOutputStream oStream = new FileOutputStream(caCertsFile)) {
				truststore.store(oStream, "changeit".toCharArray());
			}
			logger.info("Successfully restored the corrupted cacerts file");
		} catch (Exception ex) {
			logger.error("Unable to add certificates to truststore. " + ex.getMessage());
		}
	}
}
