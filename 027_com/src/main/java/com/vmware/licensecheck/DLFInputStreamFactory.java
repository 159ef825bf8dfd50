/*
 * Collects dormant licenses from a fixed array of InputStreamProvider objects. It asks each
 * provider for a fresh stream, parses it with one shared DLFReader and passes the properties to
 * the inherited addLicense. Providers are read in array order, and the first failure stops the
 * whole call. Product name and version are stored through the inherited setters at construction.
 */
package com.vmware.licensecheck;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Returns a list of Dormant Licenses read from an InputStream object.
 */
public class DLFInputStreamFactory extends DLFAbstractFactory implements IDLFFactory {

   private final Logger log = Logger.getLogger(getClass());

   private final DLFReader dlfReader;
   private final InputStreamProvider[] dlfIsProviders;

   public DLFInputStreamFactory(InputStreamProvider[] dlfIsProviders, String productVersion, String productName) {
      if (dlfIsProviders == null) {
         throw new IllegalArgumentException("Null DLF InputStreamProvider array");
      }
      this.dlfIsProviders = dlfIsProviders;
      this.dlfReader = new DLFReader();

      setProductName(productName);
      setProductVersion(productVersion);

      setEncoding("UTF-8");
   }

   @Override
   public Vector<DormantLicense> getDLFList() throws DLFException {
      Vector<DormantLicense> dlfs = new Vector<DormantLicense>();

      // Each stream is closed in the finally block even when parsing throws, so a failure on the
      // second provider still releases that provider's stream. An empty array skips the loop and
      // fails at the emptiness check below with code 3.
      for (InputStreamProvider dlfIsProvider : dlfIsProviders) {
         InputStream is = null;
         try {

            is = dlfIsProvider.getInputStream();
            // A provider that returns null aborts the whole call with code 1 rather than being
            // skipped.
            if (is == null) {
               log.debug("DLF InputStreamProvider returns null, dlfIsProvider: " + dlfIsProvider);
               throw new DLFException(1L, "DLF InputStreamProvider returns null");
            }

            Properties prop = dlfReader.loadDormantLicenseFile(is);
            addLicense(dlfs, prop);
         } catch (IOException e) {
            log.warn(e.getMessage());
            log.debug(e.getMessage(), e);
            throw new DLFException(e);
         } finally {
            FileUtil.safeClose(is);
         }
      }

      /*
       * Fail if no DLFs found (avoid silent and unintuitive behavior)
       */
      if (dlfs.isEmpty()) {
         log.warn("No valid DLFs found in InputStream providers." );
         log.debug("No valid DLFs found in InputStream providers");
         throw new DLFException(3L, "No valid DLFs found in InputStream providers" );    
      }

      return dlfs;
   }
}
