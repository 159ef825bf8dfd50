/*
 * Keeps per-forwarder counts of forwarded, filtered and dropped events, a one-minute sliding event
 * rate and an active, pending or idle state. Forwarding events adds to the counters and the
 * EventRateCalc window and marks the forwarder ACTIVE. The state turns IDLE once ten minutes pass
 * without a non-idle notification; this is checked lazily when the state is read. Instances are
 * Serializable so that EventForwarderStatusGauge can transfer them and combine copies for one
 * forwarder with mergeStats. After that, getLastStoredRate reports the combined per-second rate.
 */
package com.vmware.loginsight.ingestion.forwarding;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class EventForwarderStatus implements Serializable {

    private static final long serialVersionUID = 7846780481506132026L;

    public enum State {
        ACTIVE("active"),
        PENDING("pending"),
        IDLE("idle");

        private final String value;

        State(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches case-insensitively against the lowercase values. Any unknown name, including
         * null, yields IDLE rather than an exception.
         */
        public static State getTypeByName(String typeName) {
            for (State type : State.values()) {
                if (type.value.equalsIgnoreCase(typeName))
                    return type;
            }
            return IDLE;
        }
    }

    public final String forwarderId;
    private final AtomicLong forwardedEvents = new AtomicLong(0);
    private final AtomicLong filteredEvents = new AtomicLong(0);
    private final AtomicLong droppedEvents = new AtomicLong(0);

    private final EventRateCalc eventRateCalc;
    /**
     * A snapshot of the windowed event count, set by updateRateStats and increased by mergeStats;
     * adding events does not refresh it.
     */
    private float lastStoredRate;
    /**
     * One minute, which EventRateCalc splits into twelve buckets of 5000 ms.
     */
    private final long ratePeriodLength = TimeUnit.MINUTES.toMillis(1);

    private State currentState = State.IDLE;
    /**
     * Millisecond timestamp of the last non-idle state change. It is 0 before any such change,
     * which makes the state read as IDLE.
     */
    private final AtomicLong lastNotifiedStateDate = new AtomicLong(0);

    //Time since the last state notification after which the state becomes IDLE
    private static final long STATE_IDLE_TIME_BOUNDARY = TimeUnit.MINUTES.toMillis(10);

    public EventForwarderStatus(String id) {
        forwarderId = id;
        eventRateCalc = new EventRateCalc(ratePeriodLength);
    }

    public String getForwarderId() {
        return forwarderId;
    }

    /**
     * Only forwarded events feed the rate window and the state; filtered and dropped events are
     * plain counters.
     */
    public void addForwardedEvents(long eventCount) {
        forwardedEvents.addAndGet(eventCount);
        eventRateCalc.addNewEvent(eventCount);
        setCurrentState(State.ACTIVE);
    }

    public void addFilteredEvents(long eventCount) {
        filteredEvents.addAndGet(eventCount);
    }

    public void addDroppedEvents(long eventCount) {
        droppedEvents.addAndGet(eventCount);
    }

    /**
     * Sums the counts and adds the other's current window total to this snapshot. State precedence
     * is PENDING, then ACTIVE, then this side's existing state, and the later notification
     * timestamp wins. Calling other.getCurrentState() can itself switch the other to IDLE, while
     * this side's field is compared directly without the idle check.
     */
    public void mergeStats(EventForwarderStatus other) {
        forwardedEvents.addAndGet(other.getForwardedEvents());
        filteredEvents.addAndGet(other.getFilteredEvents());
        droppedEvents.addAndGet(other.getDroppedEvents());
        lastStoredRate += other.calcEventRate();

        //If even 1 of aggregated states are PENDING, the overall status should be reported as "Pending"
        if (currentState == State.PENDING || other.getCurrentState() == State.PENDING) {
            currentState = State.PENDING;
        } else if (currentState == State.ACTIVE || other.getCurrentState() == State.ACTIVE) {
            currentState = State.ACTIVE;
        }

        if (lastNotifiedStateDate.get() < other.getLastNotifiedStateDate()) {
            lastNotifiedStateDate.set(other.getLastNotifiedStateDate());
        }
    }

    public void updateRateStats() {
        lastStoredRate = calcEventRate();
    }

    /**
     * The stored value is an event count over the one-minute window, so dividing by 60 gives
     * events per second; for example, 180 events gives 3.0.
     */
    public float getLastStoredRate() {
        return lastStoredRate / 60;
    }

    public long getForwardedEvents() {
        return forwardedEvents.get();
    }

    public long getFilteredEvents() {
        return filteredEvents.get();
    }

    public long getDroppedEvents() {
        return droppedEvents.get();
    }

    private long calcEventRate() {
        return eventRateCalc.getRate();
    }

    public long getLastNotifiedStateDate() {
        return lastNotifiedStateDate.get();
    }

    /**
     * Example: while lastNotifiedStateDate is 0, after construction or reset, the elapsed time
     * exceeds ten minutes, so IDLE is both stored and returned.
     */
    public State getCurrentState() {
        synchronized (this) {

            //If we didn't forward any events for some time (more than we set in STATE_IDLE_TIME_BOUNDARY),
            //the status should become "idle".
            //The status becomes "active" again as soon as events are forwarded.
            if (System.currentTimeMillis() - lastNotifiedStateDate.get() > STATE_IDLE_TIME_BOUNDARY) {
                setCurrentState(EventForwarderStatus.State.IDLE);
            }
            return currentState;
        }
    }

    public void setCurrentState(State state) {
        synchronized (this) {
            //"lastNotifiedStateDate" is not updated for the IDLE status, so the idle time keeps counting
            //from the last non-idle notification.
            if (!state.equals(EventForwarderStatus.State.IDLE)) {
                lastNotifiedStateDate.set(System.currentTimeMillis());
            }
            currentState = state;
        }
    }

    @Override
    public String toString() {
        return " forwarded events: " + forwardedEvents.get() + ", filtered events: " + filteredEvents.get() +
                ", dropped events: " + droppedEvents.get() + ", forwarding rate: " + getLastStoredRate();
    }

    /**
     * Clears the counters, the rate window and the snapshot, and restarts the window at the
     * current time. currentState itself is left alone, but with the timestamp back at 0 the next
     * getCurrentState reports IDLE.
     */
    public void reset() {
        forwardedEvents.set(0);
        filteredEvents.set(0);
        droppedEvents.set(0);
        eventRateCalc.resetValues();
        eventRateCalc.resetPeriodStartTime();
        lastStoredRate = 0f;
        lastNotifiedStateDate.set(0);
    }
}
