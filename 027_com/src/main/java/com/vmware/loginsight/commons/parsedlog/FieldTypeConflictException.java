package com.vmware.loginsight.commons.parsedlog;

/**
 * The Exception to indicate a field already exists and the new type is
 * different to the old one. 
 */
public class FieldTypeConflictException extends Exception {
   private static final long serialVersionUID = 1L;
   
   /**
    * FieldTypeMap.add builds the message, which names the field and both (type, flag) pairs.
    */
   public FieldTypeConflictException(String msg) {
      super(msg);
   }
   
}
