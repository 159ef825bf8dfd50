/*
 * Finds the best active vSphere subscription across all configured vCenter credentials and records
 * it as the stored entitlement. configure loads the vSphere section, and
 * executeVsphereLicenseCollection reloads it before each run. It then asks getSubscription for
 * each credential's assigned license, drops expired ones, and keeps one choice: VCF beats VVF, and
 * within an edition the later expiry wins. Finally it writes or clears the entitlement through
 * EntitlementDAO. Expiry comes from the "expirationDate" property, parsed as a UTC timestamp; 0
 * means absent or unparseable and passes the expiry filter.
 */
package com.vmware.loginsight.scheduled;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.database.dao.EntitlementDAO;
import com.vmware.loginsight.vsphere.client.VimClient;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntitlementManager {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private VsphereConfig vsphereConfig = null;

    protected final ConfigurationHolder configurationHolder = new ConfigurationHolder();

    {
        // Registers the VsphereConfig section with the holder before any configure call can reach
        // it.
        configurationHolder.addSectionInterestedByItself(VsphereConfig.class);
    }


    public void configure(Collection<IConfigSectionHandler> configurations) throws ConfigurationException {
        configurationHolder.configure(configurations);
        // The config is then read from the APIConfigManager singleton, not from the sections just
        // passed in.
        configureItself();
    }

    protected void configureItself() throws MissingConfigurationException {
        this.vsphereConfig = getVsphereConfig();
    }

    protected VsphereConfig getVsphereConfig() throws MissingConfigurationException {
        try {
            return APIConfigManager.getInstance().getVsphereConfig();
        } catch (MissingConfigurationException ex) {
            throw ex;
        }
    }

    private boolean isVCF(LicenseManagerLicenseInfo licenseInfo) {
        // Returns false for null info; otherwise the edition key must match exactly.
        return licenseInfo != null ? licenseInfo.getEditionKey().equals("vc.vcf") : false;
    }

    private boolean isVVF(LicenseManagerLicenseInfo licenseInfo) {
        return licenseInfo != null ? licenseInfo.getEditionKey().equals("vc.vvf") : false;
    }


    public void executeVsphereLicenseCollection() throws Exception {
        // Re-reads the config on every run, so credential changes apply without another configure
        // call.
        configureItself();

        List<VsphereCredential> creds = vsphereConfig.getCredentials();
        EntitlementDAO dao = new EntitlementDAO();

        // With no credentials, a stored entitlement is cleared by writing a null edition, zero
        // expiry, no uuid and false. Nothing is written if none exists.
        if (creds.size() == 0) {
            if (dao.hasEntitlement()) {
                dao.storeEntitlement(null, 0, null, false);
            }
            return;
        }

        LicenseManagerLicenseInfo licenseInfo = null;
        LicenseManagerLicenseInfo vcLicenseInfo = null;
        // Placeholder only; it is replaced together with vcLicenseInfo, so it is never stored
        // unless a license was chosen.
        VsphereCredential vCred = new VsphereCredential();
        for (VsphereCredential vc : creds) {
            try {
                licenseInfo = getSubscription(vc);
                // A license whose expiry is 0 is kept. A dated license is skipped once the current
                // time is past that date.
                if (licenseInfo == null || (getExpirationDate(licenseInfo.getProperties()) != 0 &&
                        getExpirationDate(licenseInfo.getProperties()) < System.currentTimeMillis())) {
                    logger.info("licenseInfo is null or the license is expired");
                    continue;
                }

                if (isVCF(licenseInfo)) { // VCF takes precedence over VVF
                    // A VCF replaces the choice when nothing is chosen yet, when the choice is
                    // VVF, or when it expires strictly later. With equal expiries, the first
                    // credential seen stays.
                    if (vcLicenseInfo == null || isVVF(vcLicenseInfo) ||
                            getExpirationDate(licenseInfo.getProperties()) >
                                    getExpirationDate(vcLicenseInfo.getProperties())) {
                        vcLicenseInfo = licenseInfo;
                        vCred = vc;
                        continue;
                    }
                    // If the new license does not expire later than the current VCF license
                    continue; // we will keep the current vcLicenseInfo
                } else if (isVVF(licenseInfo)) {
                    // A VVF never displaces a VCF. It only replaces a VVF that expires earlier.
                    if (vcLicenseInfo == null || (isVVF(vcLicenseInfo)
                            && getExpirationDate(licenseInfo.getProperties()) >
                            getExpirationDate(vcLicenseInfo.getProperties()))) {
                        vcLicenseInfo = licenseInfo;
                        vCred = vc;
                    }
                    // This would mean that there isn't a VCF license, yet. Or the new VVF expires later than the old one
                    continue; // We will keep the current vcLicenseInfo
                }
            } catch (CassandraException e) {
                // Failures are logged per credential and the loop goes on, so one unreachable
                // endpoint does not block the rest.
                logger.warn("Error storing data about the entitlement " + e);
                continue;
            } catch (Exception e) {
                logger.warn("Error running vSphere collection " + e);
                continue;
            }
        }

        // Editions other than VCF and VVF are never assigned above, so reaching here with no
        // winner clears any stored entitlement.
        if (vcLicenseInfo == null || (!isVCF(vcLicenseInfo) && !isVVF(vcLicenseInfo))) {
            // If we've reached here, it means that neither VCF nor VVF was found
            if (dao.hasEntitlement()) {
                dao.storeEntitlement(null, 0, null, false);
            }
        } else {
            // Stores the edition, the expiry in epoch milliseconds, and the uuid of the credential
            // that supplied the winning license.
            dao.storeEntitlement(vcLicenseInfo.getEditionKey(),
                    getExpirationDate(vcLicenseInfo.getProperties()),
                    vCred.getUuid(), true);
        }
    }

    private long convertDateFromString(String dateString) {
        // SimpleDateFormat is not thread-safe, so a fresh local instance is built per call. The
        // trailing Z is matched as a literal.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = formatter.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
            // Unparseable text yields 0, which callers treat as no expiry.
            return 0;
        }
    }

    private long getExpirationDate(List<KeyAnyValue> properties) {
        if (properties == null) {
            logger.warn("The properties is set to null");
            return 0;
        }

        for (KeyAnyValue property : properties) {
            if (property != null && "expirationDate".equals(property.getKey())) {
                // A null value becomes the text "null", which fails parsing and yields 0. Only the
                // first matching property counts.
                String value = "" + property.getValue();

                return (value.equals("0") ? 0 : convertDateFromString(value));
            }
        }

        return 0;
    }

    public LicenseManagerLicenseInfo getSubscription(VsphereCredential vc) throws Exception {
        VimClient client = new VimClient();
        client.connectWithVsphereCredential(vc, true);
        logger.warn("Got to right before queryAssignedLicenses");
        List<LicenseAssignmentManagerLicenseAssignment> licenses = client.queryAssignedLicenses();
        // Only the first assigned license is returned. An empty or null result returns null, which
        // the caller skips.
        if (licenses != null && licenses.size() > 0) {
            LicenseManagerLicenseInfo assignedLicense = licenses.get(0).getAssignedLicense();
            client.close();
            return assignedLicense;
        }
        logger.warn("The result of queryAssignedLicenses was empty or null");
        client.close();

        return null;
    }
}
