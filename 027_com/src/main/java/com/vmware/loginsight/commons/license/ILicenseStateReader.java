/*
 * Declares one accessor that reports the current license state value.
 */
package com.vmware.loginsight.commons.license;

import com.vmware.loginsight.commons.enums.LicenseStateEnum;

public interface ILicenseStateReader
{
    LicenseStateEnum getLicenseState();
}
