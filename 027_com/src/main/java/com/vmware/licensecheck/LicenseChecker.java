/*
 * Checks a serial number against a set of dormant licenses and returns the attributes of the first
 * license whose hash matches it. The serial is normalized, syntax-checked and decoded first; then
 * the licenses are fetched from an IDLFFactory and tried in order. A match records the serial's
 * attributes in the shared LicenseHandle and, when enabled, rejects an expired license. The
 * handle's state can be seeded through the constructor and read back through getState and isDirty.
 */
package com.vmware.licensecheck;

import java.util.Vector;

/**
* Simple license checker takes a serial number and a path to dormant license file(s)and returns the license attributes
*/

public class LicenseChecker implements ILicenseChecker {

   
   private LicenseHandle _handle = new LicenseHandle();
   /**
    * Set only in the constructor; the no-argument and state-only constructors turn expiration
    * checking on.
    */
   private boolean _validateExpiration ;

   public LicenseChecker() {
      this(true);
   }

   public LicenseChecker(boolean validateExpiration) {
      this(null, validateExpiration);
   }

   public LicenseChecker(String state) {
      this(state, true);
   }

   public LicenseChecker(String state, boolean validateExpiration) {
      // A null state leaves the newly created handle untouched rather than passing null to
      // setState.
      if (state != null) {
         _handle.setState(state);
      }
      _validateExpiration = validateExpiration;
   }

   public boolean isDirty() {
      return _handle.isDirty();
   }

   public String getState() {
      return _handle.getState();
   }

   public LicenseHandle getHandle() {
      return _handle;
   }

   /* (non-Javadoc)
    * @see com.vmware.licensecheck.ILicenseChecker#checkSerial(java.lang.String, com.vmware.licensecheck.IDLFFactory)
    */
   public LicenseAttributes checkSerial(String serial, IDLFFactory dlffactory) throws DLFException, SerialNumException {

      String serialSize = SerialNumChecker.formatSerial(serial); 

      /*
       * Check syntactically the serial number. 
       */
      if (!SerialNumChecker.checkSerialNumberSyntax(serialSize)) {
         throw new SerialNumException("Invalid Serial Number Format");
      }

      /*
       * Decode the serial number.
       */
      SerialNumber sn = SerialNumChecker.serialDecode(serialSize);
      /*
       * Get the DLFS.
       */
      Vector<DormantLicense> vdlfs = dlffactory.getDLFList();
      LicenseAttributes att = null;
      boolean found = false;
      for (DormantLicense dlf : vdlfs) {
         att = LicenseAttributesFactory.createLicenseAttributes(dlf);
         /*
          * Check that the serial number corresponds to the DLF.
          */
         boolean validSN = SerialNumChecker.checkValidDlfWithSN(sn, dlf.getHash());
         // The second hash is tried only when the primary one fails and the license's option flags
         // have the LICENSECHECK_OPTION_HASH2 bit set; for example, an option value of 0 never
         // looks at hash2, whatever the license holds.
         if (!validSN && ((att.getOption() & DLFConstants.LICENSECHECK_OPTION_HASH2) != 0)) {                
            String hash2 = dlf.getHash2();
            if (hash2 != null) {
               validSN = SerialNumChecker.checkValidDlfWithSN(sn, hash2);
            }
         }
         if (validSN) {
            // Add all serial number attributes to the audit data
            att.addSerialAttributes(sn.getAtts(), _handle);

            // ------------------------- Check expiration from DLF -------------------------
            if (_validateExpiration) {
               if (ExpirationDateHelper.hasExpired(att.getExpirationDate())) {
                  /*
                   * The expiration date is passed
                   */
                  throw new DLFException(4L, att);
               }
            }
            found = true;  // Matched the serial number
            break;
         }
      } // end of for loop for doing license check with every dlf
      // ------------------------- Return the result -------------------------
      if (found)
         return att;
      throw new SerialNumException("Invalid serial number: no dormant license file corresponding to the serial number");
   }

   /* (non-Javadoc)
    * @see com.vmware.licensecheck.ILicenseChecker#checkSerial(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
    */
   public synchronized LicenseAttributes checkSerial(String serialnumber, String prodversion, String prodname, String pathDLFs) throws DLFException, SerialNumException {
      IDLFFactory dlff = new DLFPathFactory(pathDLFs, prodversion, prodname); 
      return checkSerial(serialnumber, dlff);
   }

}
