/*
 * Constants only, with no fields or methods; each value carries just its name and ordinal.
 */
package com.vmware.loginsight.commons.enums;

public enum CompareQueryBaselineType {
    AUTOMATIC,
    PREVIOUS,
    PREVIOUS_HOUR,
    PREVIOUS_DAY,
    PREVIOUS_WEEK,
    SAME_DAY,
    SAME_WEEK,
    CUSTOM;
}
