/*
 * Tracks cluster-wide and per-node upgrade progress in two Cassandra tables: upgrade_status holds
 * one row per target version, and node_upgrade_status holds one row per version and node token. An
 * UpgradeDAO is bound to one version, and its reads, inserts and updates all filter on that
 * version. The static helpers scan every version row to find an unfinished upgrade or the
 * deployment date. Read results are wrapped in the inner ClusterUpgradeStatus and
 * NodeUpgradeStatus classes. Those inner classes read the outer instance's configuration, so
 * configure() must run before the retry overloads or the config-dependent getters are used.
 */
package com.vmware.loginsight.database.dao.upgrade;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.RetryableOperation;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.LoadBalancerServiceClientPools;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.UpgradeConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.loadbalancer.GetClusterLeaderRequest;
import com.vmware.loginsight.loadbalancer.GetClusterLeaderResponse;
import com.vmware.loginsight.loadbalancer.LoadBalancerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

/**
 * Data access object bound to a single target version. It is also a Configurable, so it caches the
 * upgrade, distributed and load balancer config sections that configure() or reconfigure() supply.
 */
public class UpgradeDAO extends CassandraClient implements Configurable

{
    private static final CassandraDSL.Column UPGRADE_VERSION = new CassandraDSL.Column("version");

    private static final CassandraDSL.Column UPGRADE_MASTER_ID = new CassandraDSL.Column("master_id");

    private static final CassandraDSL.Column UPGRADE_STATUS = new CassandraDSL.Column("status");

    private static final CassandraDSL.Column UPGRADE_STARTED = new CassandraDSL.Column("started");

    private static final CassandraDSL.Column UPGRADE_FINISHED = new CassandraDSL.Column("finished");

    private static final CassandraDSL.Column UPGRADE_EULA_ACCEPTED = new CassandraDSL.Column("eula_accepted");

    private static final CassandraDSL.Column UPGRADE_PAK_FILE_NAME = new CassandraDSL.Column("pak_file_name");

    private static final CassandraDSL.Column UPGRADE_PAK_FILE_URL = new CassandraDSL.Column("pak_file_url");

    /**
     * Cluster-level table keyed by version. The column order given here is the order of the full
     * selects below, which read rows by position.
     */
    private static final CassandraDSL.Table UPGRADE = new CassandraDSL.Table("upgrade_status", UPGRADE_VERSION,
            UPGRADE_STATUS, UPGRADE_MASTER_ID, UPGRADE_STARTED, UPGRADE_FINISHED, UPGRADE_EULA_ACCEPTED, UPGRADE_PAK_FILE_NAME, UPGRADE_PAK_FILE_URL);

    private static final CassandraDSL.Column NODE_UPGRADE_VERSION = new CassandraDSL.Column("version");

    private static final CassandraDSL.Column NODE_UPGRADE_NODE_ID = new CassandraDSL.Column("node_id");

    private static final CassandraDSL.Column NODE_UPGRADE_STATUS = new CassandraDSL.Column("status");

    private static final CassandraDSL.Column NODE_UPGRADE_MESSAGE = new CassandraDSL.Column("message");

    private static final CassandraDSL.Column NODE_UPGRADE_TIMESTAMP = new CassandraDSL.Column("timestamp");

    /**
     * Per-node table, filtered by version and node_id. Rows are read positionally as node_id,
     * status, timestamp, message.
     */
    private static final CassandraDSL.Table NODE_UPGRADE = new CassandraDSL.Table("node_upgrade_status",
            NODE_UPGRADE_VERSION, NODE_UPGRADE_NODE_ID, NODE_UPGRADE_STATUS, NODE_UPGRADE_TIMESTAMP,
            NODE_UPGRADE_MESSAGE);

