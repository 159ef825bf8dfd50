/*
 * Keeps a bounded history of CPU usage percentages derived from cumulative CPU meter readings.
 * Each update turns the new reading into a percentage against the reading held in previousCpu,
 * records it with the reading's timestamp, and then keeps the reading for the next call. Readers
 * get the history as a list through getCpuUsageInfo, or the newest entry through getLast.
 */
package com.vmware.loginsight.health.util;

import com.vmware.loginsight.commons.collections.CircularBoundedList;
import com.vmware.loginsight.health.protocol.CpuMeter;
import com.vmware.loginsight.health.protocol.CpuUsage;

import java.util.List;

public class CpuRecord {

   public final int                          defaultWindowWidth;
   protected final CircularBoundedList<CpuUsage> cpuUsageHistory;
   private CpuMeter                          previousCpu;

   public CpuRecord(int windowWidth) {
      this.defaultWindowWidth = windowWidth;
      this.cpuUsageHistory = new CircularBoundedList<CpuUsage>(this.defaultWindowWidth);
   }

   public void update(CpuMeter currentCpu) {
      // The percentage must be computed before previousCpu is overwritten on the next line, or the
      // reading would be compared with itself.
      double currentCpuUsage = computeRecentCpuUsage(currentCpu, this.previousCpu);
      this.previousCpu = currentCpu;
      CpuUsage cpuUsage = new CpuUsage(currentCpuUsage, currentCpu.timestamp);
      this.cpuUsageHistory.add(cpuUsage);
   }

   public List<CpuUsage> getCpuUsageInfo() {
      return this.cpuUsageHistory.toArrayList();
   }

   public CpuUsage getLast() {
      if (this.cpuUsageHistory.isEmpty()) {
         return null;
      } else {
         return this.cpuUsageHistory.getLast();
      }
   }

   private double computeRecentCpuUsage(CpuMeter currentCpu, CpuMeter previousCpu) {
      // 100.0 is the fallback when there is no usable interval: a first reading whose total is
      // zero, or a total that did not grow since the previous reading.
      double totalCpuUsage = 100.0;
      if (previousCpu == null) {
         if (currentCpu.getTotal() > 0L) {
            // With no prior reading the whole counter counts, e.g. idle 300 of total 1000 gives (1
            // - 0.3) * 100 = 70.0.
            totalCpuUsage = (1.0 - (double) currentCpu.getIdle() / (double) currentCpu.getTotal()) * 100.0;
         }
      } else {
         if (currentCpu.getTotal() > previousCpu.getTotal()) {
            // Only the deltas count here, e.g. idle 300->350 and total 1000->1200 give (1 -
            // 50/200) * 100 = 75.0.
            totalCpuUsage = (1.0 - (double) (currentCpu.getIdle() - previousCpu.getIdle()) / (double) (currentCpu
                  .getTotal() - previousCpu.getTotal())) * 100.0;
         }
      }
      return totalCpuUsage;
   }
}
