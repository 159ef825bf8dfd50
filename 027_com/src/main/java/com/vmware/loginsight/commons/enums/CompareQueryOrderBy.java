/*
 * Three ordering constants with no fields or methods attached.
 */
package com.vmware.loginsight.commons.enums;

public enum CompareQueryOrderBy {
    SCORE,
    TREND,
    COUNT;
}
