/*
 * Holds six name fields of a certificate's subject or issuer, copied once from a
 * CertOrganizationInfo in the constructor and read back through getters only. There are no
 * setters, so a built instance does not change, and serialization sees exactly the values the info
 * object held at construction.
 */
package com.vmware.loginsight.api.providers.certificate;

import com.vmware.loginsight.daemon.protocol.commands.CertOrganizationInfo;

import java.io.Serializable;

/**
 * Owner or issuer of a certificate as the API shows it. Fields the certificate lacks stay null.
 */
public class CertificateOrganizationResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String commonName;
    private String organization;
    private String organizationUnit;
    private String locality;
    private String stateProvince;
    private String country;

    /**
     * Info must not be null, because each field is read from it with no check; a field the info
     * returns as null simply stays null here.
     */
    public CertificateOrganizationResponse(CertOrganizationInfo info) {
        this.commonName = info.getCommonName();
        this.organization = info.getOrganization();
        this.organizationUnit = info.getOrganizationUnit();
        this.locality = info.getLocality();
        this.stateProvince = info.getStateProvince();
        this.country = info.getCountry();
    }

    public String getCommonName() {
        return commonName;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public String getLocality() {
        return locality;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public String getCountry() {
        return country;
    }
}
