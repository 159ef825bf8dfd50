/*
 * Prepares TLS material on disk: a key store directory, an empty trust store, and a key store that
 * holds exactly one self-signed RSA private key entry under a given alias.
 * createAndStoreSslCertificateAndKeystore runs the steps in order: directory, trust store, key
 * store, then removal of the file named by LOG_FORWARDER_KEYSTORE_FILE_NAME. Key stores are read
 * and written through loadKeyStore and saveKeyStore, using the JVM default key store type and the
 * shared SSL_PASSWORD. The outcome is recorded on a success or a failure meter; errors are logged
 * and not rethrown from the top-level method.
 */
package com.vmware.log.forwarder.utils;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.ingestion.metrics.MetricsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/**
 * Utility class to create SSL Certificates and keystores of Log Forwarder.
 */

public class SslCertificateUtils {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * A relative directory name, resolved against the process's working directory.
     */
    public static final String LOG_FORWARDER_KEYSTORE_DIRECTORY = "sandbox";
    public static final String LOG_FORWARDER_KEYSTORE_FILE_NAME = "log-forwarder.keystore";
    public static final String LF_KEY_STORE_FILE_NAME = "lf-key-store.keystore";
    public static final String LF_TRUST_STORE_FILE_NAME = "lf-trust-store.keystore";
    
    private static final String SSL_CERT_CREATE_FAILURE = "ssl-cert-create.failure";
    private static final String SSL_CERT_CREATE_SUCCESS = "ssl-cert-create.success";
    
    /**
     * This one password protects both the store files and the private key entry inside the key
     * store.
     */
    public static final String SSL_PASSWORD = "<keystore-password>"; 
    private static final String SSL_KEY_TYPE = "RSA"; 
    private static final String SSL_SIGN_ALGO = "SHA512WithRSA";
    /**
     * Taken from the JVM security configuration, so the file format depends on the runtime.
     */
    public static final String KEYSTORE_TYPE = KeyStore.getDefaultType();
    public static final String CERTIFICATE_ID = "log-forwarder"; 
    /**
     * 10 * 365 = 3650 days, which is 315,360,000 seconds of certificate validity.
     */
    public static final long DEFAULT_CERT_EXPIRY_SECONDS = TimeUnit.DAYS.toSeconds(10 * 365); 
    private static final String SELF_SIGNED_CERT_OU = "vRealize Log Insight Cloud"; 
    private static final String SELF_SIGNED_CERT_O = "Example Org";
    private static final String SELF_SIGNED_CERT_C = "US";
    
    /**
     * Both meters are registered under the simple name of LogForwarderUtils, not of this class.
     */
    private static Meter sslCertCreateFailureMeter = MetricsService.getInstance()
            .getMeter(MetricRegistry.name(LogForwarderUtils.class.getSimpleName(), SSL_CERT_CREATE_FAILURE));
    private static Meter sslCertCreateSuccessMeter = MetricsService.getInstance()
            .getMeter(MetricRegistry.name(LogForwarderUtils.class.getSimpleName(), SSL_CERT_CREATE_SUCCESS));
    
    
    
    /**
     * Loads the existing store or starts an empty one, adds a new key and certificate only if the
     * alias has no key entry, deletes every other private key entry, and writes the file back.
     * Calling it again with the same alias keeps the existing key.
     */
    public static KeyStore createSelfSignedCertificate(Path keyStorePath, String certAlias,
                                                       String certDomain) throws Throwable {
        KeyStore keyStore = loadKeyStore(keyStorePath, SSL_PASSWORD);

        List<String> privateKeys = getPrivateKeyAliases(keyStore);
        if (!privateKeys.contains(certAlias)) {
            CertAndKeyGen keyGen = new CertAndKeyGen(SSL_KEY_TYPE, SSL_SIGN_ALGO, null);
            // Generates a 2048-bit RSA key pair, which getPrivateKey and getSelfCertificate then
            // use.
            keyGen.generate(2048);

            PrivateKey privateKey = keyGen.getPrivateKey();

            X509Certificate[] selfSignedCert = new X509Certificate[1];
            // For certDomain "host1" the name begins "CN=host1, OU=", followed by the fixed OU, O
            // and C values.
            String dname = "CN=" + certDomain + ", OU=" + SELF_SIGNED_CERT_OU + ", O=" + SELF_SIGNED_CERT_O + ", C=" + SELF_SIGNED_CERT_C;
            selfSignedCert[0] = keyGen.getSelfCertificate(new X500Name(dname), DEFAULT_CERT_EXPIRY_SECONDS);

            // The entry's chain is just the single self-signed certificate.
            keyStore.setKeyEntry(certAlias, privateKey, SSL_PASSWORD.toCharArray(), selfSignedCert);
            logger.info("Added private key {}", certAlias);
        } else {
            logger.info("Private key {} already exists", certAlias);
        }

        // Keep only the private key entry for the requested alias
        for (String privateKey : privateKeys) {
            if (!privateKey.equals(certAlias)) {
                keyStore.deleteEntry(privateKey);
                logger.info("Removed private key {}", privateKey);
            }
        }

        // Writes over the file at keyStorePath; its parent directory must already exist.
        saveKeyStore(keyStore, keyStorePath, SSL_PASSWORD);
        return keyStore;
    }
    
