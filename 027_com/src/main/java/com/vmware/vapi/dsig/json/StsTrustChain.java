package com.vmware.vapi.dsig.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.lang.Validate;

/**
 * Holds the trusted certificate chain of an STS, loaded from a keystore
 * resource.
 */
public final class StsTrustChain {
    private final X509Certificate[] trustedChain;

    private StsTrustChain(X509Certificate[] trustedChain) {
        assert trustedChain != null && trustedChain.length > 0;
        this.trustedChain = trustedChain;
    }

    public X509Certificate[] getStsTrustChain() {
        // Returns a copy, so callers cannot replace the certificates held here.
        return Arrays.copyOf(trustedChain, trustedChain.length);
    }

    public static StsTrustChain loadFromKeystore(String keystoreName,
            String storePass, String aliasName) {
        Validate.notNull(keystoreName);
        Validate.notNull(aliasName);

        // keystoreName is resolved as a classpath resource relative to this class and copied to a
        // temporary file. If it is absent, getResourceAsStream returns null and the copy throws
        // NullPointerException. A null storePass becomes an empty password.
        File keystoreFile = null;
        try (InputStream in = StsTrustChain.class.getResourceAsStream(keystoreName)) {
            keystoreFile = File.createTempFile("keystore", ".tmp");
            Files.copy(in, keystoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            final KeyStoreHelper ksHelper =
                    new KeyStoreHelper(keystoreFile.getPath(),
                            storePass == null ? new char[0] : storePass.toCharArray());

            // The chain always holds exactly one certificate, the one stored under aliasName.
            return new StsTrustChain(new X509Certificate[] { ksHelper.getCertificate(aliasName) });
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read keystore " + keystoreName, e);
        } finally {
            if (keystoreFile != null) {
                keystoreFile.delete();
            }
        }
    }
}
