/*
 * Helpers for X.509 certificates used across integrations: an alias built from a provider tag and
 * hostname, a SHA-1 thumbprint, and a JSON summary. The summary lists owner and issuer name
 * components with localized labels, a hex serial number and the validity dates. Name parsing and
 * date reformatting each fall back to a localized error entry instead of throwing.
 */
package com.vmware.loginsight.commons;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.digest.DigestUtils;

public class CertificateUtils {

    public static final String INVALID_THUMBPRINT = "Invalid certificate encoding";

    public enum CertificateProvider {
        VROPS,
        VSPHERE,
        VIDM,
        VIDB,
        AD,
        FORWARDER,
        SMTP,
        NSX,
        WEBHOOK,
        PROXY,
        UNKNOWN
    }

    public static String constructCertificateAlias(CertificateProvider provider, String hostname) {
        // Example: VSPHERE with "host1" gives "VSPHERE_host1".
        return provider.name() + "_" + hostname;
    }

    public static String getThumbprint(X509Certificate cert) throws CertificateEncodingException {
        // A null certificate yields this fixed text rather than a hash; otherwise the result is 40
        // lowercase hex digits of the SHA-1 of the DER encoding.
        String thumbprint = INVALID_THUMBPRINT;
        if (cert != null) {
            thumbprint = DigestUtils.sha1Hex(cert.getEncoded());
        }

        return thumbprint;
    }

    public static String jsonCertificate(X509Certificate x509cert) {
        ObjectNode certObj = JsonUtils.newObject();

        certObj.set("owner", listX500Properties(x509cert.getSubjectX500Principal()));
        certObj.set("issuer", listX500Properties(x509cert.getIssuerX500Principal()));
        // Only the low 32 bits of the serial are kept; a serial of 0x1000000FF prints as "ff", and
        // a negative int prints as eight hex digits.
        certObj.put("serialNum", Integer.toHexString(x509cert.getSerialNumber().intValue()));

        ObjectNode validPeriod = JsonUtils.newObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

            // The dates are reparsed from Date.toString() text with the matching pattern, then
            // reformatted; a parse failure replaces from/until with a single error entry.
            Date fromDate = sdf.parse(x509cert.getNotBefore().toString());
            Date untilDate = sdf.parse(x509cert.getNotAfter().toString());

            validPeriod.put("from", DateTimeUtils.formatWebApiTime(fromDate));
            validPeriod.put("until", DateTimeUtils.formatWebApiTime(untilDate));
        } catch (ParseException ex) {
            validPeriod.put("error", I18nUtil.getMessage("certificate.invalidDate"));
        }
        certObj.set("validityPeriod", validPeriod);

        return certObj.toString();
    }

    private static JsonNode listX500Properties(X500Principal principal) {
        ObjectNode certPrincipalObj = JsonUtils.newObject();
        String dn = principal.getName();

        try {
            LdapName ldapDN = new LdapName(dn);

            ArrayNode props = JsonUtils.newArray();
            for (Rdn rdn : ldapDN.getRdns()) {
                // The object is added before the type check, so a component of an unlabelled type,
                // such as an email attribute, leaves an empty object in the array.
                ObjectNode rdnObject = props.addObject();
                String longTypeName = getRDNTypeName(rdn);

                if (StringUtils.notEmpty(longTypeName)) {
                    rdnObject.put("type", rdn.getType());
                    rdnObject.put("name", longTypeName);
                    rdnObject.put("value", rdn.getValue().toString());
                }
            }
            certPrincipalObj.set("props", props);
        } catch (InvalidNameException e) {
            // An unparseable name replaces the whole principal object with one that holds only an
            // error message.
            return JsonUtils.newObject().put("error", I18nUtil.getMessage("certificate.cannotReadCertificate"));
        }

        return certPrincipalObj;
    }

    private static String getRDNTypeName(Rdn rdn) {
        String type = rdn.getType();

        // Case-sensitive match on the short attribute keywords; every other type returns null,
        // which the caller skips.
        switch (type) {
            case "CN":
                return I18nUtil.getMessage("certificate.rdnTypeName.commonName");
            case "OU":
                return I18nUtil.getMessage("certificate.rdnTypeName.organizationUnit");
            case "O":
                return I18nUtil.getMessage("certificate.rdnTypeName.organization");
            case "L":
                return I18nUtil.getMessage("certificate.rdnTypeName.locality");
            case "ST":
                return I18nUtil.getMessage("certificate.rdnTypeName.stateProvince");
            case "C":
                return I18nUtil.getMessage("certificate.rdnTypeName.country");
        }

        return null;
    }
}
