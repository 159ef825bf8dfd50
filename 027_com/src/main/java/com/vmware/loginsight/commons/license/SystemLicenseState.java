/*
 * Describes the licensing of the whole system: the overall state, capacity limits, which license
 * kinds are present, average OSI usage and the individual licenses keyed by UUID. Besides plain
 * getters and setters, isLicensedFor answers whether a capability is allowed, choosing one of
 * three fixed capability sets by the overall state. The licenseState value must be set before
 * isLicensedFor is called.
 */
package com.vmware.loginsight.commons.license;

import com.vmware.loginsight.commons.enums.LicenseStateEnum;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SystemLicenseState
{

    /**
     * Features that a license may enable; the sets below decide which are allowed in each state.
     */
    public static enum LicenseCapability
    {
        CLUSTER,
        FORWARDING,
        CUSTOM_SSL,
        ARCHIVE,
        CONTENT_PACK,
        ACTIVE_DIRECTORY,
        RBAC,
        THIRD_PARTY_CONTENT_PACKS,
        IMPORT_CONTENT_PACKS,
        VSPHERE_FULL_SUPPORT,
        UPGRADE,
        QUERY
    }

    /**
     * Public as well as exposed through accessors, so it can be changed directly without the
     * setter.
     */
    public LicenseStateEnum  licenseState;

    private long maxOsis;

    private long maxCpus;

    private long maxCores;

    private boolean hasCpu;

    private boolean hasOsi;

    private boolean hasCore;

    private boolean hasTap;

    private long averageOsiUsage;

    private Map<UUID, LicenseState> licenses;

    public LicenseStateEnum getLicenseState()
    {
        return licenseState;
    }

    public void setLicenseState(LicenseStateEnum licenseState)
    {
        this.licenseState = licenseState;
    }

    public long getMaxOsis()
    {
        return maxOsis;
    }

    public void setMaxOsis(long maxOsis)
    {
        this.maxOsis = maxOsis;
    }

    public long getMaxCpus()
    {
        return maxCpus;
    }

    public void setMaxCpus(long maxCpus)
    {
        this.maxCpus = maxCpus;
    }

    public long getMaxCores()
    {
        return maxCores;
    }

    public void setMaxCores(long maxCores)
    {
        this.maxCores = maxCores;
    }

    public boolean hasCpu()
    {
        return hasCpu;
    }

    public void setHasCpu(boolean hasCpu)
    {
        this.hasCpu = hasCpu;
    }

    public boolean hasOsi()
    {
        return hasOsi;
    }

    public void setHasOsi(boolean hasOsi)
    {
        this.hasOsi = hasOsi;
    }

    public boolean hasCore()
    {
        return hasCore;
    }

    public void setHasCore(boolean hasCore)
    {
        this.hasCore = hasCore;
    }

    public boolean hasTap()
    {
        return hasTap;
    }

    public void setHasTap(boolean hasTap)
    {
        this.hasTap = hasTap;
    }

    public long getAverageOsiUsage()
    {
        return averageOsiUsage;
    }

    public void setAverageOsiUsage(long averageOsiUsage)
    {
        this.averageOsiUsage = averageOsiUsage;
    }

    public Map<UUID, LicenseState> getLicenses()
    {
        return licenses;
    }

    public void setLicenses(Map<UUID, LicenseState> licenses)
    {
        this.licenses = licenses;
    }

    private Set<LicenseCapability> standardLicenseCapabilities = new HashSet<>(Arrays.asList(
            LicenseCapability.CLUSTER,
            LicenseCapability.FORWARDING,
            LicenseCapability.CUSTOM_SSL,
            LicenseCapability.ARCHIVE,
            LicenseCapability.CONTENT_PACK,
            LicenseCapability.ACTIVE_DIRECTORY,
            LicenseCapability.RBAC,
            LicenseCapability.THIRD_PARTY_CONTENT_PACKS,
            LicenseCapability.IMPORT_CONTENT_PACKS,
            LicenseCapability.VSPHERE_FULL_SUPPORT,
            LicenseCapability.UPGRADE,
            LicenseCapability.QUERY));

    /**
     * Six capabilities allowed while the state is LIMITED; forwarding, clustering and archiving
     * are among those left out.
     */
    private Set<LicenseCapability> limitedLicenseCapabilities = new HashSet<>(Arrays.asList(
            LicenseCapability.CUSTOM_SSL,
            LicenseCapability.CONTENT_PACK,
            LicenseCapability.ACTIVE_DIRECTORY,
            LicenseCapability.RBAC,
            LicenseCapability.UPGRADE,
            LicenseCapability.QUERY));

    /**
     * Three capabilities allowed in any state other than LIMITED or ACTIVE, including
     * UNINITIALIZED.
     */
    private Set<LicenseCapability> uninitializedLicenseCapabilities = new HashSet<>(Arrays.asList(
            LicenseCapability.CONTENT_PACK,
            LicenseCapability.ACTIVE_DIRECTORY,
            LicenseCapability.RBAC));

    public boolean isLicensedFor(LicenseCapability licenseCapability)
    {
        // Switching on a null state throws NullPointerException, so licenseState must be set
        // first.
        switch (licenseState)
        {
        case LIMITED:
            return limitedLicenseCapabilities.contains(licenseCapability);
        case ACTIVE:
            return standardLicenseCapabilities.contains(licenseCapability);
        // Covers every state not named above, so any newly added state falls back to the smallest
        // set; for example FORWARDING is allowed only when ACTIVE.
        default:
            return uninitializedLicenseCapabilities.contains(licenseCapability);
        }
    }

}
