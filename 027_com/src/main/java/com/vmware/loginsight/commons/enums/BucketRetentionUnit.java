/*
 * Converts retention periods in seconds to a day, week or 30-day month unit, and supplies
 * localized labels whose keys share the RntUnit prefix.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum BucketRetentionUnit
{
    DAYS( "days", 24 * 60 * 60),
    WEEKS( "weeks", 24 * 60 * 60 * 7),
    MONTHS( "months", 24 * 60 * 60 * 30);

    private final String displayName;
    private final int secValue;


    BucketRetentionUnit(String bucketRetentionUnit, int secValue)
    {
        this.displayName = bucketRetentionUnit;
        this.secValue = secValue;
    }

    public String getDisplayName()
    {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.RntUnit." + displayName);
    }

    public int getSecValue()
    {
        return secValue;
    }

    /**
     * Keeps the largest unit that divides the value exactly, because the constants run from
     * smallest to largest and later matches overwrite earlier ones. For example, 1209600 s (14
     * days) fits DAYS and WEEKS but is below the MONTHS value of 2592000, so the result is WEEKS;
     * zero, negatives and 90000 stay DAYS.
     */
    public static BucketRetentionUnit closestUnit(long rntSecVal)
    {
        BucketRetentionUnit result = DAYS;

        if (rntSecVal > 0) {
            for (BucketRetentionUnit unit: BucketRetentionUnit.values()) {
                if (unit.getSecValue() <= rntSecVal && rntSecVal % unit.getSecValue() == 0) {
                    result = unit;
                }
            }
        }
        return result;
    }
}
