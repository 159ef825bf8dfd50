/*
 * Turns byte arrays into GZIP data and back using in-memory streams only; decompress undoes
 * compress.
 */
package com.vmware.loginsight.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of byte arrays.
 */
public class CompressionUtils {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream before toByteArray writes the GZIP trailer; reading out earlier
        // would give truncated data.
        try (OutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] compressed) throws IOException {
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            // Reads to the end; input that is not GZIP data throws an IOException.
            return gzip.readAllBytes();
        }
    }
}
