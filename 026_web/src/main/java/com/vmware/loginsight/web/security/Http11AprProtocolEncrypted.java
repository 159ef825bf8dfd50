/*
 * A Tomcat APR HTTP/1.1 connector protocol that passes the keystore password through
 * decryptKeystorePassword, rethrowing any failure as IllegalArgumentException with the cause.
 */
package com.vmware.loginsight.web.security;

import org.apache.coyote.http11.Http11AprProtocol;

public class Http11AprProtocolEncrypted extends Http11AprProtocol implements BaseProtocolEncrypted {
    @Override
    public void setKeystorePass(String keystorePass) {
        try {
            super.setKeystorePass(decryptKeystorePassword(keystorePass));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Unable to decrypt keystore password", ex);
        }
    }

}
