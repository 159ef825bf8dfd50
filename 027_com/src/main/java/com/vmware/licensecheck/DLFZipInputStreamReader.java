/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Reads the dormant licence files held in a zip stream: every entry whose file name starts with
 * "license". Entries that cannot be parsed are logged and skipped.
 */
package com.vmware.licensecheck;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DLFZipInputStreamReader extends DLFAbstractReader {

   private final Logger log = Logger.getLogger(getClass());

   public Vector<Properties> loadDormantLicenseFiles(ZipInputStream zip) throws DLFException {
      Vector<Properties> licences = new Vector<Properties>();
      try {
         ZipEntry entry;
         while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            String fileName = name.substring(name.lastIndexOf('/') + 1);
            if (entry.isDirectory() || !fileName.startsWith("license")) {
               continue;
            }
            try {
               // the entry stream must stay open for the next entries
               Properties prop = loadDormantLicenseFile(new FilterInputStream(zip) {
                  @Override
                  public void close() {
                  }
               });
               prop.put("_path", name);
               licences.add(prop);
            } catch (DLFException e) {
               log.warn(e.getMessage());
               log.debug(e.getMessage(), e);
            }
         }
      } catch (IOException e) {
         log.debug(e.getMessage(), e);
         throw new DLFException(e);
      }
      return licences;
   }
}
