package com.vmware.loginsight.spock.util;

/**
 * Names label spans in Annotation and AnnotatedString debug strings.
 */
public interface FieldType {
   /**
    * Get the name of the FieldType that is unique in a set of FieldTypes.
    * 
    * @return name of the FieldType
    */
   public String getName();
}
