/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 */
package com.vmware.licensecheck;

public interface ILicenseChecker {
   LicenseAttributes checkSerial(String serial, IDLFFactory dlffactory) throws DLFException, SerialNumException;

   LicenseAttributes checkSerial(String serialnumber, String prodversion, String prodname, String pathDLFs)
         throws DLFException, SerialNumException;
}
