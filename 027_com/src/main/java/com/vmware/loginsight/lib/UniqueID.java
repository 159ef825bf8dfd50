package com.vmware.loginsight.lib;

import java.io.Serializable;
import java.util.Random;

/**
 * Generates a unique ID by combining current time and a random number.
 * Having a toString() that concatenates both makes it possible
 * to identify problems in the log with a call stack.
 *
 */
public class UniqueID implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Random randomGen = new Random();

    public final long time;
    public final long random;

    public UniqueID() {
        time = System.currentTimeMillis();
        random = randomGen.nextLong();
    }

    /**
     * This overloads rather than overrides equals(Object), so collections still compare UniqueID
     * objects by identity.
     */
    public boolean equals(UniqueID other) {
        return other != null && time == other.time && random == other.random;
    }

    @Override
    public int hashCode() {
        // Hashes the "time:random" form, so the hash depends on both fields, as equals does.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return time + ":" + random;
    }

    public static String currentString() {
        // Returns the literal string "null" when nothing has been pushed on this thread.
        UniqueID uniqueID = threadLocalStack.peek();
        return uniqueID != null ? uniqueID.toString() : "null";
    }

    public final static ThreadLocalStack<UniqueID> threadLocalStack = new ThreadLocalStack<UniqueID>();
}
