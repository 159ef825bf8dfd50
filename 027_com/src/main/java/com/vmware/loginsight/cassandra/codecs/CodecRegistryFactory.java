/*
 * Provides two codec registries for the Cassandra driver: DriverV3, built from a fixed list of
 * primitive codecs with custom ones for text, uuid, int and bigint, and DEFAULT, the driver's own
 * registry. Callers can route the same value through either one and compare the results.
 */
package com.vmware.loginsight.cassandra.codecs;

import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.api.core.type.codec.PrimitiveIntCodec;
import com.datastax.oss.driver.api.core.type.codec.PrimitiveLongCodec;
import com.datastax.oss.driver.api.core.type.codec.TypeCodec;
import com.datastax.oss.driver.api.core.type.codec.TypeCodecs;
import com.datastax.oss.driver.api.core.type.codec.registry.CodecRegistry;
import com.datastax.oss.driver.internal.core.type.codec.registry.DefaultCodecRegistry;
import com.datastax.oss.driver.shaded.guava.common.base.Charsets;

import java.util.UUID;

public class CodecRegistryFactory {

    private static final PrimitiveIntCodec INT = new IntCodecDriverV3();

    private static final PrimitiveLongCodec BIGINT = new BigIntCodecDriverV3();

    private static final TypeCodec<String> TEXTDRIVERV3 = new StringCodecV3(DataTypes.TEXT, Charsets.UTF_8);

    private static final TypeCodec<UUID> UUIDDRIVERV3 = new UuidCodecV3();

    /**
     * Text is encoded as UTF-8. Apart from the four custom codecs, every entry is one of the
     * driver's stock codecs, and the array is handed to the registry as its primitive set.
     */
    private static final TypeCodec<?>[] PRIMITIVE_CODECS_DRIVERV3 = new TypeCodec[]{TEXTDRIVERV3, UUIDDRIVERV3, TypeCodecs.TIMEUUID, TypeCodecs.TIMESTAMP, INT, BIGINT, TypeCodecs.BLOB, TypeCodecs.DOUBLE, TypeCodecs.FLOAT, TypeCodecs.DECIMAL, TypeCodecs.VARINT, TypeCodecs.INET, TypeCodecs.BOOLEAN, TypeCodecs.SMALLINT, TypeCodecs.TINYINT, TypeCodecs.DATE, TypeCodecs.TIME, TypeCodecs.DURATION, TypeCodecs.COUNTER, TypeCodecs.ASCII};

    // Immutable registry using the V3 codecs for text, uuid, int and bigint
    public static final CodecRegistry DriverV3 = new DefaultCodecRegistry("Driver_V3", PRIMITIVE_CODECS_DRIVERV3) {
        // A single-codec register call is rejected, so the registry keeps exactly the codec set
        // given above.
        public void register(TypeCodec<?> newCodec) {
            throw new UnsupportedOperationException("Error for CodecRegistryFactory.DRIVER_V3 CodecRegistry.DEFAULT is immutable");
        }
    };
    /**
     * Exposed next to DriverV3 so that routing with the driver's own codecs can be set against
     * routing with DriverV3.
     */
    public static final CodecRegistry DEFAULT = CodecRegistry.DEFAULT;
}
