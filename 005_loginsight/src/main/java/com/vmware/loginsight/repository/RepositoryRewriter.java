/*
 * Command-line tool that copies repository buckets into an output directory, optionally shifting
 * message timestamps so the bucket's latest known time lands on a chosen end time. main parses and
 * checks the options and sets up the segment cache. It then calls rewriteBucket once per listed
 * bucket id and once per archived directory. rewriteBucket estimates the source time range with
 * bucketTimeRange and derives one shift from it. It then passes each segment through
 * transformMessages into a RepositoryWriter that seals the copy. The shared DATE_FORMAT parses the
 * end-time option and formats the timestamps written into message text and progress output.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.actions.commandline.CliArgument;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.store.FSRepositoryDirectory;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;
import com.vmware.loginsight.logparser.TimestampParseResult;
import com.vmware.loginsight.logparser.TimestampParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;

/**
 * Use this CLI to modify timestamps of raw messages from the original Log Insight repository.
 *
 */
public class RepositoryRewriter {

    /**
     * Option holder filled by CommandLineAction from the annotations; buckets and directories may
     * be given together, and leaving out end-time copies messages with their timestamps unchanged.
     */
    public static class RepositoryRewriterOptions {
        @CliArgument(name="output-dir", description="Directory to save the rewritten repository buckets.")
        public String output;

        @CliOption(shortOption="b", longOption="buckets", description="Comma separated list of bucket IDs to be rewritten", hasArg=true, isRequired=false)
        public String buckets;

        @CliOption(shortOption="d", longOption="directories", description="Comma separated list of archived repository directories to be rewritten (each directory is a repository bucket)", hasArg=true, isRequired=false)
        public String directories;

        /**
         * Parsed with DATE_FORMAT in main; text that does not match the pattern makes parse throw
         * and ends the program.
         */
        @CliOption(shortOption="t", longOption="end-time", description="Shift the timestamps of the messages so that approximately the latest message app" +
                "has this timestamp. Use ISO8601 timestamp format: " + DATE_FORMAT_STRING + " E.g. 2013-06-26T10:01:05.252-0700", hasArg=true, isRequired=false)
        public String endTime;
    }

    private static void message(String msg) {
        System.err.println(msg);
    }

    protected final static String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Formats times as 28-character strings such as 2013-06-26T10:01:05.252-0700, in the JVM's
     * default time zone; transformMessages writes this string into message text.
     */
    protected final static SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat(DATE_FORMAT_STRING);

    /**
     * Widens tr in place to cover each message's timestamp; the caller seeds an inverted range so
     * the first message sets both ends.
     */
    private static void populateTimeRange(List<LogMessage> messages, TimeRange tr) {
        for (LogMessage m : messages) {
            if (m.getTimestamp() < tr.getFrom()) {
                tr.setFrom(m.getTimestamp());
            }
            if (m.getTimestamp() > tr.getTo()) {
                tr.setTo(m.getTimestamp());
            }
        }
    }

