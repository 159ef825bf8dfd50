/*
 * Describes one vMotion event for display. It holds the virtual machine's name and id, the
 * outcome, the source and destination host names and ids, the initiator, the vCenter name and
 * UUID, the cluster and datacenter names, and a timestamp. Every field starts as null (0 for the
 * timestamp) until set. equals is not overridden, so two instances compare by identity.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import java.io.Serializable;

public class LIVMotionEventDto implements Serializable {
   private static final long serialVersionUID = 6459315555530046640L;
   private String vmName;
   private String vmId;
   private VMotionStatus status;
   private String sourceHostName;
   private String sourceHostId;
   private String destHostName;
   private String destHostId;
   private String initiator;
   private String vcName;
   private String vcUUID;
   private String clusterName;
   private String dcName;
   private long timestamp;

   public String getVmName() {
      return this.vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }

   public String getVmId() {
      return this.vmId;
   }

   public void setVmId(String vmId) {
      this.vmId = vmId;
   }

   public VMotionStatus getStatus() {
      return this.status;
   }

   public void setStatus(VMotionStatus status) {
      this.status = status;
   }

   public String getSourceHostName() {
      return this.sourceHostName;
   }

   public void setSourceHostName(String sourceHostName) {
      this.sourceHostName = sourceHostName;
   }

   public String getSourceHostId() {
      return this.sourceHostId;
   }

   public void setSourceHostId(String sourceHostId) {
      this.sourceHostId = sourceHostId;
   }

   public String getDestHostName() {
      return this.destHostName;
   }

   public void setDestHostName(String destHostName) {
      this.destHostName = destHostName;
   }

   public String getDestHostId() {
      return this.destHostId;
   }

   public void setDestHostId(String destHostId) {
      this.destHostId = destHostId;
   }

   public String getInitiator() {
      return this.initiator;
   }

   public void setInitiator(String initiator) {
      this.initiator = initiator;
   }

   public String getVcName() {
      return this.vcName;
   }

   public void setVcName(String vcName) {
      this.vcName = vcName;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public String getVcUUID() {
      return this.vcUUID;
   }

   public void setVcUUID(String vcUUID) {
      this.vcUUID = vcUUID;
   }

   public String getClusterName() {
      return this.clusterName;
   }

   public void setClusterName(String clusterName) {
      this.clusterName = clusterName;
   }

   public String getDcName() {
      return this.dcName;
   }

   public void setDcName(String dcName) {
      this.dcName = dcName;
   }

   /**
    * UNKNOWN is a separate value from the null that status holds before setStatus is called.
    */
   public static enum VMotionStatus {
      SUCCESS,
      FAILURE,
      UNKNOWN;
   }
}
