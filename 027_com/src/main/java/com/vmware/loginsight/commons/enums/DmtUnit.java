/*
 * Expresses a duration in seconds as minutes, hours, days, weeks or 30-day months, with localized
 * labels and accessors for the constant name and the full list of values.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum DmtUnit
{
    MINUTES("minutes", 60),
    HOURS("hours", 60 * 60),
    DAYS("days", 24 * 60 * 60),
    WEEKS("weeks", 24 * 60 * 60 * 7),
    MONTHS("months", 24 * 60 * 60 * 30);

    private final String displayName;
    private final int secValue;


    DmtUnit(String dmtUnit, int secValue)
    {
        this.displayName = dmtUnit;
        this.secValue = secValue;
    }

    public String getDisplayName()
    {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.DmtUnit." + displayName);
    }

    public String getName()
    {
        return this.name();
    }

    public int getSecValue()
    {
        return secValue;
    }

    /**
     * Each call returns a fresh copy of all constants in declaration order.
     */
    public DmtUnit[] getValues()
    {
        return DmtUnit.values();
    }

    /**
     * Keeps the largest unit that divides the value exactly and does not exceed it, so 7200 gives
     * HOURS; 0, negatives and 90 fall back to MINUTES.
     */
    public static DmtUnit closestUnit(int dmtSecVal)
    {
        DmtUnit result = MINUTES;
        for (DmtUnit unit: DmtUnit.values()) {
            if (unit.getSecValue() <= dmtSecVal && dmtSecVal % unit.getSecValue() == 0) {
                result = unit;
            }
        }
        return result;
    }
}
