/*
 * Remembers, per event id, the millisecond time it was last seen, and prunes entries older than a
 * given number of days. It is persisted through Java serialization with custom
 * writeObject/readObject. readObject also migrates the older set-of-ids format into the map.
 * deserialize reads only through an allow-list of classes.
 */
package com.vmware.loginsight.alerts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang3.SerializationException;

public class AlertState implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * Kept only for the serialized form: writeObject always writes it, and readObject empties it
     * after moving its ids into the map.
     */
    @Deprecated
    private Set<String> eventIds = new HashSet<String>();

    private Map<String, Long> lastSeenTimestampByEventId = new HashMap<>();
    /**
     * Never written by writeObject, so after deserialization it is true only when the stream
     * carried a non-empty legacy id set.
     */
    private boolean schemaUpgraded = false;

    public void clearOldEventTypes(int olderThanInDays) {
        // Builds a new map with only the entries whose age is below the limit; with 7 days, an
        // entry stamped 8 days ago is dropped. The field is replaced, so a map obtained earlier
        // from the getter is not pruned.
        lastSeenTimestampByEventId = lastSeenTimestampByEventId.entrySet().stream()
            .filter(entry-> (System.currentTimeMillis() - entry.getValue()) < TimeUnit.DAYS.toMillis(olderThanInDays))
            .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
    }

    public boolean isSchemaUpgraded() {
        return schemaUpgraded;
    }

    public void setSchemaUpgraded(boolean schemaUpgraded) {
        this.schemaUpgraded = schemaUpgraded;
    }

    public Map<String, Long> getLastSeenTimestampByEventId() {
        return lastSeenTimestampByEventId;
    }

    public void setLastSeenTimestampByEventId(Map<String, Long> lastSeenTimestampByEventId) {
        this.lastSeenTimestampByEventId = lastSeenTimestampByEventId;
    }

    /**
     * Field order is the wire format: the legacy set first, then the map, and readObject reads
     * them back in that order.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(eventIds);
        stream.writeObject(lastSeenTimestampByEventId);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        this.eventIds = (Set<String>) stream.readObject();
        try {
            this.lastSeenTimestampByEventId = (Map<String, Long>) stream.readObject();
        } catch (OptionalDataException e) {
            // A stream in the older format ends after the set, so reading the map hits block data
            // and the map starts empty.
            this.lastSeenTimestampByEventId = new HashMap<>();
        }

        // We may have upgraded from an old format before the lastSeenTimestamp introduction. Migrate old runtime to new representation
        if (!this.eventIds.isEmpty()) {
            schemaUpgraded = true;
            if (!this.eventIds.isEmpty()) {
                // Migrated ids get the current time, so they survive pruning for the full
                // retention window from now.
                this.eventIds.forEach(eventId -> this.lastSeenTimestampByEventId.put(eventId, System.currentTimeMillis()));
                this.eventIds.clear();
            }
        }
    }

    public static byte[] serialize(AlertState obj) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(obj);
        return b.toByteArray();
    }

    public static AlertState deserialize(byte[] bytes) {
        AlertState alertState = null;
        try (ValidatingObjectInputStream in = new ValidatingObjectInputStream(new ByteArrayInputStream(bytes))) {
            // Only these classes may appear in the stream; any other class, including a map that
            // is not a HashMap set through the setter, is rejected and surfaces as
            // SerializationException.
            in.accept(AlertState.class, HashMap.class, HashSet.class, Long.class, Number.class);
            alertState = (AlertState) in.readObject();
        } catch (ClassNotFoundException classNotFoundException) {
            throw  new SerializationException(classNotFoundException);
        } catch (IOException ioException) {
            throw new SerializationException(ioException);
        }
        return alertState;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lastSeenTimestampByEventId == null) ? 0 : lastSeenTimestampByEventId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AlertState other = (AlertState) obj;
        if (lastSeenTimestampByEventId == null) {
            if (other.lastSeenTimestampByEventId != null) {
                return false;
            }
        } else if (!lastSeenTimestampByEventId.equals(other.lastSeenTimestampByEventId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AlertState [" + "lastSeenTimestampByEventId=" + lastSeenTimestampByEventId + "]";
    }
}
