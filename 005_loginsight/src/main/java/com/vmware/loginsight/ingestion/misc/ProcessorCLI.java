/*
 * Replays a stored log bucket through a chosen set of message mutators and observers and reports
 * throughput. validate opens the bucket directory as a stream of LogMessage and creates each named
 * processor by reflection, so it must run before run. run cuts the stream into batches, sends each
 * batch through processMessages, and prints a count and rate. At the end, every processor that
 * implements Printable writes its state to stdout or to the file given by the output option.
 */
package com.vmware.loginsight.ingestion.misc;

import com.vmware.loginsight.commons.Printable;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.SimpleCLI;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.repository.RepositoryStream;
import com.vmware.loginsight.spock.util.Stream;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * invoke MessagesMutator or MessagesObserver to process archived bucket data
 */
public class ProcessorCLI extends SimpleCLI<ProcessorCLI> {

    /**
     * Default for the batch option; each call to processMessages gets this many messages, except
     * the last call, which may get fewer.
     */
    private final static int BATCH_SIZE = 1000;

    @CliOption(shortOption = "d", longOption = "directory", description = "input archived bucket directory (support data.blob or raw text file)",
            hasArg = true, isRequired = true)
    public String bucketDir;

    @CliOption(shortOption = "M", longOption = "mutators", description = "list of mutator classes that " +
            "extends AbstractLogMessagesMutator (delimited by comma and apply by order)", hasArg = true, isRequired = false)
    public String mutators = null;

    @CliOption(shortOption = "O", longOption = "observers", description = "list of observer classes that " +
            "extends AbstractLogMessagesObserver (delimited by comma and  apply by order)", hasArg = true, isRequired = false)
    public String observers = null;

    @CliOption(shortOption = "b", longOption = "batch", description = "number of messages to process per batch (default 1000)",
            hasArg = true, isRequired = false)
    public int batchSize = BATCH_SIZE;

    @CliOption(shortOption = "o", longOption = "output", description = "output file " +
            "(default stdout)", hasArg = true, isRequired = false)
    public String outputFileName = null;

    /**
     * Set by validate from the directory option and read once by run, so run needs validate to
     * have finished first.
     */
    private Stream<LogMessage> repoStream;

    /**
     * Kept in the order the names appear in the mutators option, and applied in that order to
     * every batch.
     */
    private List<AbstractLogMessagesMutator> mutatorList = new ArrayList<>();

