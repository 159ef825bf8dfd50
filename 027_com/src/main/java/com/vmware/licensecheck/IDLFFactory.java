/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * A source of dormant licences.
 */
package com.vmware.licensecheck;

import java.util.Vector;

public interface IDLFFactory {
   Vector<DormantLicense> getDLFList() throws DLFException;
}
