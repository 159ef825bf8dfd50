/*
 * Reads dormant licenses from a ZipInputStream supplied by the caller, parsing its entries with a
 * DLFZipInputStreamReader and handing the results to the inherited addLicense. A zip stream can be
 * read only once, so the factory gives up its reference on the first getDLFList call, and each
 * instance yields at most one list.
 */
package com.vmware.licensecheck;

import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/**
 * Returns a list of Dormant Licenses read from a zip file stream.
 */
public class DLFZipInputStreamFactory extends DLFAbstractFactory implements IDLFFactory {

   private final Logger log = Logger.getLogger(getClass());

   private final DLFZipInputStreamReader dlfReader;
   /**
    * Not final because getDLFList clears it; null means the stream has already been taken.
    */
   private ZipInputStream dlfZipStream;

   /**
    * Constructs a DLFF for the specified ZipInputStream.
    * If the ZipInputStream cannot be used more than once or it is closed 
    * then it must be instantiated by input stream provider, each time creating a new instance of this factory.
    * @param dlfStream the ZipInputStream
    */
   public DLFZipInputStreamFactory(ZipInputStream dlfStream) {
      this(dlfStream, null, null);
   }

   /**
    * Constructs a DLFF for the specified ZipInputStream.
    * If the ZipInputStream cannot be used more than once or it is closed 
    * then it must be instantiated by input stream provider, each time creating a new instance of this factory.
    * @param dlfStream the ZipInputStream
    * @param productVersion version of the product, will match the 
    * same attribute as found in DLF
    * @param productName product name, will match 
    * the same attribute as found in DLF
    */
   public DLFZipInputStreamFactory(ZipInputStream dlfStream, String productVersion, String productName) {
      if (dlfStream == null) {
         throw new IllegalArgumentException("Null ZipInputStream");
      }

      this.dlfZipStream = dlfStream;
      this.dlfReader = new DLFZipInputStreamReader();

      setProductName(productName);
      setProductVersion(productVersion);

      setEncoding("UTF-8");
   }

   @Override
   public Vector<DormantLicense> getDLFList() throws DLFException {

      Vector<DormantLicense> dlfs = new Vector<DormantLicense>();
      ZipInputStream zipStream = dlfZipStream;
      // Cleared before reading, so even a first call that throws leaves the factory spent. A
      // second call then fails with code 3 and "already read" instead of reading a half-consumed
      // stream.
      dlfZipStream = null; // The ZipInputStream must not be used more than once

      if (zipStream != null) {
         Vector<Properties> vdlfs = dlfReader.loadDormantLicenseFiles(zipStream);

         // An archive with no usable license entries fails here with code 3, before addLicense
         // runs.
         if ( vdlfs == null || (vdlfs.size() == 0) ) {
            log.warn("No Valid License available in ZIP");
            log.debug( "No Valid License available in ZIP");
            throw new DLFException(3L, "No Valid License available in ZIP" );
         }
         addLicense(dlfs,vdlfs);
      } else {
         throw new DLFException(3L, "The ZipInputStream was already read" );    
      }

      return dlfs;
   }
}
