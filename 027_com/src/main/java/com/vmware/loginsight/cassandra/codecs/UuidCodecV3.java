/*
 * UUID codec that writes and reads the two 64-bit halves of a UUID as one 16-byte buffer.
 */
package com.vmware.loginsight.cassandra.codecs;

import com.datastax.oss.driver.api.core.ProtocolVersion;
import com.datastax.oss.driver.internal.core.type.codec.UuidCodec;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UuidCodec with the encoding of the V3 driver codec
 *
 */
public class UuidCodecV3 extends UuidCodec {
    public UuidCodecV3() {
    }

    @Override
    public ByteBuffer encode(final UUID value, final ProtocolVersion protocolVersion) {
        if (value == null) {
            return null;
        } else {
            // Absolute puts leave the position at 0, so the returned buffer reads all 16 bytes:
            // the most significant half at offset 0 and the least at offset 8, big-endian.
            final ByteBuffer bb = ByteBuffer.allocate(16);
            bb.putLong(0, value.getMostSignificantBits());
            bb.putLong(8, value.getLeastSignificantBits());
            return bb;
        }
    }

    @Override
    public UUID decode(final ByteBuffer bytes, final ProtocolVersion protocolVersion) {
        // Reads at offsets from the current position without moving it. Null or empty input gives
        // null, and fewer than 16 remaining bytes makes getLong throw IndexOutOfBoundsException.
        return bytes != null && bytes.remaining() != 0 ? new UUID(bytes.getLong(bytes.position()), bytes.getLong(bytes.position() + 8)) : null;
    }


}