    /**
     * One minute expressed in milliseconds, which is 60000 and fits in an int. It is passed as the
     * client stub timeout when asking the load balancer for its leader.
     */
    private static final int LEADER_REQUEST_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(1);
    /**
     * Prefix matched with startsWith against stored version strings, so every version beginning
     * with it is treated as the same release line.
     */
    private static final String VRLI_VERSION_47_PREFIX = "4.7";

    /**
     * Returns the UpgradeDAO for the currently active upgrade, if one exists, otherwise
     * returns <code>null</code>.
     *
     * @return The UpgradeDAO or <code>null</code>.
     * @throws UpgradeException An error occurred communicating with Cassandra.
     */
    public static UpgradeDAO getActiveUpgrade() throws UpgradeException

    {
        try

        {

            // The method is static, so it cannot use this instance's session and builds its own
            // client on the logdb keyspace.
            CassandraClient cassandraClient = CassandraClient.builder().setKeyspace("logdb")
                    .setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING).build();

            // Scans every version row, not just one version. Column 0 is the version and column 1
            // is the status, matching the getString indices below.
            for (Row row : cassandraClient.select(UPGRADE_VERSION, UPGRADE_STATUS).from(UPGRADE).exec())

            {

                // Enum valueOf throws IllegalArgumentException for a stored status string with no
                // matching constant; that exception is unchecked and is not wrapped below.
                switch (UpgradeStatus.valueOf(row.getString(1)))

                {

                    // These four statuses are the same set that isFinished() treats as terminal,
                    // so rows in any of them are skipped.
                    case Complete:
                    case Failed:
                    case Cancelled:
                    case NewDeployment:

                        continue;

                    default:

                        // Returns the first non-terminal row in scan order. If several versions
                        // were unfinished at once, which one wins depends on Cassandra's row
                        // order.
                        return new UpgradeDAO(row.getString(0));
                }
            }

            return null;
        }

        catch (CassandraException e)

