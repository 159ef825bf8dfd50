/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Reads a licence's attributes from the entries of its dormant licence file.
 */
package com.vmware.licensecheck;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class LicenseAttributesFactory {
   private LicenseAttributesFactory() {
   }

   public static LicenseAttributes createLicenseAttributes(DormantLicense dlf) throws DLFException {
      return new LicenseAttributes(intEntry(dlf, DLFConstants.OPTION), intEntry(dlf, DLFConstants.COUNT),
            dateEntry(dlf, DLFConstants.EXPIRATION_DATE));
   }

   private static int intEntry(DormantLicense dlf, String name) throws DLFException {
      String value = dlf.getProperty(name);
      if (value == null || value.trim().isEmpty()) {
         return 0;
      }
      try {
         return Integer.decode(value.trim());
      } catch (NumberFormatException e) {
         throw new DLFException(2L, "Invalid " + name + " in " + dlf.getPath() + ": " + value);
      }
   }

   private static Calendar dateEntry(DormantLicense dlf, String name) throws DLFException {
      String value = dlf.getProperty(name);
      if (value == null || value.trim().isEmpty()) {
         return null;
      }
      SimpleDateFormat format = new SimpleDateFormat(DLFConstants.DATE_FORMAT);
      format.setLenient(false);
      try {
         Calendar date = Calendar.getInstance();
         date.setTime(format.parse(value.trim()));
         // the licence is valid through its last day
         date.add(Calendar.DAY_OF_MONTH, 1);
         return date;
      } catch (ParseException e) {
         throw new DLFException(2L, "Invalid " + name + " in " + dlf.getPath() + ": " + value);
      }
   }
}
