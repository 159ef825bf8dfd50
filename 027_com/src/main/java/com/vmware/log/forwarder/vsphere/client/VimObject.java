/*
 * Pairs a managed object's name with its property map; when built from an ObjectContent, the name
 * is the object reference's value and the properties come from its prop set.
 */
package com.vmware.log.forwarder.vsphere.client;

import com.vmware.vim25.ObjectContent;

/**
 * Holder class for managed object and its properties
 */
public class VimObject {
   private String name;
   private Properties properties;

   public VimObject(String _name, Properties _properties) {
      name = _name;
      properties = _properties;
   }

   public VimObject(ObjectContent object) {
      this(object.getObj().getValue(), new Properties(object));
   }

   public String getName() {
      return name;
   }

   public Properties getProperties() {
      return properties;
   }
}
