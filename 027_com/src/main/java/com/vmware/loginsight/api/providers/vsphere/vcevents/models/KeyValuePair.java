/*
 * A field name and its value: a search filter in an events query (value String) or one entry of
 * an inventory breakdown (value Long, the count).
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

import java.io.Serializable;

public class KeyValuePair<T> implements Serializable {
   private static final long serialVersionUID = 1L;
   private String key;
   private T value;

   public KeyValuePair() {
   }

   public KeyValuePair(String key, T value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return this.key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public T getValue() {
      return this.value;
   }

   public void setValue(T value) {
      this.value = value;
   }
}
