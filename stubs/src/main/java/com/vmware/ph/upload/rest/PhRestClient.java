/*
 * Stand-in for the phone-home client library's PhRestClient, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 * Uploads go to <folder>/<collector id>/<collection id>.json.gz; a manifest is read from
 * <folder>/<collector id>/manifest.json when that file exists.
 */
package com.vmware.ph.upload.rest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.entity.ContentProducer;

public class PhRestClient {
    private final File folder;

    public PhRestClient(File folder) {
        this.folder = folder;
    }

    public String getManifest(String collectorId, String instanceId) throws IOException {
        File manifest = new File(new File(folder, collectorId), "manifest.json");
        return manifest.exists() ? new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8) : null;
    }

    public void send(String collectorId, String instanceId, ContentProducer content, long sizeInBytes,
            boolean gzipped, String collectionId) throws IOException {
        File dir = new File(folder, collectorId);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create upload folder " + dir);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, collectionId + (gzipped ? ".json.gz" : ".json")))) {
            content.writeTo(out);
        }
    }

    public void close() {
    }
}