        {

            throw new UpgradeException(e);
        }
    }

    /**
     * Collects the config sections registered in the constructor and hands them out by class in
     * configure() and reconfigure().
     */
    private final ConfigurationHolder configurationHolder;

    private final String version;

    /**
     * Null until configure() runs. ClusterUpgradeStatus uses it to add default entries for nodes
     * that have not reported, and both inner classes use it to resolve daemons.
     */
    private DistributedConfig distributedConfig;

    /**
     * Supplies the default retry count and interval for the WithRetry overloads, which dereference
     * it and so need configure() to have run.
     */
    private UpgradeConfig upgradeConfig;

    /**
     * Read by getPendingNodeToken to decide whether to ask the load balancer for the current
     * leader.
     */
    private LoadBalancerConfig loadBalancerConfig;

    /**
     * Initializes the UpgradeDAO for the specified version.
     *
     * @param version The target version that will be (or is being) installed onto the cluster.
     */
    public UpgradeDAO(String version)

    {

        // Passes the unbuilt builder to the superclass, which owns the session used by the select,
        // insert and update calls in this class.
        super(CassandraClient.builder().setKeyspace("logdb").setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING));

        this.version = version;

        configurationHolder = new ConfigurationHolder();

        configurationHolder.addSectionInterestedByItself(UpgradeConfig.class);

        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);

        configurationHolder.addSectionInterestedByItself(LoadBalancerConfig.class);
    }

    public String getVersion()

    {

        return version;
    }

    /**
     * Return the current upgrade status.
     *
     * @return The current upgrade status.
     * @throws UpgradeException
     */
    public ClusterUpgradeStatus getClusterStatus() throws UpgradeException, CassandraException

    {

        // Selects all eight columns in table order; the private ClusterUpgradeStatus(Row,
        // ResultSet) constructor reads them by index 0 to 7, so this list and that constructor
        // must change together.
        Row clusterStatusRow = (Row) select(UPGRADE_VERSION, UPGRADE_STATUS, UPGRADE_MASTER_ID,
                UPGRADE_STARTED, UPGRADE_FINISHED, UPGRADE_EULA_ACCEPTED, UPGRADE_PAK_FILE_NAME, UPGRADE_PAK_FILE_URL).from(UPGRADE)
                .where(UPGRADE_VERSION.eq(version)).exec().one();

        // A null row means no upgrade_status entry exists for this version. initializeUpgrade
        // relies on this UpgradeException to detect a first-time upgrade.
        if (clusterStatusRow == null)

        {

            throw new UpgradeException("No upgrade found for version " + version);
        }

        // Columns are selected as node_id, status, timestamp, message, which is the positional
        // order NodeUpgradeStatus(Row) expects.
        ResultSet nodeStatusResults = select(NODE_UPGRADE_NODE_ID, NODE_UPGRADE_STATUS, NODE_UPGRADE_TIMESTAMP,
                NODE_UPGRADE_MESSAGE).from(NODE_UPGRADE).where(NODE_UPGRADE_VERSION.eq(version)).exec();

        return new ClusterUpgradeStatus(clusterStatusRow, nodeStatusResults);
    }

    /**
     * Returns the finished timestamp of the NewDeployment row that saveNodeDataOnFirstRun writes.
     * That method stores the first-run time in the finished column, so this value is when the
     * cluster was first deployed.
     */
    public static long getDeploymentDate() throws UpgradeException, CassandraException

    {

        CassandraClient cassandraClient = CassandraClient.builder().setKeyspace("logdb")
                .setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING).build();

        ResultSet clusterResultSet = cassandraClient.select(UPGRADE_STATUS, UPGRADE_FINISHED).from(UPGRADE).exec();

        // The null check only guards the iteration. Whether there were no rows or no NewDeployment
        // row, execution reaches the exception at the end.
        if (clusterResultSet != null)

        {
            for (Row clusterResultRow : clusterResultSet)

            {
                UpgradeStatus clusterStatus = UpgradeStatus.valueOf(clusterResultRow.getString(0));

                if (UpgradeStatus.NewDeployment == clusterStatus)

                {
                    return clusterResultRow.getLong(1);
                }
            }
        }

        throw new UpgradeException("Failed to read master node's deployment date from " + UPGRADE);
    }

    /**
     * Builds a status for the earliest-started row whose version begins with
     * VRLI_VERSION_47_PREFIX. The node list is left empty, and distributedConfig is not used to
     * fill it.
     */
    public ClusterUpgradeStatus getCluster47UpgradeStatus() throws UpgradeException, CassandraException

    {
        // The local version variable hides the field and is reassigned on each row, so the text of
        // the exception after the loop comes from the last row read.
        String version = VRLI_VERSION_47_PREFIX;
        ClusterUpgradeStatus clusterUpgradeStatus = null;
        ResultSet clusterResultSet = select(UPGRADE_VERSION, UPGRADE_STATUS, UPGRADE_MASTER_ID, UPGRADE_STARTED,
                UPGRADE_FINISHED, UPGRADE_EULA_ACCEPTED, UPGRADE_PAK_FILE_NAME, UPGRADE_PAK_FILE_URL).from(UPGRADE).exec();

        if (clusterResultSet == null)
        {
            throw new UpgradeException("No upgrade found for version " + version);
        }

        // Read one 4.7 entry. If there are more of them, read the older one.
        Long upgrateTime = Long.MAX_VALUE;
        // The strict less-than keeps the first row on a tie. For example, rows with started values
        // 200 and 100 give upgrateTime 200 and then 100, so the row that started at 100 is
        // returned.
        for (Row clusterResultRow : clusterResultSet)

        {
            version = clusterResultRow.getString(0);
            if (version.startsWith(VRLI_VERSION_47_PREFIX))
            {
                Long started = clusterResultRow.getLong(3);
                if (started < upgrateTime)
                {
                    upgrateTime = started;
                    UpgradeStatus clusterStatus = UpgradeStatus.valueOf(clusterResultRow.getString(1));
                    String masterToken = clusterResultRow.getString(2);
                    Long finished = clusterResultRow.getLong(4);
                    boolean eulaAccepted = clusterResultRow.getBool(5);
                    String pakFileName = clusterResultRow.getString(6);
                    String pakFileUrl = clusterResultRow.getString(7);
                    List<NodeUpgradeStatus> nodeStatuses = new ArrayList<NodeUpgradeStatus>();
                    // Uses the protected constructor, which skips the Row parsing and the
                    // default-node filling done by the private one.
                    clusterUpgradeStatus = new ClusterUpgradeStatus(nodeStatuses, version, masterToken, clusterStatus, eulaAccepted, pakFileName, pakFileUrl, started, finished);
                }
            }
        }

        if (clusterUpgradeStatus == null)
        {
            throw new UpgradeException("No upgrade found for version " + version);
        }

        return clusterUpgradeStatus;
    }

    /**
     * Saves an initial upgrade entry in the upgrade_status table.
     *
     * @param upgradeMasterToken : The master token
     * @param pakFileName : pak file name
     * @param pakDownloadUrl      : The pak download url
     * @return The upgrade master token
     * @throws UpgradeException
     */
    public String initializeUpgrade(String upgradeMasterToken, String pakFileName, String pakDownloadUrl) throws UpgradeException, CassandraException, DistributedConfigException

    {

        // Stays null when getClusterStatus throws because no row exists yet, which is treated as
        // permission to proceed.
        ClusterUpgradeStatus existingUpgradeStatus = null;

        try

        {

            existingUpgradeStatus = getClusterStatus();
        }

        catch (UpgradeException e)

        {

            // No upgrade recorded yet for this version.
        }

        // Only a prior upgrade in Failed or Cancelled state gets past both checks. Pending or
        // other unfinished states count as in progress, and Complete or NewDeployment count as
        // already on this version.
        if (existingUpgradeStatus != null)

        {

            if (!existingUpgradeStatus.isFinished())

            {

                throw new UpgradeException(String.format("Upgrade to %s already in progress.", version));
            }

            if (existingUpgradeStatus.isComplete())

            {
                throw new UpgradeException(String.format("VMware Aria Operations for Logs already has the version of %s", version));
            }
        }

        // A CQL insert overwrites any existing row with the same version, so a failed or cancelled
        // attempt is replaced in place. finished is written as 0 until setClusterUpgradeStatus
        // records a terminal status, and eula_accepted starts false until the Upgrading transition
        // sets it.
        insert.into(UPGRADE, UPGRADE_VERSION, UPGRADE_STATUS, UPGRADE_MASTER_ID, UPGRADE_STARTED, UPGRADE_FINISHED,
                UPGRADE_EULA_ACCEPTED, UPGRADE_PAK_FILE_NAME, UPGRADE_PAK_FILE_URL)
                .values(version,

                        UpgradeStatus.Pending.toString(),

                        upgradeMasterToken,

                        System.currentTimeMillis(),

                        0L,

                        false,

                        pakFileName,

                        pakDownloadUrl)

                .exec();

        // Returns the caller's token unchanged.
        return upgradeMasterToken;

    }

    public void saveNodeDataOnFirstRun() throws CassandraException

    {

        // Writes only version, status and finished. The other columns are left unset, and
        // getDeploymentDate later reads finished from this row as the deployment time.
        insert.into(UPGRADE, UPGRADE_VERSION, UPGRADE_STATUS, UPGRADE_FINISHED)

                .values(version, UpgradeStatus.NewDeployment.toString(), System.currentTimeMillis()).exec();

    }

    public void setNodeUpgradeStatus(String token, UpgradeStatus status) throws UpgradeException, CassandraException

    {

        // A null message is passed through, so the update below clears any earlier message for
        // this node.
        setNodeUpgradeStatus(token, status, null);
    }

    public void setNodeUpgradeStatus(String token, UpgradeStatus status, String message) throws UpgradeException, CassandraException

    {

        // A CQL update upserts, so the first status call for a node creates its row. Every call
        // overwrites status, timestamp and message together.
        update(NODE_UPGRADE).set(NODE_UPGRADE_STATUS.eq(status.name()))

                .set(NODE_UPGRADE_TIMESTAMP.eq(System.currentTimeMillis()))

                .set(NODE_UPGRADE_MESSAGE.eq(message))

                .where(NODE_UPGRADE_VERSION.eq(version))

                .and(NODE_UPGRADE_NODE_ID.eq(token))

                .exec();
    }

    public void setNodeUpgradeStatusWithRetry(String token, UpgradeStatus status) throws UpgradeException

    {

        setNodeUpgradeStatusWithRetry(token, status, null);
    }

    public void setNodeUpgradeStatusWithRetry(String token, UpgradeStatus status, String message) throws UpgradeException

    {

        // Takes the retry count and interval from upgradeConfig, which is null until configure()
        // has been called.
        setNodeUpgradeStatusWithRetry(token, status, message, upgradeConfig.getUpgradeStatusUpdateRetryCount(),
                upgradeConfig.getUpgradeStatusUpdateIntervalMillis());
    }

    public void setNodeUpgradeStatusWithRetry(final String token, final UpgradeStatus status, final String message, int maxAttempts,

            long retryDelayMillis) throws UpgradeException

    {

        try

        {

            // The label passed here names the operation, the token and the status. maxAttempts and
            // retryDelayMillis are handed to RetryableOperation unchanged.
            new RetryableOperation<Void>(String.format("Set upgrade status for %s to %s", token, status), maxAttempts,
                    retryDelayMillis)

            {

                @Override
                protected Void call() throws Exception

                {

                    // Calls the non-retrying overload. Any exception it throws propagates out of
                    // call() to RetryableOperation.
                    setNodeUpgradeStatus(token, status, message);

                    return null;
                }
            }.run();
        }

        catch (Exception e)

        {

            // Every exception from run(), checked or unchecked, is wrapped in UpgradeException, so
            // callers see a single exception type.
            throw new UpgradeException(e);
        }
    }

    public void setClusterUpgradeStatus(UpgradeStatus status) throws UpgradeException, CassandraException

    {

        switch (status)

        {

            // Terminal statuses also stamp finished with the current time, replacing the 0 that
            // initializeUpgrade wrote. NewDeployment is included here as well.
            case Complete:
            case Failed:
            case Cancelled:
            case NewDeployment:

                update(UPGRADE).set(UPGRADE_STATUS.eq(status.toString()))

                        .set(UPGRADE_FINISHED.eq(System.currentTimeMillis()))

                        .where(UPGRADE_VERSION.eq(version))

                        .exec();

                break;

            // Entering Upgrading also records that the EULA was accepted. No other path in this
            // class sets eula_accepted to true.
            case Upgrading:

                update(UPGRADE).set(UPGRADE_STATUS.eq(status.toString()))
                        .set(UPGRADE_EULA_ACCEPTED.eq(true))
                        .where(UPGRADE_VERSION.eq(version))
                        .exec();

                break;

            default:

                // Any other status changes only the status column and leaves the started and
                // finished times as they are.
                update(UPGRADE).set(UPGRADE_STATUS.eq(status.toString())).where(UPGRADE_VERSION.eq(version)).exec();

                break;
        }
    }

    public void setClusterUpgradeStatusWithRetry(UpgradeStatus status) throws UpgradeException

    {

        // Like the node variant, this overload needs upgradeConfig to be set by configure().
        setClusterUpgradeStatusWithRetry(status, upgradeConfig.getUpgradeStatusUpdateRetryCount(),
                upgradeConfig.getUpgradeStatusUpdateIntervalMillis());
    }

    public void setClusterUpgradeStatusWithRetry(final UpgradeStatus status, int maxAttempts, long retryDelayMillis) throws UpgradeException

    {

        try

        {

            new RetryableOperation<Void>(String.format("Set cluster upgrade status to %s", status), maxAttempts,
                    retryDelayMillis)

            {

                @Override
                protected Void call() throws Exception

                {

                    // Delegates to setClusterUpgradeStatus, so the same per-status column rules
                    // apply on every attempt.
                    setClusterUpgradeStatus(status);

                    return null;
                }
            }.run();
        }

        catch (Exception e)

        {

            throw new UpgradeException(e);
        }
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException

    {

        // The holder must be configured before the lookups below; each cast assumes the holder
        // returns the class it was asked for.
        configurationHolder.configure(configs);

        distributedConfig = (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);

        upgradeConfig = (UpgradeConfig) configurationHolder.getConfiguration(UpgradeConfig.class);

        loadBalancerConfig = (LoadBalancerConfig) configurationHolder.getConfiguration(LoadBalancerConfig.class);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException

    {

        // In a dry run the holder only reports whether a restart would be needed, and the cached
        // section references are left untouched.
        boolean restartRequired = configurationHolder.reconfigure(configs, dryRun);

        if (!dryRun)

        {

            distributedConfig = (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);

            upgradeConfig = (UpgradeConfig) configurationHolder.getConfiguration(UpgradeConfig.class);

            loadBalancerConfig = (LoadBalancerConfig) configurationHolder.getConfiguration(LoadBalancerConfig.class);
        }

        return restartRequired;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn()

    {

        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * Non-static inner class, so each instance reads the enclosing DAO's distributedConfig and
     * loadBalancerConfig as they are at the time of each call.
     */
    public class ClusterUpgradeStatus

    {

        private final List<NodeUpgradeStatus> nodeStatuses;

        private final String version;

        private final String masterToken;

        private final UpgradeStatus clusterStatus;

        private final boolean eulaAccepted;

        private final String pakFileName;

        private final String pakFileUrl;

        private final long started;

        private final long finished;

        /**
         * Expects a row from the eight-column select in getClusterStatus together with the node
         * rows for the same version.
         */
        private ClusterUpgradeStatus(Row upgradeStatus, ResultSet nodeStatusResults)

        {

            version = upgradeStatus.getString(0);

            clusterStatus = UpgradeStatus.valueOf(upgradeStatus.getString(1));

            masterToken = upgradeStatus.getString(2);

            started = upgradeStatus.getLong(3);

            finished = upgradeStatus.getLong(4);

            eulaAccepted = upgradeStatus.getBool(5);

            pakFileName = upgradeStatus.getString(6);

            pakFileUrl = upgradeStatus.getString(7);

            nodeStatuses = new ArrayList<>();

            for (Row nodeStatusRow : nodeStatusResults)

            {

                nodeStatuses.add(new NodeUpgradeStatus(nodeStatusRow));
            }

            // Nodes that have no row yet take a status derived from the cluster status. A complete
            // upgrade marks them Complete, any other finished state marks them Failed, and an
            // unfinished upgrade marks them Pending, which makes them candidates for
            // getPendingNodeToken.
            UpgradeStatus defaultStatus;

            if (isComplete() == true)

            {

                defaultStatus = UpgradeStatus.Complete;
            }

            else if (isFinished() == true)

            {

                defaultStatus = UpgradeStatus.Failed;
            }

            else

            {

                defaultStatus = UpgradeStatus.Pending;
            }

            // When configure() has not run, only the nodes that actually have rows are listed.
            if (distributedConfig != null)

            {

                for (String token : distributedConfig.getTokens())

                {

                    // getNodeStatus is a linear search, so a token already present keeps its
                    // stored row and no duplicate is added.
                    if (getNodeStatus(token) == null)

                    {

                        nodeStatuses.add(new NodeUpgradeStatus(token, defaultStatus));
                    }
                }
            }
        }

        /**
         * Uses the given list as it is. The caller's List becomes the one getNodeStatuses returns.
         */
        protected ClusterUpgradeStatus(List<NodeUpgradeStatus> nodeStatuses, String version, String masterToken,
                UpgradeStatus clusterStatus, boolean eulaAccepted, String pakFileName, String pakFileUrl, long started, long finished)

        {

            this.version = version;
            this.clusterStatus = clusterStatus;
            this.masterToken = masterToken;
            this.eulaAccepted = eulaAccepted;
            this.pakFileName = pakFileName;
            this.pakFileUrl = pakFileUrl;
            this.nodeStatuses = nodeStatuses;
            this.started = started;
            this.finished = finished;
        }

        public String getVersion()

        {

            return version;
        }

        public String getMasterToken()

        {

            return masterToken;
        }

        public boolean getEulaAccepted()

        {

            return eulaAccepted;
        }

        /**
         * Returns the first Pending node in list order, but skips past the load balancer leader
         * when a later node is also Pending. For example, with statuses A Complete, B Pending, C
         * Pending and leader B, the loop sets B, does not break, then sets C and breaks, so C is
         * returned. If B were the only Pending node, B is returned. Null means no node is Pending.
         */
        public String getPendingNodeToken()

        {
            String leaderToken = null;
            // The leader is looked up only when high availability is enabled. Otherwise
            // leaderToken stays null and the first Pending node wins.
            if (loadBalancerConfig.getHighAvailabilityEnabled())
            {
                try
                {
                    GetClusterLeaderResponse leaderResponse = ((LoadBalancerService.Iface) LoadBalancerServiceClientPools.getInstance().getLocalClientStub(LEADER_REQUEST_TIMEOUT)).getClusterLeader(new GetClusterLeaderRequest());
                    leaderToken = leaderResponse.getLeaderToken();
                }
                catch (TException e)
                {
                    // A failed leader lookup is logged and not rethrown. leaderToken stays null,
                    // so the selection falls back to plain list order.
                    logger.warn("Failed to retrieve current leader. Upgrade will proceed but the load balancing leader may change more often than desired.", e);
                }
            }
            String nextPendingToken = null;
            for (NodeUpgradeStatus status : nodeStatuses)
            {
                if (status.getStatus() == UpgradeStatus.Pending) {
                    nextPendingToken = status.getToken();

                    // Defer to next pending node so that we do not upgrade the leader too soon
                    // (but do not defer to a leader if nothing pending after it).
                    if (!status.getToken().equals(leaderToken))
                    {
                        break;
                    }
                }
            }
            return nextPendingToken;
        }

        public DaemonInfo getMasterDaemonInfo() throws DistributedConfigException

        {

            // Uses the enclosing DAO's distributedConfig, which must be configured before this
            // call.
            return distributedConfig.getDaemonForToken(getMasterToken());
        }

        public NodeUpgradeStatus getMasterNodeStatus()

        {

            // Returns null when the master token has no entry in nodeStatuses.
            return getNodeStatus(getMasterToken());
        }

        public UpgradeStatus getClusterStatus()

        {

            return clusterStatus;
        }

        public Long getStartedTimestamp()

        {

            return started;
        }

        /**
         * The same four statuses are skipped by getActiveUpgrade and time-stamped by
         * setClusterUpgradeStatus.
         */
        public boolean isFinished()

        {

            switch (clusterStatus)

            {

                case Complete:
                case Failed:
                case Cancelled:
                case NewDeployment:

                    return true;

                default:

                    return false;
            }
        }

        /**
         * A subset of isFinished. NewDeployment counts as complete, so a first-run row blocks
         * initializeUpgrade for its version.
         */
        public boolean isComplete()

        {

            switch (clusterStatus)

            {

                case Complete:
                case NewDeployment:

                    return true;

                default:

                    return false;
            }
        }

        public Long getFinishedTimestamp()

        {

            return finished;
        }

        public List<NodeUpgradeStatus> getNodeStatuses()

        {

            // Returns the internal list itself, so changes made by a caller are visible to the
            // other methods of this object.
            return nodeStatuses;
        }

        public NodeUpgradeStatus getNodeStatus(String token)

        {

            for (NodeUpgradeStatus nodeStatus : nodeStatuses)

            {

                // Calls equals on the stored token, so an entry with a null token would throw
                // here. A null argument simply matches nothing.
                if (nodeStatus.getToken().equals(token) == true)

                {

                    return nodeStatus;
                }
            }

            return null;
        }

        public List<NodeUpgradeStatus> getWorkerStatuses()

        {

            // Sized for every node except the master. Math.max keeps the capacity at zero, rather
            // than negative, for an empty list.
            List<NodeUpgradeStatus> statuses = new ArrayList<NodeUpgradeStatus>(Math.max(0, nodeStatuses.size() - 1));

            for (NodeUpgradeStatus status : nodeStatuses)

            {

                // Reads the token field directly and filters out any entry matching the master
                // token. If the master has no entry, every node is returned.
                if (status.token.equals(masterToken))

                {

                    continue;
                }

                statuses.add(status);
            }

            return statuses;
        }

        public String getPakFileName()

        {

            return pakFileName;
        }

        public String getPakFileUrl()

        {

            return pakFileUrl;
        }

        @Override
        public String toString()

        {

            List<String> nodes = new ArrayList<String>(nodeStatuses.size());

            for (NodeUpgradeStatus status : nodeStatuses)

            {

                nodes.add(status.toString());
            }

            // The format prints the class, version, master token, status, the started and finished
            // millis, the pak file name, and the joined node strings. The EULA flag and pak URL
            // are left out.
            return String.format("%s<%s %s %s %d %d %s [%s]>", getClass(), version, masterToken, clusterStatus, started,
                    finished, pakFileName, StringUtils.join(nodes));
        }
    }

    /**
     * One node's row from node_upgrade_status. Like ClusterUpgradeStatus, it is an inner class so
     * it can resolve daemons through the outer distributedConfig.
     */
    public class NodeUpgradeStatus

    {

        private final String token;

        private final UpgradeStatus status;

        private final String message;

        private final long timestamp;

        /**
         * Reads by position, matching the node_id, status, timestamp, message select in
         * getClusterStatus.
         */
        private NodeUpgradeStatus(Row row)

        {

            token = row.getString(0);

            status = UpgradeStatus.valueOf(row.getString(1));

            timestamp = row.getLong(2);

            message = row.getString(3);
        }

        /**
         * Builds the default entry for a node that has no row yet. A timestamp of 0 and a null
         * message distinguish it from a stored row.
         */
        private NodeUpgradeStatus(String token, UpgradeStatus status)

        {

            this.token = token;

            this.status = status;

            this.timestamp = 0;

            this.message = null;
        }

        protected NodeUpgradeStatus(String token, UpgradeStatus status, long timestamp, String message)

        {

            this.token = token;

            this.status = status;

            this.timestamp = timestamp;

            this.message = message;
        }

        public String getToken()

        {

            return token;
        }

        public DaemonInfo getDaemonInfo() throws DistributedConfigException

        {

            return distributedConfig.getDaemonForToken(getToken());
        }

        public UpgradeStatus getStatus()

        {

            return status;
        }

        public long getTimestamp()

        {

            return timestamp;
        }

        public String getMessage()

        {

            return message;
        }

        @Override
        public String toString()

        {

            // Prints the class, token, status, timestamp in millis and message; a null message
            // appears as the text null.
            return String.format("%s<%s %s %d %s>", getClass(), token, status, timestamp, message);
        }
    }
}
