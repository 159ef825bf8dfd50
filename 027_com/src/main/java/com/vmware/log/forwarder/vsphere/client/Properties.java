/*
 * Flattens vim25 query results into one name-to-value map: each DynamicProperty of each
 * ObjectContent becomes one entry, or each name/value pair becomes one. A name that appears again
 * overwrites the earlier entry, so the last object or pair wins.
 */
package com.vmware.log.forwarder.vsphere.client;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ObjectContent;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * HashMap of properties obtained from vim25 query.
 */

public class Properties extends HashMap<String, Object> {
   public Properties(ObjectContent... objects) {
      this(Arrays.asList(objects));
   }

   public Properties(Collection<ObjectContent> objects) {
      for (ObjectContent object : objects) {
         for (DynamicProperty property : object.getPropSet()) {
            this.put(property.getName(), property.getVal());
         }
      }
   }

   public Properties(List<Pair<String, Object>> properties) {
      for (Pair<String, Object> pair : properties) {
         this.put(pair.getLeft(), pair.getRight());
      }
   }
}
