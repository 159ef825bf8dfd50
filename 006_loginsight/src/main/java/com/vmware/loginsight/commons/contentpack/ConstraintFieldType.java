/*
 * Categories that Constraint.getFieldType assigns, from field name, then operator.
 */
package com.vmware.loginsight.commons.contentpack;

public enum ConstraintFieldType {
   STRING,
   NUMBER,
   EVENT_TYPE,
   MESSAGE_TEXT
}
