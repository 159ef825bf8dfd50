/*
 * Describes durations in seconds as units from minutes up to 30-day months, with localized labels
 * and a search for the coarsest unit that fits exactly.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum RntUnit
{
    MINUTES( "minutes", 60),
    HOURS( "hours", 60 * 60),
    DAYS("days", 24 * 60 * 60),
    WEEKS("weeks", 24 * 60 * 60 * 7),
    MONTHS("months", 24 * 60 * 60 * 30);

    private final String displayName;
    private final int secValue;


    RntUnit(String rntUnit, int secValue)
    {
        this.displayName = rntUnit;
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
     * Later, larger units overwrite earlier matches, so the result is the biggest unit that
     * divides the value. For example, 3600 gives HOURS and 5400 stays MINUTES; values below 60
     * also return MINUTES.
     */
    public static RntUnit closestUnit(int rntSecVal)
    {
        RntUnit result = MINUTES;
        for (RntUnit unit: RntUnit.values()) {
            if (unit.getSecValue() <= rntSecVal && rntSecVal % unit.getSecValue() == 0) {
                result = unit;
            }
        }
        return result;
    }
}
