/*
 * Reads dormant license files from disk into Properties objects, leaving the parsing of each
 * stream to the inherited loadDormantLicenseFile(InputStream). The directory loader filters by
 * file name and calls the single-file loader for each match. The single-file loader opens the
 * file, parses it, closes it and tags the result with its absolute path.
 */
package com.vmware.licensecheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * This is a class whose purpose is to read Dormant License Files containing
 * licensing information for a given product.
 */
public class DLFReader extends DLFAbstractReader {

   private Logger log = Logger.getLogger(getClass());

   /** Load all the DLFs from <b>absolute</b> path directory pathDLFs.*/
   public Vector<Properties> loadDormantLicenseFiles(String pathDLFs) throws DLFException {
      /*
       * Filter all files starting with 'license' in the given directory.
       */
      class DormantLicenseFilter implements FilenameFilter {
         /**
          * Matches on the name alone and is case-sensitive: "license.txt" and "licenseA" pass,
          * while "License.txt" and "my-license" do not.
          */
         public boolean accept(File file, String s) {
            return s.startsWith("license");
         }
      }

      File directory = new File(pathDLFs);
      if (!directory.isDirectory() || !directory.exists()) {
         log.warn("Path must be a valid directory" + pathDLFs);
         log.debug("Path must be a valid directory" + pathDLFs);
         throw new DLFException(1L, "Path must be a valid directory" + pathDLFs);
      }

      Vector<Properties> licences = new Vector<Properties>();
      FilenameFilter filter = new DormantLicenseFilter();
      File[] dlflicenses = directory.listFiles(filter);

      /*
       * Iterate on the filtered files.
       */
      for (int i = 0; i < dlflicenses.length; i++) {
         // Failures of individual files are logged and skipped, so one unreadable file never stops
         // the others from loading. The returned vector may therefore be empty, and the callers
         // decide whether that is an error.
         if (dlflicenses[i].isFile()) {
            log.debug("loading file: " + dlflicenses[i]);
            try {
               licences.add(loadDormantLicenseFile(dlflicenses[i].getAbsolutePath()));
            } catch (IOException e) {
               log.warn(e.getMessage());
               log.debug(e.getMessage(), e);
            } catch (DLFException e) {
               log.warn(e.getMessage());
               log.debug(e.getMessage(), e);
            }
         }
      }

      return licences;
   }

   /** Load the DLF identified by <b>absolute</b> path pathF.*/
   public Properties loadDormantLicenseFile(String pathF) throws IOException, DLFException {
      FileInputStream input = null;
      Properties prop = null;
      try {
         input = new FileInputStream(pathF);
         prop = loadDormantLicenseFile(input);
      } finally {
         FileUtil.safeClose(input);
      }

      // The "_path" entry is added after the stream is closed and records where the license was
      // read from.
      prop.put("_path", new java.io.File(pathF).getAbsolutePath());
      return prop;
   }
}
