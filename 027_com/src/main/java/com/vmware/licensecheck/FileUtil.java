/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 */
package com.vmware.licensecheck;

import java.io.Closeable;
import java.io.IOException;

public final class FileUtil {
   private FileUtil() {
   }

   /** Closes the stream if there is one; a failure to close is ignored. */
   public static void safeClose(Closeable closeable) {
      if (closeable == null) {
         return;
      }
      try {
         closeable.close();
      } catch (IOException e) {
         // nothing more can be done with the stream
      }
   }
}
