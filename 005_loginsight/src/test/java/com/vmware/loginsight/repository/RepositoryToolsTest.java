package com.vmware.loginsight.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.LogAnalyticsTestBase;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.importer.LogImporterTestBase;
import com.vmware.loginsight.ingestion.misc.ProcessorCLI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/**
 * The repository tools on a bucket the importer wrote: RepositoryChecker finds bytes appended to
 * the main file and cuts them off, RepositoryRewriter shifts the bucket's messages to a new end
 * time, and ProcessorCLI reads the rewritten bucket through a mutator.
 */
public class RepositoryToolsTest extends LogImporterTestBase {

    @Test
    public void checksFixesRewritesAndProcessesAnImportedBucket() throws Exception {
        writeLogFile("tools.log", 250);
        importLogFromPath(FileUtils.join(tempPath, "tools.log"));
        repoWriter.close();

        BucketId bucket = LogAnalyticsTestBase.newBucketId(0);
        RepositoryChecker checker = new RepositoryChecker(repoStore);
        assertTrue(checker.check(bucket).clean);

        File bucketDir = new File(FileUtils.join(projectsRoot.getAbsolutePath(), "cidata", "store", bucket.getUuid(), "repository"));
        File main = new File(bucketDir, new RepositoryFileNames().main());
        long length = main.length();
        Files.write(main.toPath(), "corrupt".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        RepositoryChecker.CheckResult corrupt = checker.check(bucket);
        assertFalse(corrupt.clean);
        checker.fix(corrupt);
        assertEquals(length, main.length());
        assertTrue(checker.check(bucket).clean);

        // The rewriter reads the repository settings from the install root's default settings.
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        File output = new File(tempDir, "rewritten");
        output.mkdir();
        RepositoryRewriter.main(new String[] {"-d", bucketDir.getPath(), "-t", "2030-01-01T00:00:00.000+0000", output.getPath()});
        long endTime = RepositoryRewriter.DATE_FORMAT.parse("2030-01-01T00:00:00.000+0000").getTime();
        File rewritten = new File(output, bucketDir.getName());
        int count = 0;
        for (LogMessage m : new RepositoryStream(rewritten.getPath())) {
            assertEquals(endTime, m.getTimestamp());
            count++;
        }
        assertEquals(250, count);

        File printed = new File(tempDir, "processed.txt");
        ProcessorCLI.main(new String[] {"-d", rewritten.getPath(), "-M", "com.vmware.loginsight.ingestion.leo.LeoSimpleProcessor",
                "-o", printed.getPath()});
        assertEquals("Num Event Types = 1", new String(Files.readAllBytes(printed.toPath()), StandardCharsets.UTF_8).trim());
    }
}
