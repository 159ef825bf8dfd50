package com.vmware.loginsight.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.LogAnalyticsTestBase;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.importer.LogImporterTestBase;
import com.vmware.loginsight.ingestion.misc.ProcessorCLI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

/**
 * The repository tools on a bucket the importer wrote: RepositoryChecker finds bytes appended to
 * the main file and cuts them off, RepositoryRewriter shifts the bucket's messages to a new end
 * time, and ProcessorCLI reads the rewritten bucket through a mutator. Tools whose main ends with
 * System.exit run in a JVM of their own on the test's projects root.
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

    @Test
    public void rewritesBucketsBesideTheOutputFolderFiles() throws Exception {
        List<BucketId> buckets = importBuckets(2, 250);
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        File output = new File(tempDir, "rewritten");
        output.mkdir();
        File kept = new File(output, "kept.txt");
        FileUtils.writeStringToFile("kept", kept);

        RepositoryRewriter.main(new String[] {"-b", buckets.get(0).getUuid() + "," + buckets.get(1).getUuid(),
                "-t", "2030-01-01T00:00:00.000+0000", output.getPath()});
        assertTrue(kept.exists());
        for (BucketId b : buckets) {
            int count = 0;
            for (LogMessage m : new RepositoryStream(new File(output, b.getUuid()).getPath())) {
                count++;
            }
            assertEquals(250, count);
        }
    }

    @Test
    public void validatorReindexReaddsTheBucketsMessages() throws Exception {
        BucketId bucket = importBuckets(1, 250).get(0);
        runTool("com.vmware.loginsight.analytics.IndexDirectoryValidator", "-R");
        assertEquals(250, indexedMessages(bucket));
    }

    /**
     * Enough messages for a replay of many segments, so any still queued when the index is
     * committed would be missing from the count; such a loss depends on timing, so it may not show
     * on every run.
     */
    @Test
    public void checkerReindexIndexesEveryMessage() throws Exception {
        BucketId bucket = importBuckets(1, 20000).get(0);
        new RepositoryChecker(repoStore).fixIndex(bucket);
        assertEquals(20000, indexedMessages(bucket));
    }

    @Test
    public void exporterPrintsTheTopClustersAfterMessagesOnStandardOutput() throws Exception {
        BucketId bucket = importBuckets(1, 250).get(0);
        String out = runTool("com.vmware.loginsight.repository.RepositoryExporter", "-b", bucket.getUuid(), "-t", "3", "-");
        assertTrue(out, out.startsWith("Message 0"));
        assertTrue(out, out.contains("Total number of clusters: "));
        // The bucket's one cluster is more than 90 %: nothing printed, and the share says so.
        out = runTool("com.vmware.loginsight.repository.RepositoryExporter", "-b", bucket.getUuid(), "-p", "90", "-");
        assertTrue(out, out.endsWith("The printed message clusters takes 0.00% of the total volume"));
    }

    /**
     * Imports a bucket of n messages with an empty index folder, copies it to further buckets and
     * lists them all in the bucket index.
     */
    private List<BucketId> importBuckets(int count, int n) throws Exception {
        writeLogFile("tools.log", n);
        importLogFromPath(FileUtils.join(tempPath, "tools.log"));
        repoWriter.close();
        File store = new File(FileUtils.join(projectsRoot.getAbsolutePath(), "cidata", "store"));
        List<BucketId> buckets = new ArrayList<>();
        BucketIndex index = new BucketIndex(true);
        for (int i = 0; i < count; i++) {
            BucketId b = LogAnalyticsTestBase.newBucketId(i);
            if (i > 0) {
                FileUtils.copyFiles(new File(store, buckets.get(0).getUuid()), new File(store, b.getUuid()));
            }
            new File(store, b.getUuid() + "/index").mkdirs();
            index.addNewBucket(b);
            buckets.add(b);
        }
        index.close();
        return buckets;
    }

    /**
     * Documents in the bucket's index less the one the index writer adds to prefill the taxonomy.
     */
    private static int indexedMessages(BucketId bucket) throws Exception {
        File index = new File(FileUtils.join(projectsRoot.getAbsolutePath(), "cidata", "store", bucket.getUuid(), "index"));
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(index))) {
            return reader.numDocs() - 1;
        }
    }

    /**
     * Runs a tool's main as a user would, with the repository settings of the install root, and
     * returns what it wrote to standard output.
     */
    private static String runTool(String tool, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-DLOGINSIGHT_HOME=" + new File("027_com").getAbsolutePath(), tool));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PROJECTS_ROOT", projectsRoot.getAbsolutePath());
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
