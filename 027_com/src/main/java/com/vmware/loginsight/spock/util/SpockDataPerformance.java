/*
 * Runs a load loop against SpockData: each iteration sleeps, applies one randomly chosen change to
 * an in-memory ClusterModel or saves a generated event type, then times two SpockData calls and
 * logs the durations. pickUpdater chooses between learning a pattern, creating a cluster or
 * touching an existing one, and creation becomes rarer as the model nears the clusters limit. Each
 * timing pass refreshes the set of pending cluster guids, and the learn step consumes that set.
 * Command-line options override loop size, mix, delay, log format and Cassandra host and port.
 */
package com.vmware.loginsight.spock.util;

import com.google.common.util.concurrent.Uninterruptibles;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.SimpleColorizingCLI;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.BowFeatureVector;
import com.vmware.loginsight.spock.leo.ClusterModel;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.leo.LeoLeader;
import com.vmware.loginsight.spock.tip.Tip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * This tool performs common Spock data operations (such as updating clusters) at high frequency and measures
 * the time it takes for these operations to complete.
 */
public class SpockDataPerformance extends SimpleColorizingCLI<SpockDataPerformance> {

    public static void main (String[]args) throws Exception {
        SpockDataPerformance cli = new SpockDataPerformance();
        cli.run(SpockDataPerformance.class,
                "Utility to measure the speed of various SpockData operations",
                args);
        // CassandraClient's parallel query threads are not daemon threads, so the tool ends here.
        System.exit(0);
    }

    // -------------------------------------------------------------------------
    // Command line
    // -------------------------------------------------------------------------

    public SpockDataPerformance() throws Exception {}

    @CliOption(shortOption = "d", longOption = "description", description = "description added to all log messages (default: \"-\")", hasArg = true,
            isRequired = false)
    public String description = "-";

    @CliOption(shortOption = "u", longOption = "updates", description = "number of updates (default: 200,000)", hasArg = true,
            isRequired = false)
    public long updates = 200000;

    @CliOption(shortOption = "c", longOption = "clusters", description = "maximum number of clusters (default: 2000)", hasArg = true,
            isRequired = false)
    public long clusters = 2000;

    /**
     * Compared against random.nextInt(100) in pickUpdater, so any value of 100 or more makes every
     * update a learn step.
     */
    @CliOption(shortOption = "l", longOption = "learn", description = "percentage of updates for learning (default: 5%)", hasArg = true,
            isRequired = false)
    public int learn = 5;

    /**
     * The delay comes before every update, so the defaults take at least 200,000 × 10 ms, about
     * 2,000 seconds, plus the timed calls.
     */
    @CliOption(shortOption = "s", longOption = "sleep", description = "delay between updates in milliseconds (default: 10 msec)", hasArg = true,
            isRequired = false)
    public long sleep = 10;

    @CliOption(shortOption = "m", longOption = "minimalist", description = "log just tab-separated data (default: verbose logs)", hasArg = false,
            isRequired = false)
    public boolean minimalist = false;


    @CliOption(shortOption = "o", longOption = "lol_host", description = "l-o-l host (default: none)", hasArg = true,
            isRequired = false)
    public String lolHost = null;

    @CliOption(shortOption = "p", longOption = "lol_port", description = "l-o-l port (default: 9000)", hasArg = true,
            isRequired = false)
    public int lolPort = 9000;

    @CliOption(shortOption = "P", longOption = "cassandra_port", description = "cassandra port (default: value from config file)", hasArg = true,
            isRequired = false)
    public Integer cassandraPort = null;

    @CliOption(shortOption = "H", longOption = "cassandra_host", description = "cassandra host (default: value from config file)", hasArg = true,
            isRequired = false)
    public String cassandraHost = null;

    @CliOption(shortOption = "R", longOption = "cassandra_replication_factor", description = "cassandra replication factor (default: don't change)", hasArg = true,
            isRequired = false)
    public Integer cassandraReplicationFactor = null;



    // -------------------------------------------------------------------------
    // Implementation
    // -------------------------------------------------------------------------

