/*
 * Round-trips 28000 bytes of repeated log text (28 bytes times 1000) through LogCompressor, and
 * checks that the first half of the compressed bytes decompresses to null instead of throwing, all
 * within ten seconds.
 */
package com.vmware.loginsight.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class LogCompressorTest {

    @Test(timeout = 10000)
    public void cutShortDataGivesNullAndWholeDataRoundTrips() {
        byte[] text = "disk /var is full on host-1\n".repeat(1000).getBytes(StandardCharsets.UTF_8);
        byte[] compressed = LogCompressor.compress(text);

        assertArrayEquals(text, LogCompressor.decompress(compressed));
        assertNull(LogCompressor.decompress(Arrays.copyOf(compressed, compressed.length / 2)));
    }
}
