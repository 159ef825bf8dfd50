/*
 * Carries the timing and bandwidth figures parsed for one migration, plus its opid and migration
 * id. The constructor sets every numeric field to 0, so a parse that finds nothing, or a
 * destination result that never sets the pre-copy and bandwidth fields, still gives values that
 * can be summed. The two ids stay null until set.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import java.io.Serializable;

public class LIVMotionStats implements Serializable {
   private static final long serialVersionUID = -9012073329680095101L;
   /**
    * The boxed Long setters accept null, and a null here would make the unboxing additions in
    * VMotionDetailQueryResultsProcessor.mergeResults throw NullPointerException.
    */
   private Long stuntime;
   private Long bandwidth;
   private Long memoryPreCopyTime;
   private Long diskPreCopyTime;
   private Long downtime;
   private Long totalMigrationTime;
   private String opId;
   private String migrationId;

   public LIVMotionStats() {
      this.stuntime = 0L;
      this.bandwidth = 0L;
      this.memoryPreCopyTime = 0L;
      this.diskPreCopyTime = 0L;
      this.downtime = 0L;
      this.totalMigrationTime = 0L;
   }

   public Long getDowntime() {
      return this.downtime;
   }

   public void setDowntime(Long downtime) {
      this.downtime = downtime;
   }

   public Long getStuntime() {
      return this.stuntime;
   }

   public void setStuntime(Long stuntime) {
      this.stuntime = stuntime;
   }

   public Long getBandwidth() {
      return this.bandwidth;
   }

   public void setBandwidth(Long bandwidth) {
      this.bandwidth = bandwidth;
   }

   public Long getMemoryPreCopyTime() {
      return this.memoryPreCopyTime;
   }

   public void setMemoryPreCopyTime(Long memoryPreCopyTime) {
      this.memoryPreCopyTime = memoryPreCopyTime;
   }

   public Long getDiskPreCopyTime() {
      return this.diskPreCopyTime;
   }

   public void setDiskPreCopyTime(Long diskPreCopyTime) {
      this.diskPreCopyTime = diskPreCopyTime;
   }

   public String getOpId() {
      return this.opId;
   }

   public void setOpId(String opId) {
      this.opId = opId;
   }

   public Long getTotalMigrationTime() {
      return this.totalMigrationTime;
   }

   public void setTotalMigrationTime(Long totalMigrationTime) {
      this.totalMigrationTime = totalMigrationTime;
   }

   public String getMigrationId() {
      return this.migrationId;
   }

   public void setMigrationId(String migrationId) {
      this.migrationId = migrationId;
   }

   public String toString() {
      return "LIVMotionStats{stuntime=" + this.stuntime + ", bandwidth=" + this.bandwidth + ", memoryPreCopyTime=" + this.memoryPreCopyTime + ", diskPreCopyTime=" + this.diskPreCopyTime + ", downtime=" + this.downtime + ", opId='" + this.opId + '\'' + '}';
   }
}
