/*
 * Counts events in a sliding window of twelve equal time buckets plus the bucket currently being
 * filled, kept as a ring in values. rate holds the total of the twelve most recently completed
 * buckets. Every add or read first rolls the ring forward to the current time.
 */
package com.vmware.loginsight.ingestion.forwarding;

import java.io.Serializable;
import java.util.Arrays;

class EventRateCalc implements Serializable {

    private static final long serialVersionUID = -5206290635830096884L;

    private long rate;
    private final long periodLength;
    private final int periodsCount = 12;
    private long periodStartTime;
    private int currentIndex = 0;
    private final long[] values = new long[periodsCount + 1];

    protected EventRateCalc(long ratePeriodLength) {
        // With the one-minute period used by EventForwarderStatus, each bucket lasts 5000 ms.
        periodLength = ratePeriodLength / periodsCount;
        resetPeriodStartTime();
    }

    protected synchronized void addNewEvent(long events) {
        correctValuesIndex();
        values[currentIndex] += events;
    }

    protected synchronized long getRate() {
        correctValuesIndex();
        return rate;
    }

    /**
     * Example with 5000 ms buckets: 7300 ms after periodStartTime, shiftPeriod is 1. The finished
     * bucket is added to rate, and the next slot, which holds the oldest bucket in the window, is
     * subtracted and cleared. periodStartTime then moves ahead 5000 ms, so the 2300 ms remainder
     * counts toward the new bucket. A shift of thirteen or more buckets clears everything instead.
     */
    private void correctValuesIndex() {
        long shiftPeriod = (System.currentTimeMillis() - periodStartTime) / periodLength;

        if (shiftPeriod == 0) {
            return;
        } else if (shiftPeriod >= values.length) {
            resetValues();
        } else {
            rate += values[currentIndex];

            // Each step moves past one period. Slots passed over stand for periods with no events,
            // and their old counts leave the window.
            for (int i = 0; i < shiftPeriod; i++) {
                if (++currentIndex >= values.length) {
                    currentIndex = 0;
                }
                rate -= values[currentIndex];
                values[currentIndex] = 0;
            }
        }
        periodStartTime += periodLength * shiftPeriod;
    }

    /**
     * Leaves periodStartTime unchanged; a full reset also needs resetPeriodStartTime, as
     * EventForwarderStatus.reset does.
     */
    public void resetValues() {
        rate = 0;
        currentIndex = 0;
        Arrays.fill(values, 0);
    }

    public void resetPeriodStartTime() {
        periodStartTime = System.currentTimeMillis();
    }
}
