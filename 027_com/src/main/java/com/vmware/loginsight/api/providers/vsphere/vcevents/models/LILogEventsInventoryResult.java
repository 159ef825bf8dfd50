/*
 * Counts of vCenter events per category over a time range, with the range the counts cover.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import java.io.Serializable;
import java.util.ArrayList;

public class LILogEventsInventoryResult implements Serializable {
   private static final long serialVersionUID = 1L;
   private ArrayList<LILogEventsInventoryCategory> categories;
   private RequestParams requestParams;

   public ArrayList<LILogEventsInventoryCategory> getCategories() {
      return this.categories;
   }

   public void setCategories(ArrayList<LILogEventsInventoryCategory> categories) {
      this.categories = categories;
   }

   public RequestParams getRequestParams() {
      return this.requestParams;
   }

   public void setRequestParams(RequestParams requestParams) {
      this.requestParams = requestParams;
   }

   /**
    * Start and end of the counted range, in milliseconds since the epoch.
    */
   public static class RequestParams implements Serializable {
      private static final long serialVersionUID = 1L;
      private final long startTime;
      private final long endTime;

      public RequestParams(long startTime, long endTime) {
         this.startTime = startTime;
         this.endTime = endTime;
      }

      public long getStartTime() {
         return this.startTime;
      }

      public long getEndTime() {
         return this.endTime;
      }
   }
}
