/*
 * Walks a UTC date-time range in fixed steps, yielding each step from start to end inclusive. The
 * base constructor copies both bounds, lets the subclass's roundupTime truncate them, and starts a
 * pointer at the truncated start. next hands out a copy of the pointer and then advances it
 * through the subclass's incrementPointer. DayIterator steps by days from midnight; MinuteIterator
 * steps by minutes from the whole minute.
 */
package com.vmware.loginsight.commons;

import java.util.Iterator;

public abstract class SimpleDataTimeIterator implements Iterator<SimpleDateTime> {

    protected final SimpleDateTime startDateTime;
    protected final SimpleDateTime endDateTime;

    protected SimpleDateTime currentTimePtr;

    public SimpleDataTimeIterator(long startTimestamp, long endTimestamp) {
        this(new SimpleDateTime(startTimestamp), new SimpleDateTime(endTimestamp));
    }

    public SimpleDataTimeIterator(SimpleDateTime startDateTime, SimpleDateTime endDateTime) {
        // The copies keep roundupTime from altering the caller's objects.
        this.startDateTime = new SimpleDateTime(startDateTime);
        this.endDateTime = new SimpleDateTime(endDateTime);
        // This runs inside the base constructor, so an override must not rely on fields of its own
        // subclass being set yet.
        roundupTime();
        currentTimePtr = new SimpleDateTime(this.startDateTime);
    }

    @Override
    public boolean hasNext() {
        // The end is inclusive. A MinuteIterator from 12:00:45 to 12:02:10 rounds the bounds to
        // 12:00 and 12:02 and yields 12:00, 12:01 and 12:02.
        return currentTimePtr.compareTo(endDateTime) <= 0;
    }

    @Override
    public SimpleDateTime next() {
        // A copy is returned because incrementPointer changes currentTimePtr in place.
        SimpleDateTime dateTime = new SimpleDateTime(currentTimePtr);
        incrementPointer();
        return dateTime;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    protected abstract void roundupTime();

    protected abstract void incrementPointer();

    public static class DayIterator extends SimpleDataTimeIterator {

        public DayIterator(SimpleDateTime startDateTime, SimpleDateTime endDateTime) {
            super(startDateTime, endDateTime);
        }

        public DayIterator(long startTimestamp, long endTimestamp) {
            this(new SimpleDateTime(startTimestamp), new SimpleDateTime(endTimestamp));
        }

        @Override
        protected void roundupTime() {
            startDateTime.clearTime();
            endDateTime.clearTime();
        }

        @Override
        protected void incrementPointer() {
            currentTimePtr.increaseByDays(1);
        }
    }

    public static class MinuteIterator extends SimpleDataTimeIterator {

        public MinuteIterator(SimpleDateTime startDateTime, SimpleDateTime endDateTime) {
            super(startDateTime, endDateTime);
        }

        public MinuteIterator(long startTimestamp, long endTimestamp) {
            this(new SimpleDateTime(startTimestamp), new SimpleDateTime(endTimestamp));
        }

        @Override
        protected void roundupTime() {
            startDateTime.clearSeconds();
            endDateTime.clearSeconds();
        }

        @Override
        protected void incrementPointer() {
            currentTimePtr.increaseByMinutes(1);
        }
    }

}
