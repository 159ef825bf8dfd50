// Stand-in for com.vmware.vapi.dsig.json.KeyStoreHelper, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.dsig.json;

import com.vmware.vapi.MessageFactory;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/** Reads entries of a key store file. */
public class KeyStoreHelper {
    private final KeyStore keyStore;

    public KeyStoreHelper(String keyStorePath, char[] storePassword) {
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, storePassword);
        } catch (Exception e) {
            throw new SignatureException(MessageFactory.getMessage("vapi.keystore.entrynotaccessible", keyStorePath), e);
        }
    }

    public X509Certificate getCertificate(String alias) {
        try {
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            if (cert == null) {
                throw new SignatureException(MessageFactory.getMessage("vapi.keystore.entrynotaccessible", alias));
            }
            return cert;
        } catch (java.security.KeyStoreException e) {
            throw new SignatureException(MessageFactory.getMessage("vapi.keystore.entrynotaccessible", alias), e);
        }
    }
}
