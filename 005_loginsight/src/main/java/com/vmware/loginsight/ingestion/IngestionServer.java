/*
 * Builds, runs and tears down the log ingestion pipeline of one node. configure() must run before
 * start(), because start() reads the config fields it sets. start() first brings the bucket
 * index's commit metadata back in line with the index store. It then builds the partitioner, the
 * writers, the indexers and the processing managers, and chains filters, mutators and observers
 * into a parsing importer that a disk-backed queue feeds. That importer is fronted either by a
 * peer message router or directly by the peer importer, and is reached through two Thrift
 * services, syslog and optional UDP relays. One single-threaded scheduler runs the periodic health
 * checks, weight refreshes, host info writes and relay monitoring. stop() dismantles all of this,
 * and reconfigure() applies alert, distributed, load balancer and vSphere changes live, asking for
 * a restart when importer or indexer sections change.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cloud.CloudChannelManager;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.cache.LICacheManager;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.CloudChannelConfig;
import com.vmware.loginsight.config.CloudForwardingConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.EventForwardingConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.IndexerConfig;
import com.vmware.loginsight.config.InventoryConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.config.SpockConfig;
import com.vmware.loginsight.config.TaggingConfig;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.upgrade.UpgradeManager;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.health.service.HealthMonitor;
import com.vmware.loginsight.indexing.CommitMetaData;
import com.vmware.loginsight.indexing.IndexDirectory;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indexing.MultiBucketWriters;
import com.vmware.loginsight.indexing.MultiBucketWritersHealthMonitor;
import com.vmware.loginsight.ingestion.cluster.ClusterStateManager;
import com.vmware.loginsight.ingestion.cluster.DaemonNodeMaintenanceStatusReader;
import com.vmware.loginsight.ingestion.cluster.INodeMaintenanceStatusReader;
import com.vmware.loginsight.ingestion.cluster.IngestionNode;
import com.vmware.loginsight.ingestion.forwarding.CloudForwardingManager;
import com.vmware.loginsight.ingestion.forwarding.EventForwarderManager;
import com.vmware.loginsight.ingestion.importer.HealthMetric;
import com.vmware.loginsight.ingestion.importer.HealthMetricsReader;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.vmware.loginsight.ingestion.importer.IngestionMetricsBucketListener;
import com.vmware.loginsight.ingestion.importer.IngestionMetricsService;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.MultiThreadImporterService;
import com.vmware.loginsight.ingestion.importer.PeerLogImporter;
import com.vmware.loginsight.ingestion.importer.PeerLogImporterService;
import com.vmware.loginsight.ingestion.importer.PeerLogImporterThriftClientFactory;
import com.vmware.loginsight.ingestion.importer.ThreadPoolImporter;
import com.vmware.loginsight.ingestion.importer.UnparsedLogImporterFactory;
import com.vmware.loginsight.ingestion.importer.queue.DiskBackedParsingTaskQueue;
import com.vmware.loginsight.ingestion.leo.LeoProcessor;
import com.vmware.loginsight.ingestion.logFilter.LogFilterManager;
import com.vmware.loginsight.ingestion.logMask.LogMaskManager;
import com.vmware.loginsight.ingestion.misc.HostInfoUpdater;
import com.vmware.loginsight.ingestion.nsx.NSXManager;
import com.vmware.loginsight.ingestion.osi.OsiCountCheck;
import com.vmware.loginsight.ingestion.partitioning.LogPartitioner;
import com.vmware.loginsight.ingestion.partitioning.distributed.DistributedLogPartitioner;
import com.vmware.loginsight.ingestion.routing.IWeightPolicy;
import com.vmware.loginsight.ingestion.routing.MessageRouter;
import com.vmware.loginsight.ingestion.routing.WeightPolicyFactory;
import com.vmware.loginsight.ingestion.store.DefaultFaultInjectionPolicy;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.ingestion.syslog.Syslog;
import com.vmware.loginsight.ingestion.syslog.UdpRelay;
import com.vmware.loginsight.inventory.InventoryIngestionMutator;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.logparser.EventFinder;
import com.vmware.loginsight.repository.FSRepositoryStore;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.repository.RepositoryStore;
import com.vmware.loginsight.repository.RepositoryWriter;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.spock.leo.LeoManager;
import com.vmware.loginsight.spock.max.MaxManager;
import com.vmware.loginsight.spock.rex.RexManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.SyslogRuntimeException;
import org.graylog2.syslog4j.server.SyslogServer;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;

/**
 * Core ingestion module.
 */
public class IngestionServer implements Configurable {

    private static final Logger logger = CustomLogger.getLogger(IngestionServer.class);

    /**
     * RPC timeout for the master daemon stub that reads node maintenance status: 2 seconds,
     * converted to 2000 milliseconds and narrowed to int for the pool API.
     */
    private static final int DAEMON_RPC_TIMEOUT_MILLIS = (int)TimeUnit.SECONDS.toMillis(2);

    /**
     * The config fields below stay null until configure() assigns them, and start() dereferences
     * several of them, so configure() has to come first.
     */
    private DistributedConfig distributedConfig;
    private RepositoryConfig repoConfig;
    private LogImporterConfig importerConfig;
    private IndexerConfig indexerConfig;
    private InventoryConfig inventoryConfig;
    private AlertsConfig alertsConfig;
    private EventForwardingConfig forwardingConfig;
    private CloudForwardingConfig cloudForwardingConfig;
    private LoadBalancerConfig lbConfig;

    /**
     * Created in start(); init() resets it to null just before that, so getRepositoryStore()
     * returns null until start() reaches the FSRepositoryStore line.
     */
    private RepositoryStore repoStore;