    /**
     * Trusted-certificate entries are skipped, so only aliases of key entries are returned.
     */
    private static List<String> getPrivateKeyAliases(KeyStore keyStore ) throws Exception {
        List<String> privateKeys = new ArrayList<>();

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                privateKeys.add(alias);
            }
        }

        return privateKeys;
    }
    
    public static void saveKeyStore(KeyStore keyStore, Path keyStoreFilePath, String password) throws Exception {
        // FileOutputStream creates or truncates the file before the store is written into it.
        File f = new File(keyStoreFilePath.toString());
        try (FileOutputStream stream = new FileOutputStream(f)) {
            keyStore.store(stream, password.toCharArray());
        }
    }
    
    /**
     * For example, "lf-key-store.keystore" gives "sandbox/lf-key-store.keystore", a relative path.
     */
    public static String getKeyStoreFilePath(String fileName) {
        String sandbox = LOG_FORWARDER_KEYSTORE_DIRECTORY;
        Path sandboxPath = Paths.get(sandbox);
        Path keyStoreFilePath = sandboxPath.resolve(fileName);
        return keyStoreFilePath.toString();
    }
    
    public static void createKeyStoreDirectory(String keyStoreDirectory) throws IOException {
        Path keyStoreDirectoryPath = Paths.get(keyStoreDirectory);
        // createDirectories also creates missing parent directories.
        if (!Files.exists(keyStoreDirectoryPath)) {
            
            Files.createDirectories(keyStoreDirectoryPath);
            logger.info("Created Keystore directory.");
        } else {
            logger.info("Keystore directory already exists.");
        }
     }
    
    /**
     * An existing trust store file is left as it is; only a missing one is created, with no
     * entries.
     */
    public static void createTrustStore(String directory, String filename) throws Throwable {
        Path keyStoreDirectoryPath = Paths.get(directory);
        Path filePath = keyStoreDirectoryPath.resolve(filename);
        
        File file = new File(filePath.toString());
        if (!file.exists()) {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);

            // A key store must be initialized, here as empty, before it can be stored.
            keyStore.load(null, null);

            try (FileOutputStream stream = new FileOutputStream(file)) {
                keyStore.store(stream, SSL_PASSWORD.toCharArray());
            }
            logger.info("Created Trust store.");
        } else {
            logger.info("Trust store already exists.");
        }
    }
    
    public static KeyStore loadKeyStore(Path keyStoreFilePath, String password) throws Throwable {
        KeyStore keyStore = null;
        
        File f = new File(keyStoreFilePath.toString());
        // With no file, an empty in-memory store is returned and nothing is written to disk. A
        // wrong password makes load throw.
        if (f.exists()) {
            try (FileInputStream stream = new FileInputStream(f)) {
                keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                keyStore.load(stream, password.toCharArray());
            }
        } else {
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            keyStore.load(null, null);
        }
        
        return keyStore;
    }
    
    /**
     * Errors here are logged and swallowed, so failing to remove the file does not mark
     * certificate creation as failed.
     */
    private static void cleanOldKeystores(String directory) {
        try {
            deleteKeystore(directory, LOG_FORWARDER_KEYSTORE_FILE_NAME); 
        } catch (Exception ex) {
            logger.error("Error while deleting old keystores ", ex);
        }
    }
    
    private static void deleteKeystore(String directory, String filename) {
        Path keyStoreDirectoryPath = Paths.get(directory);
        Path filePath = keyStoreDirectoryPath.resolve(filename);

        File file = new File(filePath.toString());
        if (file.exists()) {
            file.delete();
            logger.info("Deleted keystore {}", filename);
        } else {
            logger.info("Keystore {} not exist to delete", filename);
        }
    }

    /**
     * The directory is created first because both store files are written inside it. Any Throwable
     * from any step lands in the catch, so the success meter is marked only after every step has
     * finished.
     */
    public static void createAndStoreSslCertificateAndKeystore(String keyStoreDirectory,
                                                               String certAlias, String certDomain) {
        try {
            createKeyStoreDirectory(keyStoreDirectory);
            createTrustStore(keyStoreDirectory, LF_TRUST_STORE_FILE_NAME);
            Path keystorePath = Paths.get(keyStoreDirectory).resolve(LF_KEY_STORE_FILE_NAME);
            createSelfSignedCertificate(keystorePath, certAlias, certDomain);

            // Delete the old keystore file (log-forwarder.keystore)
            cleanOldKeystores(keyStoreDirectory);

            sslCertCreateSuccessMeter.mark();
            logger.info("SSL Certificate created successfully.");
        } catch (Throwable e) {
            sslCertCreateFailureMeter.mark();
            logger.error("Error while creating SSL Certificate ", e);
        }
    }
}
