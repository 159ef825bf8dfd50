/*
 * Sets an upload folder and registers repository reader gauges with fixed values plus one rate
 * meter mark. It starts the phone-home client in its testing environment, runs the reporter once
 * and reads back the single file written. The file is decompressed when its name ends in .gz, and
 * its text must hold the stat name and a known gauge value.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.ingestion.stats.RepositoryReaderStats;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * One scheduled run of the repository stats reporter: it reads the repository reader's metrics and
 * the phone-home client writes the upload to the local upload folder.
 */
public class RepositoryStatsReporterUploadTest {

    @Test
    public void runOnceWritesUpload() throws Exception {
        Path uploads = Files.createTempDirectory("phonehome");
        // The property is set before the client is initialized at the initPhClient call, so the
        // upload folder is already in place when the client is built.
        System.setProperty("ph.upload.dir", uploads.toString());
        // The value 41 is the one the final check looks for in the upload text.
        RepositoryReaderStats.makeGauge(RepositoryReaderStats.REPO_CACHE_HITS, () -> 41L);
        RepositoryReaderStats.makeGauge(RepositoryReaderStats.REPO_CACHE_MISSES, () -> 2L);
        RepositoryReaderStats.makeGauge(RepositoryReaderStats.REPO_CACHE_ENTRIES, () -> 5L);
        RepositoryReaderStats.makeRateMeter("repo-not-found-hit").mark();
        BasePHReporter.initPhClient(UploadServiceBuilder.Environment.TESTING);

        new RepositoryStatsReporter().call();

        List<Path> files;
        try (Stream<Path> walk = Files.walk(uploads)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        // The file list is the failure message, so a wrong count shows what was written.
        assertTrue(files.toString(), files.size() == 1);
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        // Only names ending in .gz are decompressed; any other file is read as plain bytes.
        try (InputStream in = files.get(0).toString().endsWith(".gz")
                ? new GZIPInputStream(Files.newInputStream(files.get(0))) : Files.newInputStream(files.get(0))) {
            in.transferTo(upload);
        }
        String text = upload.toString(StandardCharsets.UTF_8.name());
        // All three strings must appear: the report name, one metric name and that metric's value.
        assertTrue(text, text.contains("li_repository_stats") && text.contains("repo-cache-hits") && text.contains("41"));
    }
}
