/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Parses one dormant licence file: "name = value" lines in UTF-8, as java.util.Properties reads
 * them. A file without a Hash entry is not a dormant licence.
 */
package com.vmware.licensecheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class DLFAbstractReader {

   public Properties loadDormantLicenseFile(InputStream input) throws IOException, DLFException {
      Properties prop = new Properties();
      prop.load(new InputStreamReader(input, StandardCharsets.UTF_8));
      if (prop.getProperty(DLFConstants.HASH) == null) {
         throw new DLFException(2L, "Not a dormant license file: no " + DLFConstants.HASH + " entry");
      }
      return prop;
   }
}