    /**
     * Replaced by configure() and by reconfigure() whenever a vSphere section arrives, and each
     * time its tag map is pushed into the inventory mutator.
     */
    private VsphereConfig vsphereConfig = null;

    /**
     * One relay per local address or HA VIP. start() fills it before the monitoring task is
     * scheduled; afterwards only synchronized methods (monitorUdpRelays, destroyUdpRelays,
     * reconfigure) change it.
     */
    private final Map<InetAddress, UdpRelay> udpRelays = new HashMap<>();
    /**
     * Collects every component passed through registerAndConfigure so that configure() and
     * reconfigure() reach them too; sectionsInterestedIn() is answered from it.
     */
    private final ConfigurationHolder configurationHolder = new ConfigurationHolder();
    /**
     * Shared by syslog and the bucket manager; start() gives it the master host name before either
     * of them is built.
     */
    private final IngestionAlertSender alertSender = new IngestionAlertSender();
    /**
     * Shared by the cluster state manager and the message router so that both reach peers the same
     * way; its 30-second timeout is given in milliseconds.
     */
    private final PeerLogImporterThriftClientFactory clientFactory =
            new PeerLogImporterThriftClientFactory((int)TimeUnit.SECONDS.toMillis(30));

    // Scheduler for periodic background tasks
    private ScheduledExecutorService scheduler;

    private Syslog syslog;
    private ThriftServer importerServer;
    private ClusterStateManager clusterStateManager;
    private MessageRouter messageRouter;
    private ThriftServer peerImporterServer;
    /**
     * Created in start() from the importer config and shared by the thread pool importer, the
     * health reader and the writers health monitor, which observes it until stop() detaches it.
     */
    private DiskBackedParsingTaskQueue diskBackedParsingQueue;
    private ThreadPoolImporter threadPoolImporter;
    /**
     * Observer of the parsing queue that resizes the indexing task pool of every indexer through
     * the callback built in start().
     */
    private MultiBucketWritersHealthMonitor writersHealthMonitor;
    /**
     * Answers getHealthMetrics(); it is null before start(), so that method needs start() to have
     * run.
     */
    private HealthMetricsReader healthReader;
    private BucketManager bucketMgr;
    private HealthMonitor healthMonitor;
    private LeoManager leoManager;
    private RexManager rexManager;
    private MaxManager maxManager;
    private OsiCountCheck osiCountCheck;

    private HostInfoUpdater hostInfoUpdater;
    private InventoryIngestionMutator inventoryMutator ;
    private IngestionMetricsService ingestionMetricsService;

    /**
     * Filled from the partitioner in start(), and closed one by one in stop() before the indexers
     * are shut down.
     */
    private List<RepositoryWriter> repositoryWriters;
    // Indexers created by the LogPartitioner
    private List<Indexer> indexers;

    /**
     * Declares the thirteen sections this server itself wants. configure() then requires eleven of
     * them, leaving CloudChannelConfig and TaggingConfig optional at this level.
     */
    public IngestionServer() {
        configurationHolder
                .addSectionInterestedByItself(RepositoryConfig.class)
                .addSectionInterestedByItself(IndexerConfig.class)
                .addSectionInterestedByItself(AlertsConfig.class)
                .addSectionInterestedByItself(DistributedConfig.class)
                .addSectionInterestedByItself(SpockConfig.class)
                .addSectionInterestedByItself(EventForwardingConfig.class)
                .addSectionInterestedByItself(CloudForwardingConfig.class)
                .addSectionInterestedByItself(CloudChannelConfig.class)
                .addSectionInterestedByItself(InventoryConfig.class)
                .addSectionInterestedByItself(LoadBalancerConfig.class)
                .addSectionInterestedByItself(LogImporterConfig.class)
                .addSectionInterestedByItself(TaggingConfig.class)
                .addSectionInterestedByItself(VsphereConfig.class);
        // Built here and not in start(), because configure(), which runs earlier, already pushes
        // vSphere tags into it.
        inventoryMutator = new InventoryIngestionMutator();
    }

    /**
     * Exposes the same instance that start() wires into the importer's processing chain, so
     * outside callers act on the live mutator.
     */
    public InventoryIngestionMutator getInventoryMutator() {
        return  inventoryMutator;
    }


    /**
     * Runs inside start(), after the upgrade check. It installs a fault injection policy only when
     * the environment variable is set and non-empty, clears the repository store and picks up the
     * HealthMonitor singleton that start() later hands to the partitioner and the bucket manager.
     */
    private void init() {
        String faultInjection = System.getenv("STRATA_FAULT_INJECTION");
        if ( StringUtils.notEmpty(faultInjection) ) {
            Directories.setFaultInjectionPolicy(new DefaultFaultInjectionPolicy(faultInjection));
        }

        this.repoStore = null;

        healthMonitor = HealthMonitor.getInstance();


    }

