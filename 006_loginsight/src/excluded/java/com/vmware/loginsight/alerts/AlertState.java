/*
 * Holds the last-seen time, in epoch milliseconds, for each alert event id, and turns an older
 * serialized form that only held a set of event ids into that map when it is read back. The custom
 * writeObject and readObject write and then read the legacy set first and the map second, so the
 * two must stay in the same order. serialize and deserialize wrap standard Java object
 * serialization around byte arrays. equals, hashCode and toString look only at the timestamp map.
 */
package com.vmware.loginsight.alerts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class AlertState implements Serializable {

    public static final long serialVersionUID = 1L;
    /**
     * Legacy field. readObject empties it after moving any ids into the map, but writeObject still
     * writes it first and readObject expects it first.
     */
    private @Deprecated Set<String> eventIds = new HashSet<String>();
    private Map<String, Long> lastSeenTimestampByEventId = new HashMap<>();
    /**
     * writeObject does not write this flag, so after deserialization it is true only if the stream
     * held legacy event ids.
     */
    private boolean schemaUpgraded = false;

    /**
     * Builds a new map keeping only entries whose age (current time minus the stored millis) is
     * strictly below the cutoff. With 7 days the cutoff is 604,800,000 ms, so an entry last seen 8
     * days ago is dropped and one seen 6 days ago is kept.
     */
    public void clearOldEventTypes(int olderThanInDays) {
        this.lastSeenTimestampByEventId = lastSeenTimestampByEventId.entrySet().stream()
                .filter(e -> (System.currentTimeMillis() - e.getValue()) < TimeUnit.DAYS.toMillis(olderThanInDays))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
    }

    public boolean isSchemaUpgraded() {
        return this.schemaUpgraded;
    }

    public void setSchemaUpgraded(boolean schemaUpgraded) {
        this.schemaUpgraded = schemaUpgraded;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers change this state.
     */
    public Map<String, Long> getLastSeenTimestampByEventId() {
        return this.lastSeenTimestampByEventId;
    }

    public void setLastSeenTimestampByEventId(Map<String, Long> lastSeenTimestampByEventId) {
        this.lastSeenTimestampByEventId = lastSeenTimestampByEventId;
    }

    /**
     * Writes only the two collections and calls no defaultWriteObject, so readObject must read
     * them back in exactly this order.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
        stream.writeObject(this.eventIds);
        stream.writeObject(this.lastSeenTimestampByEventId);
    }

    @SuppressWarnings("unchecked")
    private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
        // Field initializers do not run during deserialization, so both collections get their
        // values here from the stream.
        this.eventIds = (Set<String>) stream.readObject();
        try {
            this.lastSeenTimestampByEventId = (Map<String, Long>) stream.readObject();
        } catch (OptionalDataException e) {
            // This exception will occur if there is no more data in the stream,
            // e.g. for a serialized form that only holds eventIds.
            this.lastSeenTimestampByEventId = new HashMap<>();
        }

        // Upgrade path: each legacy id gets the current time as its last-seen value, the set is
        // then cleared, and schemaUpgraded records that a conversion took place.
        if (!this.eventIds.isEmpty()) {
            this.schemaUpgraded = true;
            if (!this.eventIds.isEmpty()) {
                this.eventIds.forEach(e -> this.lastSeenTimestampByEventId.put(e, System.currentTimeMillis()));
                this.eventIds.clear();
            }
        }
    }

    /**
     * Standard object serialization, which calls the private writeObject above. deserialize
     * reverses it and throws ClassCastException if the stream holds some other type.
     */
    public static byte[] serialize(AlertState obj) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(obj);
        return b.toByteArray();
    }

    public static AlertState deserialize(byte[] bytes) throws java.io.IOException, ClassNotFoundException {
        ByteArrayInputStream b = new ByteArrayInputStream(bytes);
        ObjectInputStream o = new ObjectInputStream(b);
        return (AlertState) o.readObject();
    }

    @Override
    public int hashCode() {
        // Uses only the map, like equals, so that objects that are equal have the same hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lastSeenTimestampByEventId == null) ? 0 : lastSeenTimestampByEventId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AlertState other = (AlertState) obj;
        if (lastSeenTimestampByEventId == null)
            return other.lastSeenTimestampByEventId == null;
        return lastSeenTimestampByEventId.equals(other.lastSeenTimestampByEventId);
    }

    @Override
    public String toString() {
        return "AlertState [lastSeenTimestampByEventId=" + lastSeenTimestampByEventId + "]";
    }
}
