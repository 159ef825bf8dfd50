/*
 * Gives LogArchiveIterator a plain text file, expects it to be rejected with an ArchiveException,
 * and then checks through /proc/self/fd that no open descriptor of this process still points to
 * that file. The check depends on Linux's /proc.
 */
package com.vmware.loginsight.ingestion.importer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.vmware.loginsight.logparser.LogTypeParser;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.apache.commons.compress.archivers.ArchiveException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogArchiveIteratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileOfUnsupportedFormatIsClosed() throws Exception {
        File plain = folder.newFile("plain.log");
        Files.write(plain.toPath(), "just a log line\n".getBytes("UTF-8"));
        try {
            new LogArchiveIterator(plain, new LogTypeParser());
            fail("a plain file is no archive");
        } catch (ArchiveException expected) {
        }
        // Each entry in /proc/self/fd is a symbolic link to what that descriptor has open.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(plain.toPath());
                } catch (Exception e) {
                    // A descriptor that closes between listing and reading, or that cannot be
                    // read, counts as no match.
                    return false;
                }
            }));
        }
    }
}
