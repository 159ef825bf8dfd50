/*
 * Flattens one stored CA certificate record into the API view. The thumbprint, aliases and revoked
 * flag are copied straight from the record, and the stored certificate is parsed once into its
 * owner, issuer and validity.
 */
package com.vmware.loginsight.api.providers.certificate;

import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.database.dao.CACertificateDO;

import java.io.Serializable;
import java.util.Set;

/**
 * A trusted CA certificate as the API lists it: its thumbprint, aliases, whether it is revoked,
 * and the certificate's owner, issuer and validity.
 */
public class CertificatesApiResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String thumbprint;
    private Set<String> aliases;
    private boolean revoked;
    private CertificateInfoResponse certificate;

    public CertificatesApiResult(CACertificateDO certificateDO) {
        this.thumbprint = certificateDO.getThumbprint();
        this.aliases = certificateDO.getAliases();
        this.revoked = certificateDO.isRevoked();
        // Decoding happens here, once, in the constructor; getCertificate returns the already
        // built CertificateInfoResponse, so serializing the result does no further parsing.
        this.certificate = new CertificateInfoResponse(SslCertificateManager.getCertificateInfo(certificateDO.getCert()));
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public CertificateInfoResponse getCertificate() {
        return certificate;
    }
}