    @Override
    protected void run() throws Exception {
        // Cassandra overrides and the logging level are applied once, before the first update of
        // the loop.
        initialize();
        for (int i=0; i<updates; i++) {
            // Guava's sleepUninterruptibly keeps the full delay even if the thread is interrupted.
            Uninterruptibles.sleepUninterruptibly(sleep, TimeUnit.MILLISECONDS);
            // Progress is logged about every 1% of updates. For example, 200,000 updates logs
            // every 2,000 iterations. Math.max keeps the modulus at least 1 when updates is below
            // 100. Minimalist mode logs only its tab-separated data.
            if (!minimalist && i % Math.max(1L, updates / 100) == 0)
                logger.info("Progress: "+(100 * i / updates)+"%");
            doUpdate();
        }
    }


    private void initialize() throws Exception {
        configurePersistence();
        configureLogging();
    }

    /**
     * Reads the Cassandra config section, replaces host and CQL port only when the matching option
     * was given, and installs the result on the CassandraUtil instance.
     */
    private void configurePersistence() throws Exception {
        CassandraConfig cassandraConfig = ConfigReader.getConfigSection(CassandraConfig.class);
        if (cassandraPort != null) cassandraConfig.setCqlPort(cassandraPort);
        if (cassandraHost != null) cassandraConfig.setHost(cassandraHost);
        CassandraUtil.instance().setCassandraConfig(cassandraConfig);
    }

    /**
     * Each iteration does exactly one update followed by one measurement pass.
     */
    private void doUpdate() {
        update();
        measure();
    }

    private void update() {
        try {
            Pair<String, Callable<Void>> pair = pickUpdater();
            logger.debug("Invoking "+pair.getFirst());
            pair.getSecond().call();
        } catch (Exception e) {
            logger.warn("Exception while updating: "+e);
        }
    }

    private Random random = new Random();
    /**
     * Obtained when the tool object is constructed, which is before initialize applies the
     * Cassandra overrides.
     */
    SpockData spockData = (new SpockDataFactory()).getSpockData();
    ClusterModel<Long> clusterModel = new ClusterModel<Long>();
    /**
     * Guids of clusters reported as pending by the latest getPendingEventTypes call; learnPattern
     * draws from this set.
     */
    Set<Long> pendingClusters = new HashSet<>();

    /**
     * Type names passed to Tip.getType to pick a field type for each capture group of a generated
     * pattern.
     */
    private static final String[] FIELDS = {
            "string", "bool", "date",
            "email", "guid", "hex",
            "host", "hostport", "httpstatus",
            "int",
            "ipv4", "ipv6",
            "json", "license",
            "mac", "md5",
            "num",
            "path",
            "timestamp", "time",
            "url",
            "xml"};

