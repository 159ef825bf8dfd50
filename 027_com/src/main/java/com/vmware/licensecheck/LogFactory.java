/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 */
package com.vmware.licensecheck;

public interface LogFactory {
   Logger getLogger(Class<?> clazz);
}
