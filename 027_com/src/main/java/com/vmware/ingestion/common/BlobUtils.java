package com.vmware.ingestion.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class BlobUtils {

    /**
     * Returns the GZIP-compressed UTF-8 bytes of the given string, using the fastest
     * compression level.
     */
    public static byte[] compress(final String json) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try (GZIPOutputStream output = new GZIPOutputStream(bas) {
            {
                // def is the stream's own Deflater. Setting its level in an instance initializer
                // applies it before any data is written.
                def.setLevel(Deflater.BEST_SPEED);
            }
        }) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // The stream has already been closed here, so the GZIP trailer is in the buffer.
        return bas.toByteArray();
    }

    /**
     * Returns the GZIP-compressed form of the given byte range, using the fastest
     * compression level.
     */
    public static byte[] compress(byte[] b, int off, int len) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try (GZIPOutputStream output = new GZIPOutputStream(bas) {
            {
                def.setLevel(Deflater.BEST_SPEED);
            }
        }) {
            output.write(b, off, len);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return bas.toByteArray();
    }

}
