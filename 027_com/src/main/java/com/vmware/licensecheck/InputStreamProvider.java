/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Opens a fresh stream on one dormant licence file each time it is asked.
 */
package com.vmware.licensecheck;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {
   InputStream getInputStream() throws IOException;
}
