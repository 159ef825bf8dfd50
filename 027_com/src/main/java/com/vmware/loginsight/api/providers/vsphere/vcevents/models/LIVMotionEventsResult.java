package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import java.util.List;

/**
 * Bundles the vMotion events returned for a query with the query parameters that produced them and
 * a total count; all are plain fields with no defaults beyond null and 0.
 */
public class LIVMotionEventsResult {
   private List<LIVMotionEventDto> vmotionEvents;
   private LILogEventQueryParam requestQueryParam;
   private long totalCount;

   public List<LIVMotionEventDto> getVmotionEvents() {
      return this.vmotionEvents;
   }

   public void setVmotionEvents(List<LIVMotionEventDto> vmotionEvents) {
      this.vmotionEvents = vmotionEvents;
   }

   public LILogEventQueryParam getRequestQueryParam() {
      return this.requestQueryParam;
   }

   public void setRequestQueryParam(LILogEventQueryParam requestQueryParam) {
      this.requestQueryParam = requestQueryParam;
   }

   public long getTotalCount() {
      return this.totalCount;
   }

   public void setTotalCount(long totalCount) {
      this.totalCount = totalCount;
   }
}
