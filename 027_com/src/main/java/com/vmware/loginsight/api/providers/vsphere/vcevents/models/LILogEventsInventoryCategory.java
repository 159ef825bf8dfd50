/*
 * Pairs a category name with a breakdown list of keys and Long values for inventory event
 * summaries.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import java.io.Serializable;
import java.util.ArrayList;

public class LILogEventsInventoryCategory implements Serializable {
   private static final long serialVersionUID = 8766536448115434652L;
   private String categoryName;
   private ArrayList<KeyValuePair<Long>> breakdown;

   /**
    * Both arguments are stored directly, so the caller's list is shared, not copied.
    */
   public LILogEventsInventoryCategory(String categoryName, ArrayList<KeyValuePair<Long>> breakdown) {
      this.categoryName = categoryName;
      this.breakdown = breakdown;
   }

   public String getCategoryName() {
      return this.categoryName;
   }

   public void setCategoryName(String categoryName) {
      this.categoryName = categoryName;
   }

   public ArrayList<KeyValuePair<Long>> getBreakdown() {
      return this.breakdown;
   }

   public void setBreakdown(ArrayList<KeyValuePair<Long>> breakdown) {
      this.breakdown = breakdown;
   }
}