    /**
     * Brings the node's ingestion up step by step, and each step depends on objects built in the
     * steps before it. An exception thrown partway leaves earlier components running; stop()
     * guards most fields with null checks for that case.
     */
    public void start(ServiceRegistryClient registry, IndexStore indexStore) throws Exception
    {
        // Created first, because the host info updater, the health checker, the weight refresher
        // and the relay monitor all schedule onto it; stop() later shuts it down with shutdownNow.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("IngestionServerScheduler"));
        // A failure while setting up inventory is only logged, so ingestion goes on without
        // inventory tracking; the mutator is still placed in the processing chain below.
        try {
            if (inventoryConfig.isEnableInventoryTracking()) {
                inventoryMutator.enableCassandraDataStore(new CassandraClient());
                inventoryMutator.start();
            }
        } catch (Exception ex) {
            logger.error("Error initializing inventory", ex);
        }
        // Ensure ingestion is up to date.
        UpgradeManager.ensureIngestionUpToDate();
        // Runs after the upgrade check, so the fault injection policy and the health monitor are
        // set up against a current on-disk layout.
        init();

        // New repository store
        this.repoStore = new FSRepositoryStore(RepositoryAccessUtils.getBucketStoreLocations());

        // Bucket index
        String storeLocation = RepositoryAccessUtils.mainStoreLocation();
        File indexLoc = Indexer.getIndexDirectoryInStore(storeLocation);
        // Makes sure the index directory exists; the return value is ignored because an existing
        // directory also returns false.
        indexLoc.mkdirs();

        BucketIndex bucketIndex = new BucketIndex(true);

        // Walks every known bucket and copies commit metadata from the index into the bucket index
        // wherever the entry lacks it or its metadata is empty.
        List<Pair<BucketInfo, IndexDirectory>> bucketsAndIndexes = indexStore.getAllBucketsAndIndexes();
        int counter = 0;
        int total = bucketsAndIndexes.size();
        logger.info("Need to check and bring bucket index back in sync with actual buckets. Total # " + total);
        for(Pair<BucketInfo, IndexDirectory> pair : bucketsAndIndexes) {
            counter++;
            BucketInfo b = pair.getFirst();
            IndexDirectory d = pair.getSecond();
            boolean containsMetaData = b.cmd != null && b.cmd.isNonEmpty();
            if(!containsMetaData) {
                // Load the commit metadata from the index and store it in the bucket index.
                CommitMetaData cmd = CommitMetaData.loadFrom(d);
                bucketIndex.setBucketCommitMetadata(b.bucketId, cmd);
                logger.info(String.format("Commit metadata not found or potentially stale in bucket index for bucket [%s], setting it to [%s] to match bucket index. Count # %d.", b, cmd, counter));
                if(counter % 100 == 0) {
                    logger.info("Perform intermediate commit. Total # " + total + ". Count # " + counter + ".");
                    bucketIndex.commit();
                }
            } else {
                logger.info(String.format("Commit metadata found in bucket index for bucket [%s]. Count # %d.", b, counter));
            }
        }
        bucketIndex.commit();
        // The index list is rebuilt only after the bucket index has been committed in sync.
        indexStore.buildIndexList(true);

        // Log partitioner: paired Indexer-Writer list (not bound to threads)
        LogPartitioner partitioner = new LogPartitioner.Builder()
                .bucketIndex(bucketIndex)
                .repositoryStore(repoStore)
                .indexStore(indexStore)
                .healthMonitor(healthMonitor)
                .build();
        // Registering lets later reconfigure() calls reach the partitioner; its writers and
        // indexers are read only after it has been configured.
        registerAndConfigure(partitioner);
        // Writers and indexers created by the partitioner
        this.repositoryWriters = partitioner.getWriters();
        // Kept in fields so that stop() can close and shut them down, and so that the commit
        // callback and the health monitor callback can iterate them.
        this.indexers = partitioner.getIndexers();

        // Multi-writer (from LogPartitioner):
        MultiBucketWriters writers = new MultiBucketWriters(partitioner.getWritersIndexers());

        // The content pack manager to start.
        ContentPackManager.getInstance().start();

        // Start Rex before Leo
        rexManager = new RexManager();
        registerAndConfigure(rexManager);
        rexManager.start();

        // The filter and mask managers are configured but not started here; they take part only as
        // members of the processor list handed to the importer factory.
        LogFilterManager logFilterManager = new LogFilterManager();
        registerAndConfigure(logFilterManager);

        LogMaskManager logMaskManager = new LogMaskManager();
        registerAndConfigure(logMaskManager);

        // Start Leo before parsing
        leoManager = new LeoManager();
        registerAndConfigure(leoManager);
        leoManager.start();

        // Final because it is captured in the processor list passed to the importer factory below.
        final TaggingMutator taggingMutator = new TaggingMutator();
        registerAndConfigure(taggingMutator);

        // Host name of the master node.
        String masterHostName = "";

        // The master's host name is used only for alert messages; any lookup failure leaves it
        // empty.
        try {
            DaemonInfo masterDaemon = distributedConfig.getMasterDaemon();
            String masterName = masterDaemon.getHost();

            // A null host also keeps the empty default, so setMasterHostName never receives null.
            if (masterName != null) {
                masterHostName = masterName;
            }
        } catch (DistributedConfigException e) {
            // Ignored; the master host name stays empty.
        }

        alertSender.setMasterHostName(masterHostName);

        // Start the count check job
        osiCountCheck = new OsiCountCheck();
        // Registered and configured by hand, which is the same as registerAndConfigure, but it is
        // started only when isMaster() holds, and isMaster() also holds when the current daemon
        // cannot be resolved.
        configurationHolder.register(osiCountCheck);
        osiCountCheck.configure(configurationHolder.currentConfigurations());

        if (isMaster()) {
            osiCountCheck.start();
        }

        // Set up host info updater.
        hostInfoUpdater = new HostInfoUpdater();
        // The first run comes after half the period and later runs follow at the full delay. A
        // period of 60 seconds gives a first write after 30 seconds; a period of 1 gives delay 0
        // through integer division.
        this.scheduleHostInfoUpdater(
                importerConfig.getIngestionHostInfoUpdatePeriodSeconds() / 2,
                importerConfig.getIngestionHostInfoUpdatePeriodSeconds(),
                TimeUnit.SECONDS);
        // Uses the alerts config as it was at start; reconfigure() resets this alert only when the
        // dormant-host settings really change.
        hostInfoUpdater.scheduleDormantHostsAlert(alertsConfig, 600L);

        // Disable loopback targets of event forwarding before starting the forwarders.
        forwardingConfig.disableLoopbackTargets(distributedConfig);
        EventForwarderManager forwarderManager = new EventForwarderManager(forwardingConfig);
        registerAndConfigure(forwarderManager);

        registerAndConfigure(CloudChannelManager.getInstance());
        CloudForwardingManager cloudForwardingManager = new CloudForwardingManager();
        registerAndConfigure(cloudForwardingManager);

        NSXManager nsxManager = new NSXManager();
        registerAndConfigure(nsxManager);

        // The same task manager goes to the thread pool importer and to the multi-threaded
        // importer service.
        IngestionTaskManager jobManager = startTaskManager();

        // A thread count of zero or less aborts start() here, after the managers above have
        // already been started.
        if (importerConfig.getNumThreads() <= 0) {
            throw new IllegalArgumentException("Invalid number of importer threads:" + importerConfig.getNumThreads());
        }
        logger.info("Importer is using " + importerConfig.getNumThreads() + " threads");
        // Capacity 5 fits the four fixed observers plus the optional delayer.
        List<AbstractLogMessagesObserver> observers = new ArrayList<>(5);
        observers.add(hostInfoUpdater);
        observers.add(nsxManager);
        observers.add(forwarderManager);
        observers.add(cloudForwardingManager);

        // The delaying observer is added only when both batch and amount are positive; a zero in
        // either one turns it off.
        if(importerConfig.getIngestionDelayBatch() > 0 && importerConfig.getIngestionDelayAmount() > 0) {
            DelayMessageObserver delayer = new DelayMessageObserver(importerConfig.getIngestionDelayBatch(),
                    importerConfig.getIngestionDelayAmount());
            observers.add(delayer);
        }

        // The factory receives the writers and the partitioner, the observers, the parser refresh
        // interval and five message processors built from the managers above, including a Leo
        // processor wrapping the started LeoManager.
        UnparsedLogImporterFactory logImporterFactory = new UnparsedLogImporterFactory(importerConfig.getParserConfigRefreshIntervalSec(),
                writers, Arrays.asList(logFilterManager, taggingMutator, new LeoProcessor(leoManager), inventoryMutator, logMaskManager), observers, partitioner);

        diskBackedParsingQueue = DiskBackedParsingTaskQueue.newDiskBackedQueue(importerConfig);
        threadPoolImporter = new ThreadPoolImporter(importerConfig.getNumThreads(), logImporterFactory, jobManager,
                diskBackedParsingQueue);

        healthReader = new HealthMetricsReader(diskBackedParsingQueue);
        PeerLogImporter peerImporter = new PeerLogImporter(threadPoolImporter, healthReader);
        // Sized from the indexer count and the configured index thread count; its callback applies
        // one pool size to every indexer in the list.
        this.writersHealthMonitor = new MultiBucketWritersHealthMonitor(indexers.size(),
                indexerConfig.getIndexServerNumThreads(),
                taskPoolSize -> indexers.forEach(i -> i.setIndexingTasksPoolSize(taskPoolSize)));
        // Hooked to the queue so that queue changes reach the writers monitor; stop() removes it
        // first of all.
        diskBackedParsingQueue.addObserver(writersHealthMonitor);

        ILogMessagesImporter externalMessageReceiverStage;

        // With the peer router on, external messages go through the router, which can forward them
        // to peers; otherwise they go straight into the local peer importer.
        if (importerConfig.getIsPeerMessageRouterEnabled()) {
            DaemonInfo master = distributedConfig.getMasterDaemon();
            // The master's socket address and port come from distributed config; any
            // DistributedConfigException here propagates out of start().
            String masterHost = master.getSocket().getAddress().getHostAddress();
            int masterPort = master.getPort();
            DaemonCommands.Iface stub =
                    DaemonCommandsClientPools.getInstance().
                            getClientStub(masterHost, masterPort, DAEMON_RPC_TIMEOUT_MILLIS);
            INodeMaintenanceStatusReader reader = new DaemonNodeMaintenanceStatusReader(stub);

            List<HealthMetric> healthMetrics = new ArrayList<>();

            // The health metric list stays empty unless peer health checks are enabled, in which
            // case only the pending parsing queue disk block count is used.
            if (importerConfig.getIsPeerNodeHealthCheckEnabled()) {
                logger.info("Using PENDING_PARSING_QUEUE_DISK_BLOCKS as health metric");
                healthMetrics.add(HealthMetric.PENDING_PARSING_QUEUE_DISK_BLOCKS);
            }

            this.clusterStateManager = new ClusterStateManager(clientFactory, reader, healthMetrics);
            registerAndConfigure(this.clusterStateManager);

            logger.info("Going to initialize Peer Importer");
            IngestionNode localNode = clusterStateManager.getSelfNode();
            List<IngestionNode> peerNodes = clusterStateManager.getClusterPeerNodes();

            IWeightPolicy weightPolicy = WeightPolicyFactory.fromConfig(importerConfig);

            this.messageRouter = new MessageRouter(localNode, peerImporter, clientFactory, peerNodes,
                    importerConfig.getPeerNodeForwardingQueueSizeBytes(), weightPolicy);
            messageRouter.start();

            clusterStateManager.registerEventHandler(messageRouter);
            externalMessageReceiverStage = messageRouter;

            Runnable healthChecker = new Runnable() {
                @Override
                public void run() {
                    try {
                        clusterStateManager.updateNodeStateAndHealth();
                    } catch (Exception ex) {
                        logger.error("Error running health check", ex);
                    }
                }
            };

            // The health check first runs after 5 seconds, then every second. Catching every
            // exception matters, since a periodic task that throws is never run again by the
            // scheduler.
            scheduler.scheduleAtFixedRate(healthChecker, 5, 1, TimeUnit.SECONDS);

            // Weights are refreshed once a minute, and only when the policy says weights can
            // change.
            if (weightPolicy.canWeightChange()) {
                Runnable weightRefresher = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            messageRouter.weightRefresh();
                        } catch (Exception ex) {
                            logger.error("Error refreshing weights", ex);
                        }
                    }
                };

