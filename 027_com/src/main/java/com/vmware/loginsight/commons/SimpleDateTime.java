/*
 * Wraps a Gregorian calendar fixed to UTC as a mutable point in time with one-based months.
 * Constructors set the calendar from milliseconds, from date fields or from another instance. The
 * increase and decrease methods change it in place and return this for chaining, while clearTime
 * and clearSeconds truncate it. Comparison, equality and hashing all defer to the calendar.
 */
package com.vmware.loginsight.commons;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SimpleDateTime implements Comparable<SimpleDateTime> {

    private final Calendar cal;

    public SimpleDateTime(long timestamp) {
        this.cal = initCalender();
        cal.setTimeInMillis(timestamp);
    }

    /**
     * The month is one-based. The calendar starts at the current instant, so clearTime must zero
     * the time-of-day fields left over from it, giving midnight UTC.
     */
    public SimpleDateTime(int year, int month, int day) {
        this.cal = initCalender();
        cal.set(Calendar.YEAR, year);
        // Calendar months count from zero, so month 3 is stored as 2.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        clearTime();
    }

    public SimpleDateTime(int year, int month) {
        this.cal = initCalender();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        clearTime();
    }

    public SimpleDateTime(SimpleDateTime that) {
        this.cal = initCalender();
        // The copy is made through milliseconds, so it shares no calendar with that.
        cal.setTimeInMillis(that.getTime());
    }

    public int getYear() {
        return cal.get(Calendar.YEAR);
    }

    public int getMonth() {
        return cal.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return cal.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return cal.get(Calendar.SECOND);
    }

    public int getMillisecond() {
        return cal.get(Calendar.MILLISECOND);
    }

    public long getTime() {
        return cal.getTimeInMillis();
    }

    public SimpleDateTime increaseByMonths(int numMonths) {
        // Calendar.add carries into larger fields and clamps the day. Adding one month to the 31st
        // lands on the 30th of a 30-day month.
        cal.add(Calendar.MONTH, numMonths);
        return this;
    }

    public SimpleDateTime decreaseByMonths(int numMonths) {
        increaseByMonths(-numMonths);
        return this;
    }

    public SimpleDateTime increaseByDays(int numDays) {
        cal.add(Calendar.DAY_OF_MONTH, numDays);
        return this;
    }

    public SimpleDateTime decreaseByDays(int numDays) {
        increaseByDays(-numDays);
        return this;
    }

    public SimpleDateTime increaseByMinutes(int numMinutes) {
        cal.add(Calendar.MINUTE, numMinutes);
        return this;
    }

    public SimpleDateTime decreaseByMinutes(int numMinutes) {
        increaseByMinutes(-numMinutes);
        return this;
    }

    public Calendar getUTCCalender() {
        // This returns the live calendar, so changes made through it change this object.
        return cal;
    }

    private Calendar initCalender() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        return cal;
    }

    public void clearTime() {
        // Both hour fields are set, so the hour comes out as zero whichever field the calendar
        // resolves it from.
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
    }

    public void clearSeconds() {
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
    }

    @Override
    public int compareTo(SimpleDateTime other) {
        // Compares the two instants in milliseconds.
        return cal.compareTo(other.cal);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleDateTime)) {
            return false;
        }
        SimpleDateTime other = (SimpleDateTime) o;
        return cal.equals(other.cal);
    }

    @Override
    public int hashCode() {
        return cal.hashCode();
    }

    @Override
    public String toString() {
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d", getYear(), getMonth(), getDay(), getHour(), getMinute(),
                getSecond(), getMillisecond());
    }
}
