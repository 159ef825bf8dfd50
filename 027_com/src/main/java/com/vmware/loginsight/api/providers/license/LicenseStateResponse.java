/*
 * Holds the license summary returned to API callers: capacity limits and usage figures, per-key
 * license snapshots, and the VC entitlement record from which an entitlement category is derived.
 * Callers fill it through setters. setEntitlement classifies using the licenses list, so
 * setLicenses must be called first or installed keys are not counted. The nested
 * SerializedLicenseResponse copies the values of a LicenseState once, at construction.
 * parseVCEntitlementType is static and shared with SystemLicenseStateResponse, so both responses
 * classify entitlement strings the same way.
 */
package com.vmware.loginsight.api.providers.license;

import com.vmware.loginsight.commons.license.LicenseState;
import com.vmware.loginsight.database.cache.VCEntitlement;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;

public class LicenseStateResponse {

    private static final Logger logger = CustomLogger.getLogger(LicenseStateResponse.class);

    /**
     * Categories assigned by setEntitlement: VCF_ENABLED, VVF_ENABLED and UNKNOWN_TYPE come only
     * from parseVCEntitlementType, and the other three come from the fallback chain when the
     * record is not VC-entitled.
     */
    public enum EntitlementType {
        VCF_ENABLED,
        VVF_ENABLED,
        EVALUATION,
        LICENSE_KEY,
        NO_LICENSE,
        UNKNOWN_TYPE
    }

    /**
     * Capacity limits copied from SystemLicenseState by LicensesProvider.getLicenseState, together
     * with the paired has* flags and the average OSI usage below.
     */
    private long maxOsis;
    private long maxCpus;
    private long maxCores;
    private boolean hasCpu;
    private boolean hasOsi;
    private boolean hasCore;
    private long averageOsiUsage;

    /**
     * Derived, not supplied: within this class only setEntitlement assigns it.
     */
    private EntitlementType entitlementType;

    /**
     * One entry per license key. The list drives entitlement classification, whereas the single
     * license field is only stored and returned.
     */
    private List<SerializedLicenseResponse> licenses;
    private SerializedLicenseResponse license;

    private VCEntitlement entitlement;

    public VCEntitlement getEntitlement() {
        return this.entitlement;
    }

    /**
     * Stores the record and derives entitlementType by precedence: a VC entitlement wins, then any
     * installed license key, then an active evaluation period, else NO_LICENSE. For example, if
     * the record is not VC-entitled, licenses is empty and evaluation is active, the result is
     * EVALUATION; the same state with one license gives LICENSE_KEY. The entitlement must not be
     * null, since it is dereferenced immediately.
     */
    public void setEntitlement(VCEntitlement entitlement) {
        this.entitlement = entitlement;
        if (entitlement.isVCEntitled()) {
            this.entitlementType = parseVCEntitlementType(entitlement.getVcEntitlementType());
        } else if (!CollectionUtils.isEmpty(this.licenses)) {
            this.entitlementType = EntitlementType.LICENSE_KEY;
        } else if (entitlement.isEvaluationPeriod()) {
            this.entitlementType = EntitlementType.EVALUATION;
        } else {
            this.entitlementType = EntitlementType.NO_LICENSE;
        }
    }

    public EntitlementType getEntitlementType() {
        return entitlementType;
    }

    /**
     * Matches substrings case-insensitively and checks "vcf" before "vvf", so a string containing
     * both yields VCF_ENABLED. A null string, or one containing neither, yields UNKNOWN_TYPE,
     * because containsIgnoreCase returns false for null.
     */
    public static EntitlementType parseVCEntitlementType(String vcEntitlementType) {
        if (StringUtils.containsIgnoreCase(vcEntitlementType,"vcf")) {
            return EntitlementType.VCF_ENABLED;
        } else if (StringUtils.containsIgnoreCase(vcEntitlementType, "vvf")) {
            return EntitlementType.VVF_ENABLED;
        } else {
            return EntitlementType.UNKNOWN_TYPE;
        }
    }

    public SerializedLicenseResponse getLicense() {
        return license;
    }

    public void setLicense(SerializedLicenseResponse license) {
        this.license = license;
    }

    public List<SerializedLicenseResponse> getLicenses() {
        return licenses;
    }

    public void setLicenses(List<SerializedLicenseResponse> licenses) {
        this.licenses = licenses;
    }

    public void setHasOsi(boolean hasOsi) {
        this.hasOsi = hasOsi;
    }

    public boolean isHasCore() {
        return hasCore;
    }

    public void setHasCore(boolean hasCore) {
        this.hasCore = hasCore;
    }

    public long getMaxOsis() {
        return maxOsis;
    }

    public void setMaxOsis(long maxOsis) {
        this.maxOsis = maxOsis;
    }

    public long getMaxCpus() {
        return maxCpus;
    }

    public void setMaxCpus(long maxCpus) {
        this.maxCpus = maxCpus;
    }

    public long getMaxCores() {
        return maxCores;
    }

    public void setMaxCores(long maxCores) {
        this.maxCores = maxCores;
    }

    public boolean isHasCpu() {
        return hasCpu;
    }

    public void setHasCpu(boolean hasCpu) {
        this.hasCpu = hasCpu;
    }

    public boolean isHasOsi() {
        return hasOsi;
    }

    public long getAverageOsiUsage() {
        return averageOsiUsage;
    }

    public void setAverageOsiUsage(long averageOsiUsage) {
        this.averageOsiUsage = averageOsiUsage;
    }

    /**
     * Per-license snapshot for the response. Values are copied once in the constructor, and the
     * setters change only this copy.
     */
    public static class SerializedLicenseResponse implements Serializable {

        private UUID id;
        private String status;
        private String error;
        private String configuration;
        private String licenseKey;
        private boolean infinite;
        private long count;
        private String typeEnum;
        private long expirationDate;
        private long createdDate;

        /**
         * Requires a non-null LicenseState. expirationDate is taken from getExpiration, and every
         * other field comes from the getter of the matching name.
         */
        public SerializedLicenseResponse(LicenseState licenseState) {
            this.status = licenseState.getStatus();
            this.error = licenseState.getError();
            this.configuration = licenseState.getConfiguration();
            this.licenseKey = licenseState.getLicenseKey();
            this.infinite = licenseState.isInfinite();
            this.count = licenseState.getCount();
            this.typeEnum = licenseState.getTypeEnum();
            this.id = licenseState.getId();
            this.expirationDate = licenseState.getExpiration();
            this.createdDate = licenseState.getCreatedDate();
        }

        public UUID getId() {
            return id;
        }

        public void setId(UUID id) {
            this.id = id;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getConfiguration() {
            return configuration;
        }

        public void setConfiguration(String configuration) {
            this.configuration = configuration;
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public void setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
        }

        public boolean isInfinite() {
            return infinite;
        }

        public void setInfinite(boolean infinite) {
            this.infinite = infinite;
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        public String getTypeEnum() {
            return this.typeEnum;
        }

        public void setTypeEnum(String typeEnum) {
            this.typeEnum = typeEnum;
        }

        public long getExpirationDate() {
            return this.expirationDate;
        }

        public void setExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
        }

        public long getCreatedDate() {
            return createdDate;
        }

        public void setCreatedDate(long createdDate) {
            this.createdDate = createdDate;
        }
    }
}
