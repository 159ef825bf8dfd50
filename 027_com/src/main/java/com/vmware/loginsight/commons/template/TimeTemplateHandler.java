/*
 * Expands a time token to a formatted timestamp, using the current time unless a positive fixed
 * time was given.
 */
package com.vmware.loginsight.commons.template;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeTemplateHandler implements TemplateHandler {

    protected static final SimpleDateFormat VC5 = new SimpleDateFormat("MMM d HH:mm:ss");
    protected static final SimpleDateFormat ESX5 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Use a fixed time instead of current system time.
     */
    private long fixedTime;

    public TimeTemplateHandler() {
        this.fixedTime = 0;
    }

    protected TimeTemplateHandler(long fixedTime) {
        this.fixedTime = fixedTime;
    }

    @Override
    public String expand(String parameter) {
        // A fixed time of zero or less means the current clock is used.
        final long instant = fixedTime > 0 ? fixedTime : Calendar.getInstance().getTimeInMillis();
        Date date = new Date(instant);
        // "vc5" in any case selects the short form without a year, like "Mar 5 14:03:09"; any
        // other parameter, including empty, gets the full date with milliseconds and zone offset.
        if (parameter.equalsIgnoreCase("vc5")) {
            return VC5.format(date);
        } else {
            return ESX5.format(date);
        }
    }
}
