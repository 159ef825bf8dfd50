/*
 * A Tomcat NIO2 HTTP/1.1 connector protocol that sends the configured keystore password through
 * decryptKeystorePassword first and turns any error into an IllegalArgumentException.
 */
package com.vmware.loginsight.web.security;

import org.apache.coyote.http11.Http11Nio2Protocol;

public class Http11Nio2ProtocolEncrypted extends Http11Nio2Protocol implements BaseProtocolEncrypted {
    @Override
    public void setKeystorePass(String keystorePass) {
        try {
            super.setKeystorePass(decryptKeystorePassword(keystorePass));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unable to decrypt keystore password", ex);
        }
    }
}
