/*
 * Pairs the raw SystemLicenseState with the VC entitlement and a derived entitlement category,
 * using the same precedence as LicenseStateResponse but reading licenses from the state's own map,
 * so setSystemLicenseState must be called before setEntitlement.
 */
package com.vmware.loginsight.api.providers.license;

import com.vmware.loginsight.api.providers.license.LicenseStateResponse.EntitlementType;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.database.cache.VCEntitlement;

import java.io.Serializable;

public class SystemLicenseStateResponse implements Serializable {

    private static final long serialVersionUID = -7890832827488689412L;

    private EntitlementType entitlementType;

    private SystemLicenseState systemLicenseState;

    private VCEntitlement entitlement;

    public SystemLicenseState getSystemLicenseState() {
        return systemLicenseState;
    }

    public void setSystemLicenseState(SystemLicenseState systemLicenseState) {
        this.systemLicenseState = systemLicenseState;
    }

    public VCEntitlement getEntitlement() {
        return this.entitlement;
    }

    /**
     * Precedence is a VC entitlement first, then any license in the state's map, then an active
     * evaluation period, else NO_LICENSE. Both the entitlement and systemLicenseState must be
     * non-null at this point.
     */
    public void setEntitlement(VCEntitlement entitlement) {
        this.entitlement = entitlement;
        if (entitlement.isVCEntitled()) {
            this.entitlementType = LicenseStateResponse.parseVCEntitlementType(entitlement.getVcEntitlementType());
        } else if (this.systemLicenseState.getLicenses() != null && !this.systemLicenseState.getLicenses().isEmpty()) {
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
     * Overrides the derived value directly; a later setEntitlement call recomputes and replaces
     * it.
     */
    public void setEntitlementType(EntitlementType entitlementType) {
        this.entitlementType = entitlementType;
    }
}
