/*
 * Returns a batch of log events together with the query parameters that produced it, a total count
 * and a flag telling whether more results remain. The setters store references as given.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import java.io.Serializable;
import java.util.List;

public class LILogEventResultsDto implements Serializable {
   private static final long serialVersionUID = 980918321521354954L;
   private List<LILogEventDto> logEvents;
   private LILogEventQueryParam requestQueryParam;
   private long totalCount;
   /**
    * Stays false unless set, since no constructor assigns it.
    */
   private boolean moreToFollow;

   public List<LILogEventDto> getLogEvents() {
      return this.logEvents;
   }

   public void setLogEvents(List<LILogEventDto> logEvents) {
      this.logEvents = logEvents;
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

   public boolean isMoreToFollow() {
      return this.moreToFollow;
   }

   public void setMoreToFollow(boolean moreToFollow) {
      this.moreToFollow = moreToFollow;
   }
}