    private List<AbstractLogMessagesObserver> observerList = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        ProcessorCLI cli = new ProcessorCLI();
        cli.run(ProcessorCLI.class, "Utility for invoking MessagesMutator or MessagesObserver", args);
    }

    @Override
    protected ProcessorCLI validate() {
        try {
            // An unreadable directory stops validation with an unchecked exception that keeps only
            // the directory in its message.
            repoStream = load(bucketDir);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read from bucket dir: " + bucketDir);
        }

        // search for mutator class
        if (mutators != null) {
            for (String mutator : parseProcessorList(mutators)) {
                try {
                    // The class is loaded from the fully qualified name and built with its public
                    // no-argument constructor. A missing class, a failed constructor or a class of
                    // the wrong type all end up in the catch below.
                    Class<?> mutatorClass = Class.forName(mutator);
                    Object processor = mutatorClass.newInstance();
                    if (processor instanceof AbstractLogMessagesMutator) {
                        mutatorList.add((AbstractLogMessagesMutator) processor);
                    } else {
                        // A class that loads but is not a mutator is reported as not found, so the
                        // user sees the same message as for a missing class.
                        throw new ClassNotFoundException("No mutator class found");
                    }

                } catch (Exception e) {
                    // The first bad name aborts validation, so no mutator list with only some
                    // entries is left in use.
                    throw new RuntimeException("No mutator class found: " + mutator, e);
                }
            }
        }

        // search for observer class
        if (observers != null) {
            // Observers are resolved the same way as mutators, and their list order is the order
            // they see each batch.
            for (String observer : parseProcessorList(observers)) {
                try {
                    Class<?> observerClass = Class.forName(observer);
                    Object processor = observerClass.newInstance();
                    if (processor instanceof AbstractLogMessagesObserver) {
                        observerList.add((AbstractLogMessagesObserver) processor);
                    } else {
                        throw new ClassNotFoundException("No observer class found");
                    }

                } catch (Exception e) {
                    throw new RuntimeException("No observer class found: " + observer, e);
                }
            }
        }
        return this;
    }

    /**
     * Collects messages until the list holds exactly batchSize, processes and clears it, and keeps
     * a running count of every message read. The durations returned by processMessages add up to
     * the time spent in processing only, so reading the stream is not counted in the rate.
     */
    protected void run() throws Exception {
        List<LogMessage> messageList = new ArrayList<>();
        long count = 0;
        long totalDuration = 0;
        for (LogMessage msg : repoStream) {
            messageList.add(msg);
            // The size is compared with ==, so the list is flushed at the exact moment it reaches
            // batchSize and never grows past it.
            if (messageList.size() == batchSize) {
                totalDuration += processMessages(messageList);
                messageList.clear();
            }
            count++;
        }
        // Flushes the messages left after the loop; with 2500 messages and a batch of 1000 this
        // processes the last 500.
        totalDuration += processMessages(messageList);

        // totalDuration is in nanoseconds. With 5000 events in 2,500,000,000 ns it prints 2500
        // milliseconds, and the rate is 1,000,000,000 × 5000 / 2,500,000,000 = 2000 events/sec.
        System.out.println(String.format("Processed %d events in %d milliseconds.\n" +
                        "Process rate: %d events/secs.", count,
                        totalDuration / TimeUnit.MILLISECONDS.toNanos(1),
                        (TimeUnit.SECONDS.toNanos(1) * count) / totalDuration));

        // print result
        PrintStream outputStream;
        // Without the output option the results go to the same stdout as the rate line above.
        if (outputFileName == null) {
            outputStream = System.out;
        } else {
            outputStream = new PrintStream(outputFileName);
        }

        try {
            for (AbstractLogMessagesMutator mutator : mutatorList) {
                if (mutator instanceof Printable) {
                    ((Printable) mutator).print(outputStream);
                }
            }

            for (AbstractLogMessagesObserver observer : observerList) {
                if (observer instanceof Printable) {
                    ((Printable) observer).print(outputStream);
                }
            }
        } finally {
            // Only a stream this method opened is closed, so System.out stays usable for the rest
            // of the process.
            if (outputStream != System.out) {
                outputStream.close();
            }
        }
    }

    /**
     * Returns the elapsed nanoseconds for one batch. Each mutator's return value replaces the
     * list, so the next mutator and then the observers see the changed messages. The same mutators
     * run again after the observers, called with a different integer pair.
     */
    private long processMessages(List<LogMessage> messages) {
        long start = System.nanoTime();
        // pass by mutators
        for (AbstractLogMessagesMutator mutator : mutatorList) {
            // Each mutator gets the pair (Integer.MIN_VALUE, 10000) in this pass and (10001,
            // Integer.MAX_VALUE) in the pass after the observers; the two pairs leave no integer
            // between them uncovered.
            messages = mutator.mutate(messages, new Pair<>(Integer.MIN_VALUE, 10000));
        }

        // pass by observers
        for (AbstractLogMessagesObserver observer : observerList) {
            // Observers get the list as the first mutator pass left it, and their results do not
            // go back into the list.
            observer.observe(messages);
        }

        // pass by mutators for the remaining range
        for (AbstractLogMessagesMutator mutator : mutatorList) {
            messages = mutator.mutate(messages, new Pair<>(10001, Integer.MAX_VALUE));
        }

        // Measured with nanoTime, so the result is a duration that wall-clock changes cannot
        // affect.
        return System.nanoTime() - start;
    }

    /**
     * Parse processor name string into a list.
     *
     * @param input comma-delimited processor names
     * @return List of trimmed processor names
     */
    private List<String> parseProcessorList(String input) {
        // A null or empty input gives an empty list, and validate then adds no processors.
        List<String> processorList = new ArrayList<>();
        if (StringUtils.notEmpty(input)) {
            String[] pList = input.split(",");
            for (String processor : pList) {
                // Each piece is trimmed and kept only if StringUtils.notEmpty accepts it, so "a.B
                // , c.D" gives ["a.B", "c.D"] in input order.
                processor = processor.trim();
                if (StringUtils.notEmpty(processor)) {
                    processorList.add(processor);
                }
            }
        }
        return processorList;
    }

    /**
     * The bucket is read through RepositoryStream; the directory option describes it as supporting
     * data.blob or raw text input.
     */
    private Stream<LogMessage> load(String bucketDir) throws IOException {
        return new RepositoryStream(bucketDir);
    }
}
