/*
 * Builds the list of dormant licenses from a plain filesystem path with no prefix. It reads either
 * every license file in a directory or one single file through a DLFReader, then hands the parsed
 * properties to the inherited addLicense. The path is fixed at construction, but whether it exists
 * is tested on each getDLFList call, so the same factory reflects later changes on disk.
 */
package com.vmware.licensecheck;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Returns a list of Dormant Licenses read from a file or directory.
 */
public class DLFFileFactory extends DLFAbstractFactory implements IDLFFactory {

   private final Logger log = Logger.getLogger(getClass());

   private final DLFReader dlfReader;
   private final String dlfPath;

   /**
    * Constructs a DLFF for the specified DLF source.
    * @param dlfPath the path of the DLF file or the directory containing the DLF files
    */
   public DLFFileFactory(String dlfPath) {
      // A null or empty path is rejected here with an unchecked exception, while a path that does
      // not exist is only reported later, as a DLFException with code 1.
      if (dlfPath == null || dlfPath.length() == 0) {
          throw new IllegalArgumentException("DLF path should be non empty: " + dlfPath);
      }

      this.dlfPath = dlfPath;
      this.dlfReader = new DLFReader();

      setEncoding("UTF-8");
   }

   @Override
   public Vector<DormantLicense> getDLFList() throws DLFException {
      File f = new File(dlfPath);

      if (!f.exists()) {
         log.warn("Cannot find " + dlfPath);
         log.debug("Cannot find " + dlfPath);
         throw new DLFException(1L, "Cannot find " + dlfPath);
      }
      /*
       * Read all DLF files in the path (which should be a directory)
       */
      Vector<DormantLicense> dlfs = new Vector<DormantLicense>();
      // A directory that yields no properties is an error with code 3, while for a single file the
      // parsed properties go to addLicense without that check.
      if (f.isDirectory()) {
         Vector<Properties> vDLF = dlfReader.loadDormantLicenseFiles(dlfPath);
         if ( vDLF == null || (vDLF.size() == 0) ) {
            log.warn("No Valid License available in dir " + dlfPath);
            log.debug("No Valid License available in dir " + dlfPath);
            throw new DLFException(3L, "No Valid License available in dir " + dlfPath);
         }
         addLicense(dlfs, vDLF);
      }
      /*
       * Read one DLF from the path (which should be a file)
       */
      else if (f.isFile()) { 
         Properties prop = null;
         try { 
            prop = dlfReader.loadDormantLicenseFile(dlfPath);
         } catch (IOException e) {
            log.warn(e.getMessage());
            log.debug(e.getMessage(), e);
            throw new DLFException(e);
         }
         addLicense(dlfs, prop);
      }

      return dlfs;
   }
}
