/*
 * Holds the paging, sorting, time-range and search filters of a log event query. The no-argument
 * constructor starts with page size 10, page number 1, descending order, empty search text and
 * empty field and tree lists, and the time bounds default to 0. validateSearchFields checks the
 * field filters against a caller's list of allowed names. equals and hashCode compare every
 * setting except searchByTree.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import com.vmware.loginsight.commons.enums.SortOrder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LILogEventQueryParam implements Serializable {
   private static final long serialVersionUID = 5111090090251311705L;
   private int pageSize = 10;
   private int pageNumber = 1;
   private SortOrder sortOrder;
   private List<KeyValuePair<String>> searchByFields;
   private String searchText;
   private boolean categorizedEventsOnly;
   private long startTime;
   private long endTime;
   private List<Map<String, String>> searchByTree;

   public LILogEventQueryParam() {
      this.sortOrder = SortOrder.DESC;
      this.searchByFields = new ArrayList();
      this.searchText = "";
      this.categorizedEventsOnly = false;
      this.searchByTree = new ArrayList();
   }

   /**
    * Returns true when there are no field filters or no allowed list; otherwise every filter key
    * must appear in fields. For example, allowed ["host","vm"] accepts filters keyed host and vm
    * but rejects one keyed "cluster". searchByFields must be non-null here, so setting it to null
    * makes this call throw.
    */
   public boolean validateSearchFields(List<String> fields) {
      if (!this.searchByFields.isEmpty() && fields != null && !fields.isEmpty()) {
         return this.searchByFields.stream().allMatch((pair) -> {
            return fields.contains(pair.getKey());
         });
      } else {
         return true;
      }
   }

   public int getPageSize() {
      return this.pageSize;
   }

   public void setPageSize(int pageSize) {
      this.pageSize = pageSize;
   }

   public int getPageNumber() {
      return this.pageNumber;
   }

   public void setPageNumber(int pageNumber) {
      this.pageNumber = pageNumber;
   }

   public List<KeyValuePair<String>> getSearchByFields() {
      return this.searchByFields;
   }

   /**
    * The list is stored as given, so later changes the caller makes to it show up in this query.
    */
   public void setSearchByFields(List<KeyValuePair<String>> searchFields) {
      this.searchByFields = searchFields;
   }

   public String getSearchText() {
      return this.searchText;
   }

   public void setSearchText(String searchText) {
      this.searchText = searchText;
   }

   public long getStartTime() {
      return this.startTime;
   }

   public void setStartTime(long startTime) {
      this.startTime = startTime;
   }

   public long getEndTime() {
      return this.endTime;
   }

   public void setEndTime(long endTime) {
      this.endTime = endTime;
   }

   public SortOrder getSortOrder() {
      return this.sortOrder;
   }

   public void setSortOrder(SortOrder sortOrder) {
      this.sortOrder = sortOrder;
   }

   public List<Map<String, String>> getSearchByTree() {
      return this.searchByTree;
   }

   public void setSearchByTree(List<Map<String, String>> searchByTree) {
      this.searchByTree = searchByTree;
   }

   public boolean isCategorizedEventsOnly() {
      return this.categorizedEventsOnly;
   }

   public void setCategorizedEventsOnly(boolean categorizedEventsOnly) {
      this.categorizedEventsOnly = categorizedEventsOnly;
   }

   /**
    * searchByTree is left out, so two queries that differ only in their tree filters are equal;
    * sortOrder is compared by identity, which is enough for enum constants.
    */
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof LILogEventQueryParam)) {
         return false;
      } else {
         LILogEventQueryParam that = (LILogEventQueryParam)o;
         return this.getPageSize() == that.getPageSize() && this.getPageNumber() == that.getPageNumber() && this.isCategorizedEventsOnly() == that.isCategorizedEventsOnly() && this.getStartTime() == that.getStartTime() && this.getEndTime() == that.getEndTime() && this.getSortOrder() == that.getSortOrder() && Objects.equals(this.getSearchByFields(), that.getSearchByFields()) && Objects.equals(this.getSearchText(), that.getSearchText());
      }
   }

   /**
    * Hashes the same fields that equals compares, which keeps the two consistent.
    */
   public int hashCode() {
      return Objects.hash(new Object[]{this.getPageSize(), this.getPageNumber(), this.getSortOrder(), this.getSearchByFields(), this.getSearchText(), this.isCategorizedEventsOnly(), this.getStartTime(), this.getEndTime()});
   }
}
