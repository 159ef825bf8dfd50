/*
 * Callback run when the SSL certificate changes; it may throw any exception.
 */
package com.vmware.loginsight.commons.ssl;

public interface ISslCertificateChangedListener {
    void onSslCertificateChanged() throws Exception;
}
