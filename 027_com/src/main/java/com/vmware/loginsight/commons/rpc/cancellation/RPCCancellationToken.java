package com.vmware.loginsight.commons.rpc.cancellation;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Request token derived from a client ID and a sequence number.
 */
public class RPCCancellationToken {

    /**
     * Drops sign extension. A byte of -1 becomes 0xFF, not 0xFFFFFFFFFFFFFFFF.
     */
    private final long mask = 0xFF;

    /**
     * The hexadecimal string form of the token hash.
     * Calculated in the constructor.
     */
    public final String value;

    /**
     * Unique token reference number, no duplicates within this client.
     */
    public final long seq;

    /**
     * Unique ID for this node or JVM.
     */
    public final String clientID;

    /**
     * Construct a new client token for the specified ID and sequence number.
     */
    public RPCCancellationToken(String id, long sequenceNumber) {
        this.clientID = id;
        this.seq = sequenceNumber;
        long h = hash();
        // Lowercase hex with no leading zeros, so the length varies. The same id and sequence
        // always give the same value.
        value = Long.toString(Math.abs(h), 16);
    }

    public static String generateClientID() {
        // Random UUID, so each call gives a new client ID.
        return UUID.randomUUID().toString();
    }

    // Hash is built from the first 8 bytes of the digest
    private long hash() {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
        }
        catch (Exception e) {
            throw new IllegalStateException("SHA1 has algorithm not available.");
        }
        // incorporate this client into the hash
        md.update(
                (this.clientID + " || " + Long.toString(this.seq)).getBytes()
        );
        // Only the first 8 of the 20 digest bytes are used, packed big-endian into the long.
        byte[] d = md.digest();
        return (((long) d[0] & mask) << 56) |
                (((long) d[1] & mask) << 48) |
                (((long) d[2] & mask) << 40) |
                (((long) d[3] & mask) << 32) |
                (((long) d[4] & mask) << 24) |
                (((long) d[5] & mask) << 16) |
                (((long) d[6] & mask) << 8 ) |
                ((long) d[7] & mask);
    }
}
