package com.vmware.loginsight.commons.thrift;

import java.util.concurrent.TimeUnit;

public class ThriftUtils {
   // Default maximum length (64MB) for a single thrift message being processed.
   public static final int DEFAULT_MAX_READ_LENGTH = 64 * 1024 * 1024;

   // How much more time to wait on the client side (in addition to server timeout) before detecting a timeout.
   private static final int CLIENT_TIMEOUT_HEADROOM = (int) TimeUnit.MINUTES.toMillis(1);

   /**
    * Adds one minute to the server timeout, e.g. 30000 ms gives 90000 ms.
    */
   public static int deriveClientTimeoutMillis(long serverTimeoutMillis, int fallbackClientTimeoutMillis) {
      // Above Integer.MAX_VALUE - 60000 the sum would overflow int, so the fallback is used.
      if (serverTimeoutMillis > Integer.MAX_VALUE - CLIENT_TIMEOUT_HEADROOM) {
         return fallbackClientTimeoutMillis;
      }
      return (int) (CLIENT_TIMEOUT_HEADROOM + serverTimeoutMillis);
   }
}
