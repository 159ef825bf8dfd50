/*
 * Keeps, for each garbage collector name, a bounded history of collection counts and mean
 * collection times derived from cumulative meter readings. update turns each meter into a usage
 * entry against the same-named meter from the previous call and creates a name's history the first
 * time that name appears. It then replaces previousGcMap with only the meters just passed in.
 * getGcInfos returns each name's full history, while getLast and getGcUsageHistoryMap return each
 * name's newest entry.
 */
package com.vmware.loginsight.health.util;

import com.vmware.loginsight.commons.collections.CircularBoundedList;
import com.vmware.loginsight.health.protocol.GcInfo;
import com.vmware.loginsight.health.protocol.GcMeter;
import com.vmware.loginsight.health.protocol.GcUsage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GcRecords {

   public final int					defaultWindowWidth;
   private final Map<String, CircularBoundedList<GcUsage>> gcUsageHistoryMap;
   private Map<String, GcMeter> previousGcMap;

   public GcRecords(int windowWidth) {
      this.defaultWindowWidth = windowWidth;
      this.gcUsageHistoryMap = new HashMap<String, CircularBoundedList<GcUsage>>();
      this.previousGcMap = new HashMap<String, GcMeter>();
   }

   public void update(List<GcMeter> gcMeters) {
      for (GcMeter gc : gcMeters) {
         GcUsage gcUsage = computeRecentGcUsage(gc, this.previousGcMap.get(gc.gcName));
         if (this.gcUsageHistoryMap.containsKey(gc.gcName)) {
            this.gcUsageHistoryMap.get(gc.gcName).add(gcUsage);
         } else {
            // A history is created together with its first entry, so every list stored in the map
            // holds at least one entry.
            CircularBoundedList<GcUsage> gcUsageList = new CircularBoundedList<GcUsage>(this.defaultWindowWidth);
            gcUsageList.add(gcUsage);
            this.gcUsageHistoryMap.put(gc.gcName, gcUsageList);
         }
      }
      // The map is rebuilt rather than merged, so a collector missing from this call has no
      // baseline next time and its next reading is treated as cumulative from zero.
      this.previousGcMap = new HashMap<String, GcMeter>();
      for (GcMeter gc : gcMeters) {
         this.previousGcMap.put(gc.gcName, gc);
      }
   }

   /**
    * Unlike getLast this does not skip empty histories, which update never stores.
    */
   protected Map<String, GcUsage> getGcUsageHistoryMap() {
      Map<String, GcUsage> gcUsageMap = new HashMap<String, GcUsage>();
      for (Map.Entry<String, CircularBoundedList<GcUsage>> gc : this.gcUsageHistoryMap.entrySet()) {
         gcUsageMap.put(gc.getKey(), gc.getValue().getLast());
      }
      return gcUsageMap;
   }

   protected GcUsage computeRecentGcUsage(GcMeter currentUsage, GcMeter previousUsage) {
      GcUsage gcUsage = new GcUsage();
      long frequency;
      long totalTime;
      // Without a previous reading, the cumulative count and total time stand in for the deltas.
      if (previousUsage == null){
         frequency = currentUsage.count;
         totalTime = currentUsage.totalTime;
      } else {
         if (currentUsage.gcName.equals(previousUsage.gcName)){
            frequency = (currentUsage.count - previousUsage.count);
            totalTime = (currentUsage.totalTime - previousUsage.totalTime);
         } else {//if two gc meters have different gc names, return empty gc usage
            // update looks up the previous meter under the current meter's name, so when called
            // from update the names match and this branch is not taken.
            return gcUsage;
         }
      }
	  // Zero collections in the interval store 0 for both values, which avoids dividing by zero.
	  if (frequency == 0){
	     gcUsage.setFrequency(0);
	     gcUsage.setAverageTime(0);
	  } else if (frequency < 0) {
		  //current gc frequency/total time is less than previous gc frequency/total time, we just reset it instead of calculate the gc usage
		 gcUsage.setFrequency(currentUsage.count);
		 // E.g. a count that drops from 50 to 10 with total time 400 records frequency 10 and
		 // average 40.0.
		 gcUsage.setAverageTime((double)currentUsage.totalTime/(double)currentUsage.count);
	  } else {
		 gcUsage.setFrequency(frequency);
		 // E.g. count 40->45 and total time 300->360 give frequency 5 and an average of 12.0 per
		 // collection.
		 gcUsage.setAverageTime((double)totalTime/(double)frequency);
	  }
      gcUsage.setTimestamp(currentUsage.timestamp);
      return gcUsage;
   }

   public List<GcInfo> getGcInfos() {
      List<GcInfo> gcInfoList = new ArrayList<GcInfo>();
      for (Map.Entry<String, CircularBoundedList<GcUsage>> gc : this.gcUsageHistoryMap.entrySet()) {
         GcInfo gcInfo = new GcInfo(gc.getKey(), gc.getValue().toArrayList());
         gcInfoList.add(gcInfo);
      }
      return gcInfoList;
   }

   public Map<String, GcUsage> getLast() {
      Map<String, GcUsage> gcUsageMap = new HashMap<String, GcUsage>();
      for (Map.Entry<String, CircularBoundedList<GcUsage>> entry : this.gcUsageHistoryMap.entrySet()) {
         if (!entry.getValue().isEmpty()) {
            gcUsageMap.put(entry.getKey(), entry.getValue().getLast());
         }
      }
      return gcUsageMap;
   }
}
