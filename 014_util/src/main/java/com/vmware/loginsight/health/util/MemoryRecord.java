/*
 * Keeps a bounded history of memory readings. Each meter's used memory, used swap and timestamp
 * are stored as one usage entry, with no comparison to earlier readings. Callers read the history
 * as a list or take its newest entry.
 */
package com.vmware.loginsight.health.util;

import com.vmware.loginsight.commons.collections.CircularBoundedList;
import com.vmware.loginsight.health.protocol.MemoryMeter;
import com.vmware.loginsight.health.protocol.MemoryUsage;

import java.util.List;

public class MemoryRecord {

   public final int						defaultWindowWidth;
   protected final CircularBoundedList<MemoryUsage> memoryUsageHistory;

   public MemoryRecord(int windowWidth) {
      this.defaultWindowWidth = windowWidth;
      this.memoryUsageHistory = new CircularBoundedList<MemoryUsage>(this.defaultWindowWidth);
   }

   public void update(MemoryMeter memoryMeter) {
      // Values are copied as reported, so this history holds absolute amounts rather than the
      // deltas that the CPU and I/O records compute.
      MemoryUsage memoryUsage = new MemoryUsage(memoryMeter.usedMem, memoryMeter.usedSwap, memoryMeter.timestamp);
      this.memoryUsageHistory.add(memoryUsage);
   }

   public List<MemoryUsage> getMemoryUsageInfo() {
      return this.memoryUsageHistory.toArrayList();
   }

   /**
    * Returns null rather than failing when no update has happened yet.
    */
   public MemoryUsage getLast() {
      if (this.memoryUsageHistory.isEmpty()) {
         return null;
      } else {
         return this.memoryUsageHistory.getLast();
      }
   }
}
