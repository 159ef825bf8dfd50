// Stand-in for com.vmware.vim.sso.client.SamlToken, part of the single sign-on client in com.vmware.vim.sso (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.sso.client;

import java.security.cert.X509Certificate;
import java.util.Date;

/** A sign-in token: who it was issued to, until when, and its XML form. */
public interface SamlToken {
    String getSubject();

    Date getExpirationTime();

    /** The certificate whose key signs requests made with this token, or null. */
    X509Certificate getConfirmationCertificate();

    String toXml();
}
