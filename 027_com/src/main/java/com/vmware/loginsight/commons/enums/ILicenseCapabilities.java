/*
 * Declares one license-capability check plus numeric constants; interface fields are implicitly
 * public, static and final.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.commons.license.SystemLicenseState;

public interface ILicenseCapabilities {

	final int VCENTER_OSI_VALUE = 25;
	final int HYBRID_OSI_PER_CPU = 15;
	final int NSX_TERM_OSI_PER_UNIT = 25;
	final double NSX_CCU_CPU_PER_UNIT = 0.02D;

	boolean isLicensedFor(SystemLicenseState.LicenseCapability capability);
}
