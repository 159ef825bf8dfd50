package com.vmware.loginsight.scheduled;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.api.providers.license.LicenseStateResponse;
import com.vmware.loginsight.commons.security.AES;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.database.cache.VCEntitlement;
import com.vmware.loginsight.database.dao.EntitlementDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.standin.VCenterServer;
import com.vmware.loginsight.vsphere.config.VimVsphereConfigurerTest;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;

import java.io.File;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * Entitlement collection: the vSphere licence of the stand-in vCenter (on 443, its certificate trusted
 * through the JVM trust store) is stored in Cassandra and answered as VCF_ENABLED.
 */
public class EntitlementManagerTest {

    @Test
    public void storesVcfLicenceOfVcenter() throws Exception {
        RBACUserDAOCassandraTest.migrate();
        File keystore = File.createTempFile("vcenter", ".p12");
        SSLContext ssl = VimVsphereConfigurerTest.standInSsl(keystore);
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        VCenterServer vcenter = new VCenterServer("admin", "secret");
        LicenseManagerLicenseInfo licence = new LicenseManagerLicenseInfo();
        licence.setEditionKey("vc.vcf");
        KeyAnyValue expiry = new KeyAnyValue();
        expiry.setKey("expirationDate");
        expiry.setValue("2030-01-01T00:00:00Z");
        licence.getProperties().add(expiry);
        LicenseAssignmentManagerLicenseAssignment assignment = new LicenseAssignmentManagerLicenseAssignment();
        assignment.setAssignedLicense(licence);
        vcenter.licenses.add(assignment);
        vcenter.start(443, ssl);
        try {
            AES.getInstance().setSecurityConfig(new SecurityConfig());
            VsphereCredential credential = new VsphereCredential("127.0.0.1", "admin", "secret", true, null, "", false,
                    false, "");
            UUID uuid = UUID.randomUUID();
            // The stored entitlement must carry this random UUID, which ties it to this
            // credential.
            credential.setUuid(uuid);
            VsphereConfig vsphereConfig = new VsphereConfig();
            vsphereConfig.getCredentials().add(credential);
            // getVsphereConfig is overridden so that collection sees only this one credential.
            new EntitlementManager() {
                @Override
                protected VsphereConfig getVsphereConfig() {
                    return vsphereConfig;
                }
            }.executeVsphereLicenseCollection();

            VCEntitlement entitlement = new EntitlementDAO().readVCEntitlement();
            assertEquals(uuid, entitlement.getVcId());
            // This is the expirationDate string set above, converted to epoch milliseconds.
            assertEquals(1893456000000L, entitlement.getExpirationDate());
            LicenseStateResponse response = new LicenseStateResponse();
            response.setEntitlement(entitlement);
            assertEquals(LicenseStateResponse.EntitlementType.VCF_ENABLED, response.getEntitlementType());
        } finally {
            // These system properties are JVM-wide, so they are cleared for the tests that follow.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            vcenter.stop();
            // The keystore file is deleted last, after the server that used it has stopped.
            keystore.delete();
        }
    }
}