    /**
     * Estimates a bucket's time range from just two segments: the first one and the newest one.
     * The newest is the partial segment if there is one, otherwise the segment located through the
     * main file's trailer. Middle segments are not read, so the end-time shift is approximate.
     */
    private static TimeRange bucketTimeRange(RepositoryStore store, RepositoryReader reader, BucketId bucketId)
            throws IOException {
        // Long.MAX_VALUE and Long.MIN_VALUE start an empty range; if neither segment holds
        // messages the result keeps from greater than to.
        TimeRange timeRange = new TimeRange(Long.MAX_VALUE, Long.MIN_VALUE);

        // retrieve the first segment

        RepositoryReader.SegmentAndPosition seg;

        seg = reader.getSegmentAndPosition(bucketId, RepositoryWriter.HEADER_LENGTH);
        populateTimeRange(seg.messages, timeRange);

        // if there is a partial segment, use it instead of reading the trailer
        long mainLength = reader.getBucketFileLength(bucketId, reader.repoFileNames.main());
        // A non-null result means there is data past the main file's length, which holds the
        // newest messages.
        seg = reader.tryRetrieveFromPartialSegment(bucketId, mainLength);

        if (seg != null) {
            populateTimeRange(seg.messages, timeRange);
        } else {
            RepositoryDirectory bucketDir = store.getDirectory(bucketId);

            // The main file ends with an 8-byte long that is used as the start position of its
            // last segment.
            final long TRAILER_LEN = 8;

            IndexInput input = null;
            try {
                input = bucketDir.openInput(reader.repoFileNames.main(), IOContext.READ);

                // read the trailing long of the main file
                input.seek(input.length() - TRAILER_LEN);
                long checksum = input.readLong();

                // retrieve the last segment
                seg = reader.getSegmentAndPosition(bucketId, checksum);
                populateTimeRange(seg.messages, timeRange);
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        }

        return timeRange;
    }

    /**
     * Writes a copy of bucketId under output, reading through repoReader from originalStore and
     * writing through a fresh store rooted at output; a negative newEndTime keeps the shift at
     * zero.
     */
    private static void rewriteBucket(RepositoryStore originalStore, RepositoryReader repoReader,
                                      BucketId bucketId, long newEndTime, File output) throws Exception {
        // An empty subDir places the bucket folder directly inside output.
        RepositoryStore store = new FSRepositoryStore(Arrays.asList(output.getAbsolutePath())) {
            // write the bucket directly into the output directory
            @Override
            protected String subDir() { return ""; }
        };
        // Only the bucket's own folder is cleared, so the writer starts with nothing left from an
        // earlier run; the bucket is added before its directory is resolved for the message.
        FileUtils.deleteFile(new File(output, bucketId.getUuid()));
        store.addBucket(bucketId);

        message("Rewriting " + bucketId.getUuid() + " to " + store.getDirectory(bucketId));

        TimeRange timeRange = bucketTimeRange(originalStore, repoReader, bucketId);
        message(String.format("Time range of the original data: %s to %s",
                              DATE_FORMAT.format(new Date(timeRange.getFrom())),
                              DATE_FORMAT.format(new Date(timeRange.getTo()))));

        long delta = 0;
        if (newEndTime >= 0) {
            // Example: a latest original time of 1,000,000 ms and an end time of 4,600,000 ms give
            // delta 3,600,000, printed as 1.0 hours; a negative delta moves messages back.
            delta = newEndTime - timeRange.getTo();
            message(String.format("Shifting timestamps by %.1f hours.", delta / 1000.0 / 3600));
        }

        RepositoryWriter writer = new RepositoryWriter(store);
        try {
        // The writer must target the bucket just added to the output store before writeMessages is
        // called.
        writer.setCurrentBucketId(bucketId);

        long mainLength = repoReader.getBucketFileLength(bucketId, repoReader.repoFileNames.main());
        long pos = RepositoryWriter.HEADER_LENGTH;

        TimestampParser timestampParser = new TimestampParser();

        // read all segments from the original store
        while (pos < mainLength) {
            RepositoryReader.SegmentAndPosition r = repoReader.getSegmentAndPosition(bucketId, pos);
            if (r == null) {
                break;
            }

            pos = r.endPos;

            transformMessages(r.messages, delta, timestampParser);
            writer.writeMessages(r.messages);
        }

        // try reading the partial segment
        RepositoryReader.SegmentAndPosition partial = repoReader.tryRetrieveFromPartialSegment(bucketId, mainLength);
        if (partial != null) {
            transformMessages(partial.messages, delta, timestampParser);
            writer.writeMessages(partial.messages);
        }

        // seal the bucket
        writer.seal(bucketId, null);
        } finally {
            writer.close();
        }
    }

    /**
     * Changes messages in place. Each timestamp gets delta added. When delta is non-zero, the
     * timestamp the parser locates in the text is replaced with the new time in DATE_FORMAT,
     * whatever its original format. Fields starting after the old timestamp's start move by the
     * length change. Example: replacing a 15-character timestamp at 0 to 15 gives posDelta 28 - 15
     * = 13, so a field at 20 moves to 33.
     */
    private static void transformMessages(List<LogMessage> messages, long delta, TimestampParser timestampParser) {
        for (LogMessage m : messages) {
            // fix the timestamp field
            m.setTimestamp(m.getTimestamp() + delta);

            // fix the timestamp found in the text
            if (delta != 0) {
                String text = m.getOriginalText();
                TimestampParseResult r = timestampParser.parseTimestamp(text);
                if (r.succeed) {
                    String ts = DATE_FORMAT.format(new Date(m.getTimestamp()));

                    // fix the text
                    text = text.substring(0, r.startPos) + ts + text.substring(r.endPos);

                    // adjust timestamp fields
                    if ((r.endPos - r.startPos) != ts.length()) {
                        // shift the start positions of fields after the timestamp
                        if (m.isSetFields()) {
                            int posDelta = ts.length() - (r.endPos - r.startPos);
                            for (Map.Entry<String, LogField> e : m.getFields().entrySet()) {
                                if (e.getValue().getStartPosition() > r.startPos) {
                                    e.getValue().setStartPosition(e.getValue().getStartPosition() + posDelta);
                                }
                            }
                        }
                    }
                }
                m.setOriginalText(text);
            }
        }
    }

    /**
     * Exits with status 1 on bad options or an unusable output directory, then rewrites buckets
     * and directories, in that order, into the same output.
     */
    public static void main(String[] args) throws Exception {
        CommandLineAction<RepositoryRewriterOptions> cli = new CommandLineAction<RepositoryRewriterOptions>(RepositoryRewriterOptions.class,
            "repo-rewriter",
            "Utility that modify timestamps of raw messages from Log Insight repository or archived repository directories.");
        try {
            cli.handle(args);
        } catch (CommandLineOptionsException e) {
            message(e.getMessage());
            System.exit(1);
        }

        LoggingConfig.configForConsoleLogging(Level.ERROR);

        // check cli options
        List<BucketId> buckets = new ArrayList<BucketId>();
        // Ids are checked against the bucket index's valid ids; unknown ones are reported and
        // skipped, and an id listed twice is rewritten twice, the second run replacing the first
        // output.
        if (cli.optionsDb().isOptionPresentByField("buckets")) {
            // validate the buckets exist
            BucketIndex bucketIndex = new BucketIndex(false);
            Set<String> allBucketIds = new HashSet<String>();
            for (BucketId b : bucketIndex.getValidBucketIds()) {
                allBucketIds.add(b.getUuid());
            }

            String[] ids = cli.configuration().buckets.trim().split(",");
            for (String s : ids) {
                s = s.trim();
                if (allBucketIds.contains(s)) {
                    buckets.add(new BucketId().setUuid(s.trim()));
                } else {
                    message("Ignored nonexistent bucket " + s);
                }
            }
        }

        List<File> repoDirs = new ArrayList<File>();
        if (cli.optionsDb().isOptionPresentByField("directories")) {
            String[] dirs = cli.configuration().directories.trim().split(",");
            for (String d : dirs) {
                // The canonical path makes getName return the real folder name, used as the bucket
                // id below, even for inputs such as ".".
                repoDirs.add(new File(d).getCanonicalFile());
            }
        }

        File outputDir = new File(cli.configuration().output);
        if (!outputDir.isDirectory() || !outputDir.canWrite()) {
            message("Error: " + cli.configuration().output + " is not a directory or not writable.");
            System.exit(1);
        }

        // -1 means no end time, which gives a zero shift in rewriteBucket.
        long rewriteEndTime = -1;
        if (cli.optionsDb().isOptionPresentByField("endTime")) {
            rewriteEndTime = DATE_FORMAT.parse(cli.configuration().endTime).getTime();
        }

        // Segments are read through the decompression cache, for buckets and directories alike.
        RepositoryReader.initCache(ConfigReader.getConfigSection(RepositoryConfig.class));

        // A failure in one bucket is reported and the loop continues with the next.
        if (buckets.isEmpty() != true) {
            RepositoryConfig config = ConfigReader.getConfigSection(RepositoryConfig.class);
            RepositoryAccessUtils.configure(config);
            RepositoryStore store = new FSRepositoryStore(RepositoryAccessUtils.getBucketStoreLocations());
            RepositoryReader reader = new RepositoryReader(store);

            for (BucketId b : buckets) {
                try {
                    rewriteBucket(store, reader, b, rewriteEndTime, outputDir);
                } catch (Exception e) {
                    message("Error: " + e.getMessage());
                }
            }
        }

        if (repoDirs.isEmpty() != true) {
            for (final File dir : repoDirs) {
                // This store ignores the requested id and always serves dir, so the archived
                // folder is read as the bucket named after it.
                RepositoryStore store = new FSRepositoryStore(new ArrayList<String>()) {
                    @Override
                    public RepositoryDirectory getDirectory(BucketId b) throws IOException {
                        return new FSRepositoryDirectory(dir);
                    }
                };
                RepositoryReader reader = new RepositoryReader(store);
                BucketId dummyId = new BucketId().setUuid(dir.getName());
                // An exception here is not caught, so it leaves main and the remaining directories
                // are not processed.
                rewriteBucket(store, reader, dummyId, rewriteEndTime, outputDir);
            }
        }
    }

}
