/*
 * Turns one daemon CertificateInfo into a response object. Owner, issuer and validity period are
 * wrapped in their own response types, and the serial number is copied as is.
 */
package com.vmware.loginsight.api.providers.certificate;

import com.vmware.loginsight.daemon.protocol.commands.CertificateInfo;

import java.io.Serializable;

public class CertificateInfoResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private CertificateOrganizationResponse owner;
    private CertificateOrganizationResponse issuer;
    private String serialNum;
    private CertificateValidityPeriodResponse validityPeriod;

    /**
     * Reads certificateInfo's fields directly, so a null argument throws NullPointerException. The
     * validity period's date strings are parsed in CertificateValidityPeriodResponse's
     * constructor.
     */
    public CertificateInfoResponse(CertificateInfo certificateInfo) {
        this.owner = new CertificateOrganizationResponse(certificateInfo.owner);
        this.issuer = new CertificateOrganizationResponse(certificateInfo.issuer);
        this.serialNum = certificateInfo.serialNum;
        this.validityPeriod = new CertificateValidityPeriodResponse(certificateInfo.validityPeriod);
    }

    /**
     * Leaves all four fields null.
     */
    public CertificateInfoResponse() {
    }

    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public CertificateValidityPeriodResponse getValidityPeriod() {
        return validityPeriod;
    }

    public void setValidityPeriod(CertificateValidityPeriodResponse validityPeriod) {
        this.validityPeriod = validityPeriod;
    }

    public CertificateOrganizationResponse getOwner() {
        return owner;
    }

    public void setOwner(CertificateOrganizationResponse owner) {
        this.owner = owner;
    }

    public CertificateOrganizationResponse getIssuer() {
        return issuer;
    }

    public void setIssuer(CertificateOrganizationResponse issuer) {
        this.issuer = issuer;
    }
}
