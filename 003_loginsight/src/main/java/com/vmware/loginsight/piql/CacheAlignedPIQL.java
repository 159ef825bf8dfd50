/*
 * Pairs a query with a transformed form aligned to a landmark time window for caching, with the
 * order-by direction normalized and the limit clause removed. It also records the group-by time
 * field index and the time window before and after alignment.
 */
package com.vmware.loginsight.piql;

public class CacheAlignedPIQL {

   public static class Properties {

      public final int      timeFieldIndex;
      public final long     originalWindow;
      public final long     transformedWindow;

      public Properties(int timeFieldIndex, long originalWindow, long transformedWindow) {
         this.timeFieldIndex = timeFieldIndex;
         this.originalWindow = originalWindow;
         this.transformedWindow = transformedWindow;
      }

      public boolean realignableTimeWindows() {
         // A window of zero or less means there is no time window to realign, while any positive
         // original window returns true.
         return originalWindow > 0;
      }
   }

   public final PIQLQuery   original;
   public final PIQLQuery   transformed;
   public final Properties  properties;

   public CacheAlignedPIQL(PIQLQuery original) {
      this.original = original;
      this.transformed = PIQLQueryHelper.alignToLandmarkTimeWindow(original);
      PIQLQueryHelper.normalizeOrderByDirection(this.transformed);
      PIQLQueryHelper.removeLimitClause(this.transformed);

      properties = new Properties(PIQLQueryHelper.extractGroupByTimeIndex(this.original),
                                  PIQLQueryHelper.extractGroupByTimeValue(this.original),
                                  PIQLQueryHelper.extractGroupByTimeValue(this.transformed));
   }
}
