/*
 * Command-line tool that prints one stored message, picked by bucket, segment offset and message
 * offset, and then the decompressed main-file segment that holds it. It parses the options, sets
 * logging, configures repository access and the reader cache, then queries a RepositoryReader over
 * the configured bucket stores. Any failure is logged, printed to standard error, and ends the
 * process with status 1.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class RepositoryInspector {

  private static final Logger logger = CustomLogger.getLogger(RepositoryInspector.class);

  public static class RepositoryInspectorOptions {
    @CliOption(shortOption = "b", longOption = "bucket", description = "Bucket Id", hasArg = true, isRequired = true)
    public String bucket;

    /**
     * All three selectors are required, so the defaults set in main are replaced whenever parsing
     * succeeds.
     */
    @CliOption(shortOption = "s", longOption = "segment", description = "segment offset in repository", hasArg = true, isRequired = true)
    public Integer segment;

    @CliOption(shortOption = "m", longOption = "message", description = "message offset in segment", hasArg = true, isRequired = true)
    public Integer message;

    @CliOption(shortOption = "v", longOption = "verbose", description = "Dump verbose information on stdout", isRequired = false)
    public boolean verbose;

  }

  public static void main(String[] args) throws Exception {
    CommandLineAction<RepositoryInspectorOptions> cli = new CommandLineAction<>(RepositoryInspectorOptions.class, "repo-inspector",
        "Utility that inpects a repository from Log Insight repository or archived repository directories.");
    try {
      cli.handle(args);
    } catch (CommandLineOptionsException e) {
      message(e.getMessage());
      System.exit(1);
    }

    if (cli.configuration().verbose) {
      LoggingConfig.configForConsoleLogging(Level.INFO);
    } else {
      LoggingConfig.manuallyConfigureDefaultLogger(Level.FATAL, "/dev/null");
    }

    OutputStream out;
    out = new BufferedOutputStream(System.out);

    RepositoryConfig config = ConfigReader.getConfigSection(RepositoryConfig.class);

    RepositoryAccessUtils.configure(config);

    // The cache is set up before the reader is built, in the same order as the exporter.
    RepositoryReader.initCache(config);

    RepositoryReader reader = new RepositoryReader(new FSRepositoryStore(RepositoryAccessUtils.getBucketStoreLocations()));

    String bucket = "0";
    int segment = 0;
    int messageId = 0;

    if (cli.optionsDb().isOptionPresentByField("bucket")) {
      bucket = cli.configuration().bucket;
    }

    if (cli.optionsDb().isOptionPresentByField("segment")) {
      segment = cli.configuration().segment;
    }

    if (cli.optionsDb().isOptionPresentByField("message")) {
      messageId = cli.configuration().message;
    }

    BucketId bucketId = new BucketId(bucket, 0);

    try {
      // The callback prints each message it receives and returns true.
      reader.getMessage(new BucketId(bucket, 0), segment, messageId, (LogMessage m) -> {
        System.out.println(m.toString());
        return true;
      });
    } catch (Exception e) {
      logger.error("Exception", e);
      message (e.getMessage());
      System.exit(1);
    }

    // Whole segment at the same offset in the bucket's main file.
    RepositoryReader.DecompressedSegment seg = reader.getDecompressedSegmentInMain(bucketId, segment);

    try {
      System.out.println(seg.toString());
    } catch (Exception e) {
      logger.error("Exception", e);
      message (e.getMessage());
      System.exit(1);
    } finally {
      if (seg != null) {
        seg.release();
      }
    }
    System.exit(0);
  }

  private static void message(String msg) {
    System.err.println(msg);
  }
}
