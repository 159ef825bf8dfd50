/*
 * Tracks per-second I/O rates for one named device in a bounded history. The constructor stores an
 * initial reading as the baseline, so the first update already has a previous reading to subtract
 * from. Each update then records either rates derived from the difference between two readings or
 * an error entry, and makes the new reading the baseline. getIoInfo wraps the history together
 * with the device name.
 */
package com.vmware.loginsight.health.util;

import com.vmware.loginsight.commons.collections.CircularBoundedList;
import com.vmware.loginsight.health.protocol.IoInfo;
import com.vmware.loginsight.health.protocol.IoMeter;
import com.vmware.loginsight.health.protocol.IoUsage;

public class DiskIopsRecord {

   public final int                    defaultWindowWidth;
   public final String deviceName;
   private final CircularBoundedList<IoUsage> ioUsageHistory;
   private IoMeter                     previousIo;

   public DiskIopsRecord(String deviceName, int windowWidth, IoMeter currentIo) {
      this.deviceName = deviceName;
      this.defaultWindowWidth = windowWidth;
      this.ioUsageHistory = new CircularBoundedList<IoUsage>(this.defaultWindowWidth);
      this.previousIo = currentIo;
   }

   public IoInfo getIoInfo() {
      IoInfo ioInfo = new IoInfo();
      ioInfo.setIoUsages(this.ioUsageHistory.toArrayList()).setPhysicalDevice(this.deviceName);
      return ioInfo;
   }

   public void update(IoMeter currentIo) {
      IoUsage averageIoUsage;
      // A zero timestamp marks a reading that could not be taken, so an error entry stamped with
      // the current wall-clock time is stored instead of rates.
      if (currentIo.getTimestamp() == 0L) {
         averageIoUsage = new IoUsage();
         averageIoUsage.setError("Fail to retrieve disk info on device: " + this.deviceName);
         averageIoUsage.setTimestamp(System.currentTimeMillis());
      } else {
         averageIoUsage = computeRecentIoRate(currentIo, this.previousIo);
      }
      this.ioUsageHistory.add(averageIoUsage);
      // The baseline is replaced after both kinds of entry, including a failed reading.
      this.previousIo = currentIo;
   }

   /**
    * Returns null instead of failing when no update has been recorded yet.
    */
   public IoUsage getLast() {
      if (this.ioUsageHistory.isEmpty()) {
         return null;
      } else {
         return this.ioUsageHistory.getLast();
      }
   }

   private IoUsage computeRecentIoRate(IoMeter currentIo, IoMeter previousIo) {
      IoUsage ioUsage = new IoUsage();
      double readInRate = 0, writesOutRate = 0, dataReadRate = 0, dataWriteRate = 0, meanReadSize = 0, meanWriteSize = 0;

      // The difference is divided by 1000 in long arithmetic, which truncates to whole seconds;
      // gaps under one second give 0 and leave every rate at 0.
      long timeInterval = (currentIo.timestamp - previousIo.timestamp) / 1000;

      if (timeInterval > 0) {
         // Each counter delta is divided by the interval, e.g. reads 500->800 over 10 seconds give
         // 30.0 reads per second.
         readInRate = (currentIo.reads - previousIo.reads) / (double) timeInterval;
         writesOutRate = (currentIo.writes - previousIo.writes) / (double) timeInterval;
         dataReadRate = (currentIo.readBytes - previousIo.readBytes) / (double) timeInterval;
         dataWriteRate = (currentIo.writeBytes - previousIo.writeBytes) / (double) timeInterval;
      }

      // Mean size is bytes per second over requests per second, e.g. 61440 / 30 = 2048 bytes; the
      // zero checks keep the size at 0 instead of dividing by zero.
      if (readInRate != 0) {
         meanReadSize = dataReadRate / readInRate;
      }
      if (writesOutRate != 0) {
         meanWriteSize = dataWriteRate / writesOutRate;
      }

      ioUsage.setReadsInRate(readInRate).setWritesOutRate(writesOutRate).setDataReadRate(dataReadRate)
            .setDataWriteRate(dataWriteRate).setMeanReadSize(meanReadSize).setMeanWriteSize(meanWriteSize)
            .setTimestamp(currentIo.timestamp);

      return ioUsage;
   }
}