    private Callable<Void> createCluster = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            // Guid and features are random non-negative ints; the vector has 7 to 9 entries
            // because nextInt(3) yields 0, 1 or 2.
            long guid = random.nextInt(Integer.MAX_VALUE);
            Long[] features = new Long[7+random.nextInt(3)];
            for (int i=0; i<features.length; i++)
                features[i] = (long)random.nextInt(Integer.MAX_VALUE);
            addOrUpdateCluster(guid, new BowFeatureVector(features), 1);
            return null;
        }
    };

    private Callable<Void> touchCluster = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            Iterator<Long> iter = clusterModel.getGuids().iterator();
            // Picks a uniformly random index and walks the iterator to it: the first next gives
            // index 0, then i more steps. With a positive clusters option, pickUpdater never picks
            // touch on an empty model, because at size 0 the create threshold equals total.
            int i = random.nextInt((int)clusterModel.size());
            long guid = iter.next();
            while (i-- > 0)
                guid = iter.next();
            // The cluster keeps its leader's features and gets a count increase of 0 to 99.
            addOrUpdateCluster(guid, clusterModel.getLeader(guid).getFeatures(), random.nextInt(100));
            return null;
        }
    };

    private void addOrUpdateCluster(long guid, FeatureVector<Long> features, int countDelta) {
        long time = System.currentTimeMillis();
        // Both time arguments get the same current timestamp.
        clusterModel.addOrUpdateLeader(new LeoLeader<Long>(guid,
                features,
                time, time, countDelta));
    }

    private Callable<Void> learnPattern = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            // Does nothing until a measurement pass has reported pending clusters; it uses the
            // first guid that the set's iterator yields.
            if (!pendingClusters.isEmpty()) {
                long guid = pendingClusters.iterator().next();
                String pattern = "^";
                int n=0;
                // Generates 0 to 999 positions. Each is a letter a–x with probability 0.95,
                // otherwise a (.*) group counted in n, and the whole is wrapped in ^ and $.
                int length = random.nextInt(1000);
                for (int i=0; i<length; i++)
                    if (random.nextFloat() < 0.95)
                        pattern += (char)('a'+random.nextInt(24));
                    else {
                        n++;
                        pattern += "(.*)";
                    }
                pattern += "$";
                List<FieldType> fields = new ArrayList<>();
                Tip tip =  new Tip();
                // One field type per capture group, so fields.size() equals the number of (.*)
                // groups in the pattern.
                for (int i=0; i<n; i++)
                    fields.add(tip.getType(FIELDS[random.nextInt(FIELDS.length)]));
                LeoGuid lguid = new LeoGuid((short) 4, guid);
                SpockData.EventType eventType = new SpockData.EventType(lguid, pattern, fields);
                spockData.saveEventType(eventType);
            }
            return null;
        }
    };

    /**
     * Returns a label, used in the debug log, together with the chosen callable.
     */
    private Pair<String, Callable<Void>> pickUpdater() {
        int total = 100;
        if (random.nextInt(total) < learn)
            return new Pair<String, Callable<Void>>("learn", learnPattern);
        total -= learn;
        // With learn 5 and clusters 2000, a learn is chosen when nextInt(100) < 5; otherwise total
        // is 95. With 500 clusters, create is (int)(95 × 1500 / 2000) = 71, so 71 of the remaining
        // 95 draws create and 24 touch. At 2000 or more clusters, create is held at 1.
        int create = Math.max(1,  (int)(total * Math.max(0, clusters - clusterModel.size()) / clusters));
        if (random.nextInt(total) < create)
            return new Pair<String, Callable<Void>>("create", createCluster);
        return new Pair<String, Callable<Void>>("touch", touchCluster);
    }

    private static final char T = '\t';

    /**
     * Cluster and pending counts are taken before the timed calls, so the pending count shown
     * comes from the previous iteration's fetch. The minimalist line is clusters, pending, pending
     * duration and update duration, separated by tabs.
     */
    private void measure() {
        long nC = clusterModel.size();
        int nP = pendingClusters.size();
        // Pending event types are timed before updateClusters, and that fetch replaces
        // pendingClusters for the next learn step.
        long dP = measureGetPendingEventTypes();
        long dU = measureUpdateClusters();
        String msg = minimalist ? "" + nC + T + nP + T + dP + T + dU :
                "Durations: pending=" + dP + ", update=" + dU + "; [clusters=" + nC + "; pending=" + nP + "]";
        logger.info(msg);
    }

    private long measureUpdateClusters() {
        return measure("updating clusters", new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        spockData.updateClusters(clusterModel, true);
                        return null;
                    }
                });
    }

    private long measureGetPendingEventTypes() {
        return measure("getting pending event types", new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        pendingClusters = new HashSet<>();
                        // Only the guid of each returned entry's event type is kept.
                        for (PendingEventType pet: spockData.getPendingEventTypes(20, 1))
                            pendingClusters.add(pet.getEventType().guid);
                        return null;
                    }
                });
    }

    /**
     * Returns elapsed wall-clock milliseconds even when the callable throws; the exception is
     * logged with its stack trace and not rethrown.
     */
    private long measure(String context, Callable<Void> callable) {
        long start = System.currentTimeMillis();
        try {
            callable.call();
        } catch (Exception e) {
            logger.warn("Exception while "+context+": "+e, e);
        }
        return System.currentTimeMillis() - start;
    }

    // -------------------------------------------------------------------------
    // Logging
    // -------------------------------------------------------------------------

    private Logger logger = CustomLogger.getLogger(SpockDataPerformance.class);

    private void configureLogging() {
        // The measurements are info lines; log4j 2's default configuration shows errors only.
        Configurator.setLevel(logger.getName(), Level.INFO);
    }
}
