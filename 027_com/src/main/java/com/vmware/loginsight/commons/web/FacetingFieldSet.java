/*
 * Keeps faceting fields sorted by FacetingField.compareTo. TreeSet.add keeps an existing element
 * that compares equal, so a NUMBER field first removes that element and then replaces it.
 */
package com.vmware.loginsight.commons.web;

import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;

import java.util.TreeSet;

public class FacetingFieldSet extends TreeSet<FacetingField> {
   private static final long serialVersionUID = 1L; // Avoid warnings.

   @Override
   public boolean add(FacetingField f) {
      if (f.getFieldType() == ConstraintFieldType.NUMBER && contains(f)) {
         remove(f);
      }
      return super.add(f);
   }
}
