/*
 * One vCenter event read from the logs: its time, text, severity, categories (one or two levels),
 * the vCenter, the user, and the object the event is about. Unset fields stay null.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain mutable bean filled field by field through its setters. It has no constructor with
 * arguments and no equals or hashCode, so two events compare only by identity.
 */
public class LILogEventDto implements Serializable {
   private static final long serialVersionUID = 1L;
   /**
    * Unlike the other fields, ts is a primitive long, so an event whose time was never set reads
    * 0, not null.
    */
   private long ts;
   private String content;
   private LogEventSeverity severity;
   /**
    * Starts as an empty list and has no setter, so getCategories never returns null; an event with
    * no categories gives an empty list.
    */
   private List<LogEventCategory> categories = new ArrayList<>();
   private String vcenter;
   private String description;
   private String vcEventType;
   private String user;
   private String objectType;
   private String objectId;
   private String objectName;
   private String eventChainID;

   public long getTs() {
      return this.ts;
   }

   public void setTs(long ts) {
      this.ts = ts;
   }

   public String getContent() {
      return this.content;
   }

   public void setContent(String content) {
      this.content = content;
   }

   public LogEventSeverity getSeverity() {
      return this.severity;
   }

   public void setSeverity(LogEventSeverity severity) {
      this.severity = severity;
   }

   /**
    * Returns the live list itself, not a copy, so anything the caller adds or removes changes this
    * event.
    */
   public List<LogEventCategory> getCategories() {
      return this.categories;
   }

   /**
    * Appends without checking, so adding the same category twice stores it twice, and a null is
    * stored as an entry.
    */
   public void addCategory(LogEventCategory category) {
      this.categories.add(category);
   }

   public String getVcenter() {
      return this.vcenter;
   }

   public void setVcenter(String vcenter) {
      this.vcenter = vcenter;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getVcEventType() {
      return this.vcEventType;
   }

   public void setVcEventType(String vcEventType) {
      this.vcEventType = vcEventType;
   }

   public String getUser() {
      return this.user;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public String getObjectType() {
      return this.objectType;
   }

   public void setObjectType(String objectType) {
      this.objectType = objectType;
   }

   public String getObjectId() {
      return this.objectId;
   }

   public void setObjectId(String objectId) {
      this.objectId = objectId;
   }

   public String getObjectName() {
      return this.objectName;
   }

   public void setObjectName(String objectName) {
      this.objectName = objectName;
   }

   public String getEventChainID() {
      return this.eventChainID;
   }

   public void setEventChainID(String eventChainID) {
      this.eventChainID = eventChainID;
   }
}