                scheduler.scheduleAtFixedRate(weightRefresher, 1, 1, TimeUnit.MINUTES);
            }
            logger.info("Finished initializing Peer Importer");
        } else {
            externalMessageReceiverStage = peerImporter;
        }

        // Gets this server itself, so it can reach the indexers, the bucket manager or the
        // repository store through the public getters.
        DistributedLogPartitioner dlp = new DistributedLogPartitioner(this);
        registerAndConfigure(dlp);

        // Multi-threaded importer:    wraps the thread pool importer to provide interface to thrift
        MultiThreadImporterService importer =
                new MultiThreadImporterService(externalMessageReceiverStage, this.threadPoolImporter,
                        () -> {
                            // The commit callback commits each indexer in list order, on the
                            // calling thread.
                            for (Indexer i : indexers) {
                                i.commit();
                            }
                        }, jobManager, this, dlp);

        // The limit comes from RepositoryAccessUtils, not from the repoConfig field, although both
        // refer to the repository config.
        EventFinder.configure(RepositoryAccessUtils.getRepositoryConfig().getMaxMessageSizeChars());

        maxManager = new MaxManager(rexManager, leoManager);
        registerAndConfigure(maxManager);
        // The MaxManager has to start after the supporting managers started.
        maxManager.start();

        // Bucket manager:             manages bucket transitions
        this.syslog = new Syslog(externalMessageReceiverStage, alertSender);
        // With the override enabled, the configured period is used and flagged as an override;
        // otherwise 5000 ms is used and the flag is false.
        Optional<Long> overrideBucketCheckPeriodMillis =
                repoConfig.isEnableOverrideBucketCheckPeriod() ?
                        Optional.of(Long.valueOf(repoConfig.getOverrideBucketCheckPeriodMillis())) :
                        Optional.empty();

        // The generation bump callback lets the bucket manager tell the index store that its
        // buckets changed.
        this.bucketMgr = new BucketManager(syslog, importer, writers, partitioner, alertSender,
            () -> indexStore.bumpGeneration(), bucketIndex,
            overrideBucketCheckPeriodMillis.orElse(5000L),
            overrideBucketCheckPeriodMillis.isPresent(),
            60 * 1000L,
            10000L);

        // Writers handle the active, inactive, archiving and retiring transitions; ARCHIVING has
        // two handlers and ARCHIVED has two others.
        bucketMgr.registerHandler(BucketStatus.ACTIVE, writers);
        bucketMgr.registerHandler(BucketStatus.INACTIVE, writers);
        bucketMgr.registerHandler(BucketStatus.ARCHIVING, writers);
        bucketMgr.registerHandler(BucketStatus.RETIRING, writers);
        bucketMgr.registerHandler(BucketStatus.ARCHIVING,healthMonitor);
        bucketMgr.registerHandler(BucketStatus.ARCHIVED, healthMonitor);
        bucketMgr.registerHandler(BucketStatus.ARCHIVED, new IngestionMetricsBucketListener());

        // Seeded from the alerts config in effect at start; reconfigure() updates both values when
        // a new alerts section arrives.
        bucketMgr.setRetentionAlertThresholdSec(alertsConfig.getRetentionNotificationThresholdSec());
        bucketMgr.setRetentionAlertEnabled(alertsConfig.getRetentionNotificationEnabled());

        bucketMgr.start();
        registerAndConfigure(bucketMgr);

        // The parsing threads start before either Thrift server opens, so consumers are running
        // before requests can come in.
        threadPoolImporter.start();

        importerServer = new ThriftServer(ServiceName.INGESTION_SERVICE.getInternalName(), new LogImporterService.Processor<LogImporterService.Iface>(importer));
        importerServer.start();

        // The bound address is read back from the server and registered under the ingestion
        // service name.
        InetSocketAddress importerAddr = importerServer.getInetSocketAddress();
        logger.info("Importer service started at " + importerAddr.getAddress().getHostAddress() + ":" + importerAddr.getPort());
        registry.registerInstance(
            RegistryUtils.rpcServiceRegisterRequest(registry, importerAddr, ServiceName.INGESTION_SERVICE.getInternalName()));

        // The peer service wraps the local peer importer, not the router, so messages that peers
        // forward are parsed locally and not routed again.
        peerImporterServer = new ThriftServer(ServiceName.PEER_INGESTION_SERVICE.getInternalName(),
                new PeerLogImporterService.Processor<PeerLogImporterService.Iface>(peerImporter));
        peerImporterServer.start();

        InetSocketAddress peerImporterAddr = peerImporterServer.getInetSocketAddress();
        logger.info("Peer Log Importer service started at " + peerImporterAddr.getAddress().getHostAddress() +
                ":" + peerImporterAddr.getPort());
        registry.registerInstance(
                RegistryUtils.rpcServiceRegisterRequest(registry,
                        peerImporterAddr, ServiceName.PEER_INGESTION_SERVICE.getInternalName()));

        ingestionMetricsService = new IngestionMetricsService(threadPoolImporter);
        registerAndConfigure(ingestionMetricsService);

        // Syslog listening is among the last steps, after the importer pipeline and services are
        // up.
        syslog.startListening(importerConfig);

        if (importerConfig.isEnableUdpRelays()) {
            // One relay per local address found. containsKey skips addresses that already have a
            // relay, and the monitoring task starts any relay that is not yet listening.
            for (InetAddress address : NetUtils.getAllInetAddresses(true)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found addresses: " + address);
                }
                if (!udpRelays.containsKey(address)) {
                    logger.info("Creating a new UDP relay for IP '" + address + "'");
                    udpRelays.put(address, new UdpRelay(address.getHostAddress(), importerConfig.getSyslogPort(),
                            (UDPNetSyslogServer) SyslogServer.getInstance("udp"),
                            importerConfig.getSyslogUdpSocketReceiveBufferBytes(), repoConfig.getMaxMessageSizeChars()));
                }
            }
            logger.info("Scheduling periodic UDP relay monitoring task");
            scheduleUdpRelaysMonitoring();
        }
    }

    /**
     * Schedules periodic monitoring of UDP relays, so that relays are
     * created for HA VIPs and relays that are not listening are started.
     * Relays that fail to start are retried on the next run.
     */
    private void scheduleUdpRelaysMonitoring() {
        // Runs at a fixed rate, with the initial delay equal to the interval. Catching these two
        // exception types keeps one failed run from ending future runs.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    monitorUdpRelays();
                } catch (UnknownHostException | SyslogRuntimeException e) {
                    logger.error("Error monitoring UDP relays", e);
                }
            }
        }, importerConfig.getUdpMonitoringIntervalMillis(),
                importerConfig.getUdpMonitoringIntervalMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized with destroyUdpRelays and reconfigure, so the relay map is not changed while
     * this walks it. Relays for HA VIPs are added first; then every relay not yet listening is
     * started. A relay that fails to start stays in the map and is tried again on the next run.
     */
    private synchronized void monitorUdpRelays() throws UnknownHostException, SyslogRuntimeException {
        // First, create the relays for VIPs that we haven't started relay for
        if (lbConfig.getHighAvailabilityEnabled()) {
            for (VipConfig vip : lbConfig.getVips()) {
                // A malformed VIP string makes getByName throw UnknownHostException, which ends
                // this run and is logged by the scheduled task.
                if (!udpRelays.containsKey(InetAddress.getByName(vip.getHighAvailabilityIP()))) {
                    logger.info("Creating a new UDP relay for IP '" + vip.getHighAvailabilityIP() + "'");
                    udpRelays.put(InetAddress.getByName(vip.getHighAvailabilityIP()),
                            new UdpRelay(vip.getHighAvailabilityIP(), importerConfig.getSyslogPort(),
                                    (UDPNetSyslogServer) SyslogServer.getInstance("udp"),
                                    importerConfig.getSyslogUdpSocketReceiveBufferBytes(), repoConfig.getMaxMessageSizeChars()));
                }
            }
        }

        // For all the configured relays, make sure they are listening
        for (Map.Entry<InetAddress, UdpRelay> entry : udpRelays.entrySet()) {
            if (!entry.getValue().isListening()) {
                try {
                    entry.getValue().startListening();
                } catch (Exception ex) {
                    // For VIPs, a failure to start the UDP relay is logged
                    // at info level and retried later
                    if (isVip(entry.getKey())) {
                        logger.info("Unable to start UDP relay this time for VIP '"
                                + entry.getKey() + "', reason: " + ex.getMessage() + ". Will retry later");
                    } else {
                        logger.error("Unable to start UDP relay for VIP '" + entry.getKey(), ex);
                    }
                }
            }
        }
    }

    /**
     * @return true if provided IP is configured
     * as VIP for high availibility
     */
    private boolean isVip(InetAddress addr) throws UnknownHostException {
        // Returns false when HA is disabled; otherwise it compares resolved addresses, so textual
        // forms of one IP match.
        if (lbConfig.getHighAvailabilityEnabled()) {
            for (VipConfig vip : lbConfig.getVips()) {
                if (InetAddress.getByName(vip.getHighAvailabilityIP()).equals(addr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Destroys every relay and then empties the map. stop() calls it after the scheduler has
     * stopped, so no monitoring run can start them again.
     */
    private synchronized void destroyUdpRelays() {
        for (UdpRelay udpRelay : udpRelays.values()) {
            udpRelay.destroy();
        }
        udpRelays.clear();
    }


    /**
     * Uses fixed delay rather than fixed rate, so each database write waits for the previous one
     * to finish plus the delay.
     */
    private void scheduleHostInfoUpdater(long delay, long period, TimeUnit unit) {
        this.scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                hostInfoUpdater.updateToDatabase();
            }
        }, delay, period, unit);
    }

    /**
     * Registers before configuring, so the component receives later reconfigure() calls, then
     * configures it at once with the holder's current sections; a ConfigurationException
     * propagates out of start().
     */
    private void registerAndConfigure(Configurable configurable)
            throws ConfigurationException {
        configurationHolder.register(configurable);
        configurable.configure(configurationHolder.currentConfigurations());
    }

    /**
     * Goes roughly in reverse of start(): first intake (syslog, managers, Thrift servers and their
     * registry entries), then bucket transitions, parsing threads, writers, indexers, router,
     * scheduler, relays and caches. Null checks let it follow a start() that failed partway.
     */
    public void stop(ServiceRegistryClient registry)
    {

        diskBackedParsingQueue.deleteObserver(writersHealthMonitor);

        if (this.syslog != null) {
            try {
                this.syslog.stopListening();
            }
            catch(IOException e) {
                // The exception is only logged, so shutdown of the remaining components goes on.
                logger.error("Failed to cleanly stop syslog server.");
            }
        }

        if (this.inventoryMutator != null) {
            this.inventoryMutator.stop();
        }

        ContentPackManager.getInstance().stop();

        if (this.maxManager != null) {
            this.maxManager.shutdown();
        }

        if (rexManager != null) {
            rexManager.shutdown();
        }

        if (this.osiCountCheck != null) {
            this.osiCountCheck.stop();
        }

        if (this.leoManager != null) {
            this.leoManager.shutdown();
        }

        if (this.peerImporterServer != null) {
            this.peerImporterServer.shutdown();
            // Deregisters with the address read back from the server, the same value that was
            // registered in start().
            registry.deregisterInstance(RegistryUtils.rpcServiceRegisterRequest(registry,
                    peerImporterServer.getInetSocketAddress(), ServiceName.PEER_INGESTION_SERVICE.getInternalName()));
        }

        if ( importerServer != null ) {
            // Stop receiving new import requests first.
            importerServer.shutdown();
            registry.deregisterInstance(RegistryUtils.rpcServiceRegisterRequest(registry,
                importerServer.getInetSocketAddress(),  ServiceName.INGESTION_SERVICE.getInternalName()
            ));
        }

        if ( bucketMgr != null ) {
            try
            {
                bucketMgr.stop();
            }
            catch (InterruptedException e)
            {
                logger.info("Failed to cleanly shutdown BucketManager:", e);
            }
        }

        if (threadPoolImporter != null) {
            logger.info("Stopping thread pool importer.");
            // The disk block is sealed only after the importer pool has been shut down.
            threadPoolImporter.shutdown();
            diskBackedParsingQueue.sealDiskBlock();
            logger.info("Stopped thread pool importer.");
        }

        // Writers are closed before the indexers are shut down.
        if ( this.repositoryWriters != null ) {
            for(RepositoryWriter w : this.repositoryWriters) {
                w.close();
            }
        }

        if ( this.indexers != null ) {
            // Shut down all indexers.
            for(Indexer i : this.indexers) {
                try
                {
                    i.shutdown();
                }
                catch (IOException | InterruptedException e)
                {
                    // Each indexer failure is logged on its own, so the other indexers still get
                    // shut down.
                    logger.info("Failed to cleanly shutdown Indexer:", e);
                }
            }
        }

        if (messageRouter != null) {
            messageRouter.stop();
        }

        // shutdownNow interrupts running periodic tasks; the wait is capped at 5 seconds and an
        // interrupt during the wait is ignored.
        this.scheduler.shutdownNow();
        try {
            this.scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Ignore
        }

        destroyUdpRelays();

        if (this.hostInfoUpdater != null) {
            hostInfoUpdater.shutdownScheduler();
        }

        // Hosts still cached at this point are not written and are lost; the log records how many.
        if (this.hostInfoUpdater != null && this.hostInfoUpdater.getNumberOfHostsInCache() > 0) {
            logger.info("Host Info Updater has " + this.hostInfoUpdater.getNumberOfHostsInCache() +
                    " hosts in cache that are not written to database. Will be dropped.");
        }

        LICacheManager.shutdown();
    }

    public RepositoryStore getRepositoryStore() {
        return this.repoStore;
    }

    public List<Indexer> getIndexers()
    {
        return indexers;
    }

    public BucketManager getBucketManager() {
        return this.bucketMgr;
    }

    /**
     * Only constructs the manager; no start call happens here.
     */
    private IngestionTaskManager startTaskManager()
    {
        IngestionTaskManager manager = new IngestionTaskManager();

        return manager;
    }

    /**
     * Forwards the sections to the holder first, then requires eleven sections in a fixed order
     * and throws MissingConfigurationException for the first one missing. All fields are assigned
     * only after every check passes, so a failure leaves the earlier fields unchanged.
     */
    @Override
    public void configure(Collection<IConfigSectionHandler> configs)
        throws ConfigurationException {

        configurationHolder.configure(configs);

        DistributedConfig dc = ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
        if (dc == null) {
            throw new MissingConfigurationException(DistributedConfig.class);
        }
        RepositoryConfig rc = ConfigurationHolder.getConfiguration(configs, RepositoryConfig.class);
        if (rc == null) {
            throw new MissingConfigurationException(RepositoryConfig.class);
        }

        LogImporterConfig lic = ConfigurationHolder.getConfiguration(configs, LogImporterConfig.class);
        if (lic == null) {
            throw new MissingConfigurationException(LogImporterConfig.class);
        }

        IndexerConfig ic = ConfigurationHolder.getConfiguration(configs, IndexerConfig.class);
        if (ic == null) {
            throw new MissingConfigurationException(IndexerConfig.class);
        }

        AlertsConfig ac = ConfigurationHolder.getConfiguration(configs, AlertsConfig.class);
        if (ac == null) {
            throw new MissingConfigurationException(AlertsConfig.class);
        }

        SpockConfig sc = ConfigurationHolder.getConfiguration(configs, SpockConfig.class);
        if (sc == null) {
            throw new MissingConfigurationException(SpockConfig.class);
        }

        EventForwardingConfig fc = ConfigurationHolder.getConfiguration(configs, EventForwardingConfig.class);
        if (fc == null) {
            throw new MissingConfigurationException(EventForwardingConfig.class);
        }

        CloudForwardingConfig cc = ConfigurationHolder.getConfiguration(configs, CloudForwardingConfig.class);
        if (cc == null) {
            throw new MissingConfigurationException(CloudForwardingConfig.class);
        }

        InventoryConfig inventoryConfig = ConfigurationHolder.getConfiguration(configs, InventoryConfig.class);
        if (inventoryConfig == null) {
            throw new MissingConfigurationException(InventoryConfig.class);
        }

        LoadBalancerConfig loadbalancerConfig = ConfigurationHolder.getConfiguration(configs, LoadBalancerConfig.class);
        if (loadbalancerConfig == null) {
            throw new MissingConfigurationException(LoadBalancerConfig.class);
        }

        VsphereConfig vc = ConfigurationHolder.getConfiguration(configs, VsphereConfig.class);
        if (vc == null) {
            throw new MissingConfigurationException(VsphereConfig.class);
        }


        this.distributedConfig = dc;
        this.repoConfig = rc;
        this.importerConfig = lic;
        this.indexerConfig = ic;
        this.alertsConfig = ac;
        this.forwardingConfig = fc;
        this.cloudForwardingConfig = cc;
        this.inventoryConfig = inventoryConfig;
        this.lbConfig = loadbalancerConfig;
        this.vsphereConfig = vc;

        // Tags are loaded into the mutator at configure time, before start() decides whether
        // inventory tracking is enabled.
        this.inventoryMutator.setInMemoryTags(vsphereConfig.buildVSphereTagsMap());
    }

    /**
     * The holder decides first whether a restart is needed. The mere presence of an importer or
     * indexer section also forces a restart, whatever its content. A dry run without a restart
     * returns false and applies nothing; otherwise alert, distributed, load balancer and vSphere
     * sections are applied in place and false is returned.
     */
    public synchronized boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {

        boolean needRestart = configurationHolder.reconfigure(configs, dryRun);

        if (ConfigurationHolder.getConfiguration(configs, LogImporterConfig.class) != null ||
                ConfigurationHolder.getConfiguration(configs, IndexerConfig.class) != null) {
            // Changes to these sections require a restart
            needRestart = true;
        }

        if (needRestart) return true;

        if (dryRun) return false;

        AlertsConfig ac = ConfigurationHolder.getConfiguration(configs, AlertsConfig.class);
        if (ac != null) {
            // The dormant-host alert is reset only when its settings changed; the retention values
            // below are re-applied for any new alerts section.
            if (isDormantHostsConfigChanged(this.alertsConfig, ac)) {
                this.hostInfoUpdater.resetDormantHostsAlert(ac);
            }
            this.alertsConfig = ac;

            bucketMgr.setRetentionAlertThresholdSec(alertsConfig.getRetentionNotificationThresholdSec());
            bucketMgr.setRetentionAlertEnabled(alertsConfig.getRetentionNotificationEnabled());
        }

        DistributedConfig dc = ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
        if (dc != null) {
            this.distributedConfig = dc;
        }

        // When HA was on in the old config and the new load balancer config differs, relays for
        // the old VIPs are destroyed and removed. With relays enabled, the monitoring task creates
        // relays for the new VIPs on its next run.
        LoadBalancerConfig loadbalancerConfig = ConfigurationHolder.getConfiguration(configs, LoadBalancerConfig.class);
        if (null != loadbalancerConfig) {
            if (null != this.lbConfig) {
                if (this.lbConfig.getHighAvailabilityEnabled() && !this.lbConfig.equals(loadbalancerConfig)) {
                    for (VipConfig vip : this.lbConfig.getVips()) {
                        try {
                            InetAddress inetAddress = InetAddress.getByName(vip.getHighAvailabilityIP());
                            if (null !=udpRelays.get(inetAddress)) {
                                udpRelays.get(inetAddress).destroy();
                                udpRelays.remove(inetAddress);
                            }
                        } catch (UnknownHostException e) {
                            logger.error("Error getting udp relay address by name", e);
                        }
                    }
                }
            }
            this.lbConfig = loadbalancerConfig;
        }

        // A new vSphere section replaces the config and rebuilds the inventory mutator's in-memory
        // tag map.
        if (ConfigurationHolder.getConfiguration(configs, VsphereConfig.class) != null) {
            this.vsphereConfig = ConfigurationHolder.getConfiguration(configs, VsphereConfig.class);
            this.inventoryMutator.setInMemoryTags(vsphereConfig.buildVSphereTagsMap());
        }
        return false; //no need to restart
    }

    /**
     * Changed when the enable flag or the threshold differs, or when the whitelists differ. Two
     * null whitelists count as unchanged. If only one is null, first is the non-null one, and
     * equals(null) is false, so an allow-list going from null to an empty set counts as changed.
     */
    private boolean isDormantHostsConfigChanged(AlertsConfig currentConfig, AlertsConfig newConfig) {
        if (currentConfig.getDmtEnabled() != newConfig.getDmtEnabled() ||
                currentConfig.getDormantHostsAlertThresholdSec() != newConfig.getDormantHostsAlertThresholdSec()) {
            return true;
        }

        // Compare whitelist
        if (currentConfig.getDormantHostsAlertWhitelist() == null && newConfig.getDormantHostsAlertWhitelist() == null) {
            return false;
        }

        Set<String> first, second;
        if (currentConfig.getDormantHostsAlertWhitelist() != null) {
            first = currentConfig.getDormantHostsAlertWhitelist();
            second = newConfig.getDormantHostsAlertWhitelist();
        } else {
            second = currentConfig.getDormantHostsAlertWhitelist();
            first = newConfig.getDormantHostsAlertWhitelist();
        }

        return !first.equals(second);
    }

    /**
     * Answered by the holder, which knows the sections declared in the constructor.
     */
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return  configurationHolder.sectionsInterestedIn();
    }


    /**
     * Falls back to true when the current daemon cannot be determined, so the count check job is
     * started in that case.
     */
    private boolean isMaster() {
        try {
            return distributedConfig.getDaemonForCurrentHost().getIsMaster();
        } catch (DistributedConfigException e) {
            // Treat as master when the current daemon cannot be determined.
        }
        return true;
    }

    /**
     * Delegates to the reader built on the parsing queue in start().
     */
    public Map<HealthMetric, Double> getHealthMetrics(List<HealthMetric> metrics) {
        return healthReader.getHealthMetrics(metrics);
    }

    public DiskBackedParsingTaskQueue getDiskBackedParsingQueue() {
        return diskBackedParsingQueue;
    }
}
