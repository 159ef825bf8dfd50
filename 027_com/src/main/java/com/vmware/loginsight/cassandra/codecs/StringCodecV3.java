/*
 * Text codec whose encode and decode convert directly between strings and the raw bytes of the
 * given charset, handling null and empty values explicitly.
 */
package com.vmware.loginsight.cassandra.codecs;

import com.datastax.oss.driver.api.core.ProtocolVersion;
import com.datastax.oss.driver.api.core.type.DataType;
import com.datastax.oss.driver.internal.core.type.codec.StringCodec;
import com.datastax.oss.protocol.internal.util.Bytes;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * StringCodec with the encoding of the V3 driver codec
 *
 */
public class StringCodecV3 extends StringCodec {
    /**
     * Kept from the constructor and used by both overrides.
     */
    private final Charset charset;


    public StringCodecV3(final DataType cqlType, final Charset charset) {
        super(cqlType, charset);
        this.charset = charset;
    }

    @Override
    public ByteBuffer encode(final String value, final ProtocolVersion protocolVersion) {
        // Null maps to null, and an empty string gives a zero-length buffer rather than null.
        return value == null ? null : ByteBuffer.wrap(value.getBytes(this.charset));
    }

    @Override
    public String decode(final ByteBuffer bytes, final ProtocolVersion protocolVersion) {
        // A null buffer gives null and an empty buffer gives the empty string; otherwise the
        // remaining bytes are decoded with the stored charset.
        if (bytes == null)
            return null;
        else
            return bytes.remaining() == 0 ? "" : new String(Bytes.getArray(bytes), this.charset);
    }


}
