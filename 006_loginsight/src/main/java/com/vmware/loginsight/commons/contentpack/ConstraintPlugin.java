/*
 * Optional plugin tag on a constraint, persisted by name alongside its value.
 */
package com.vmware.loginsight.commons.contentpack;

public enum ConstraintPlugin {

   EXPAND_PATTERN 

}
