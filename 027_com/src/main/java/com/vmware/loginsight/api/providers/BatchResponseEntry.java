/*
 * Serializable result for one entry of a batch response: the config name, an optional id, an
 * integer status and info text.
 */
package com.vmware.loginsight.api.providers;

import java.io.Serializable;

class BatchResponseEntry implements Serializable {
   private static final long serialVersionUID = 1L;
   private String configName;
   private String id;
   private int status;
   private String info;
   public BatchResponseEntry(String configName, int status, String info) {
      this.configName = configName;
      this.status = status;
      this.info = info;
   }

   public BatchResponseEntry(String configName, String id, int status, String info) {
      // Reuses the three-argument constructor, then sets the id that it leaves null.
      this(configName, status, info);
      this.id = id;
   }

   /**
    * Null for entries built without an id; there is no setter, so the id is fixed at construction.
    */
   public String getId() {
      return id;
   }

   public void setConfigName(String configName) {
      this.configName = configName;
   }

   public void setStatus(int status) {
      this.status = status;
   }

   public void setInfo(String info) {
      this.info = info;
   }

   public String getConfigName() {
      return configName;
   }

   public int getStatus() {
      return status;
   }

   public String getInfo() {
      return info;
   }
}
