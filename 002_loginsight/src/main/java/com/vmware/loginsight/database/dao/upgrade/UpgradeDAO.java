package com.vmware.loginsight.database.dao.upgrade;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

/**
 * Each instance is bound to one target version. It reads and writes upgrade_status, one row per
 * version, and node_upgrade_status, one row per version and node. configure must run before the
 * retry methods or node lookups, because the config fields are null until then.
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

    private static final CassandraDSL.Table UPGRADE = new CassandraDSL.Table("upgrade_status",
        new CassandraDSL.Column[] {
        UPGRADE_VERSION,
        UPGRADE_STATUS,
        UPGRADE_MASTER_ID,
        UPGRADE_STARTED,
        UPGRADE_FINISHED,
        UPGRADE_EULA_ACCEPTED,
        UPGRADE_PAK_FILE_NAME,
        UPGRADE_PAK_FILE_URL });

    private static final CassandraDSL.Column NODE_UPGRADE_VERSION = new CassandraDSL.Column("version");
    private static final CassandraDSL.Column NODE_UPGRADE_NODE_ID = new CassandraDSL.Column("node_id");
    private static final CassandraDSL.Column NODE_UPGRADE_STATUS = new CassandraDSL.Column("status");
    private static final CassandraDSL.Column NODE_UPGRADE_MESSAGE = new CassandraDSL.Column("message");
    private static final CassandraDSL.Column NODE_UPGRADE_TIMESTAMP = new CassandraDSL.Column("timestamp");

    private static final CassandraDSL.Table NODE_UPGRADE = new CassandraDSL.Table("node_upgrade_status",
        new CassandraDSL.Column[] {
        NODE_UPGRADE_VERSION,
        NODE_UPGRADE_NODE_ID,
        NODE_UPGRADE_STATUS,
        NODE_UPGRADE_TIMESTAMP,
        NODE_UPGRADE_MESSAGE });
    
    /**
     * One minute in milliseconds (60000), which fits in an int.
     */
    private static final int LEADER_REQUEST_TIMEOUT = (int)TimeUnit.MINUTES.toMillis( 1L );
    
    /**
     * Only the starting value of version in getCluster47UpgradeStatus, so it appears in the
     * not-found message when no row is read.
     */
    private static final String VRLI_VERSION_47_PREFIX = "4.7";

    /**
     * @return When the cluster was first deployed, from the NewDeployment row.
     */
    public static long getDeploymentDate() throws UpgradeException, CassandraException
    {
        CassandraClient cassandraClient = new CassandraClient( "logdb", ConsistencyLevel.QUORUM,
                ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, Policies.defaultRetryPolicy(),
                new TimedDowngradingConsistencyRetryPolicy(), Policies.defaultRetryPolicy() );
        // The NewDeployment row keeps the time the cluster was first deployed in its finished
        // column.
        for( Row row : cassandraClient.select( UPGRADE_STATUS, UPGRADE_FINISHED ).from( UPGRADE ).exec() )
        {
            if( UpgradeStatus.NewDeployment == UpgradeStatus.valueOf( row.getString( 0 ) ) )
            {
                return row.getLong( 1 );
            }
        }
        throw new UpgradeException( "Failed to read master node's deployment date from " + UPGRADE );
    }

    /**
     * @return The current active upgrade, or null if none is in progress.
     */
    public static UpgradeDAO getActiveUpgrade() throws UpgradeException
    {
        try
        {
            // All three operations use QUORUM, as in the instance constructor, so a status written
            // at quorum is seen by a later quorum read.
            CassandraClient cassandraClient = new CassandraClient( "logdb", ConsistencyLevel.QUORUM,
                    ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, Policies.defaultRetryPolicy(),
                    new TimedDowngradingConsistencyRetryPolicy(), Policies.defaultRetryPolicy() );
            // Scans every upgrade row and returns the first one whose status is not a finished
            // status. The finished set here must match isFinished and the finished branch of
            // setClusterUpgradeStatus, or an upgrade could be both active and finished.
            for( Row row : cassandraClient.select( UPGRADE_VERSION, UPGRADE_STATUS ).from( UPGRADE ).exec() )
            {
                // Status text that is not an UpgradeStatus name makes valueOf throw, and that is
                // not caught here.
                switch( UpgradeStatus.valueOf( row.getString( 1 ) ) )
                {
                    case Complete:
                    case Failed:
                    case Cancelled:
                    case NewDeployment:
                        break;
                    default:
                        return new UpgradeDAO( row.getString( 0 ) );
                }
            }
        }
        catch( CassandraException e )
        {
            throw new UpgradeException( e );
        }
        // Null covers an empty table as well as one holding only finished upgrades.
        return null;
    }

    private final ConfigurationHolder configurationHolder;
    private final String version;
    private DistributedConfig distributedConfig;
    private UpgradeConfig upgradeConfig;
    private LoadBalancerConfig loadBalancerConfig;

    public UpgradeDAO( String version )
    {
        super( "logdb", ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
                Policies.defaultRetryPolicy(), new TimedDowngradingConsistencyRetryPolicy(),
                Policies.defaultRetryPolicy() );
        this.version = version;
        this.configurationHolder = new ConfigurationHolder();
        configurationHolder.addSectionInterestedByItself( UpgradeConfig.class );
        configurationHolder.addSectionInterestedByItself( DistributedConfig.class );
        configurationHolder.addSectionInterestedByItself( LoadBalancerConfig.class );
    }

    public String getVersion()
    {
        return version;
    }

    public ClusterUpgradeStatus getClusterStatus() throws UpgradeException, CassandraException
    {
        Row clusterStatusRow = select( UPGRADE_VERSION, UPGRADE_STATUS, UPGRADE_MASTER_ID, UPGRADE_STARTED, UPGRADE_FINISHED, UPGRADE_EULA_ACCEPTED, UPGRADE_PAK_FILE_NAME, UPGRADE_PAK_FILE_URL ).from( UPGRADE ).where( UPGRADE_VERSION.eq( version ) ).exec().one();
        
        // initializeUpgrade relies on this exception to detect that no upgrade exists for the
        // version.
        if ( clusterStatusRow == null )
        {
            throw new UpgradeException( "No upgrade found for version " + version );
        }
      
        // The column order here must match NodeUpgradeStatus(Row): token, status, timestamp,
        // message.
        ResultSet nodeStatusResults = select( NODE_UPGRADE_NODE_ID, NODE_UPGRADE_STATUS, NODE_UPGRADE_TIMESTAMP, NODE_UPGRADE_MESSAGE ).from( NODE_UPGRADE ).where( NODE_UPGRADE_VERSION.eq( version ) ).exec();
        
        return new ClusterUpgradeStatus(clusterStatusRow, nodeStatusResults);
    }
    
    /**
     * Looks up cluster upgrade status information to see if any upgrade to a VRLI 4.7 version exists. If more than
     * one is found, only the one with the earliest start date is taken.
     *  
     * @return status information for the 4.7 upgrade, without node statuses
     * @throws UpgradeException, CassandraException
     */
    public ClusterUpgradeStatus getCluster47UpgradeStatus() throws UpgradeException, CassandraException
    {
        String version = VRLI_VERSION_47_PREFIX;
        ClusterUpgradeStatus clusterUpgradeStatus = null;
      
        ResultSet clusterResultSet = select( UPGRADE_VERSION, UPGRADE_STATUS, UPGRADE_MASTER_ID, UPGRADE_STARTED, UPGRADE_FINISHED, UPGRADE_EULA_ACCEPTED, UPGRADE_PAK_FILE_NAME, UPGRADE_PAK_FILE_URL ).from( UPGRADE ).exec();
        
        if ( clusterResultSet == null )
        {
            throw new UpgradeException( "No upgrade found for version " + version );
        }
      
        // Starting at Long.MAX_VALUE makes the first 4.7 row always win. The strict < keeps the
        // earlier-read row when two rows have the same start time.
        Long upgrateTime = Long.MAX_VALUE;
        
        for ( Row clusterResultRow : clusterResultSet )
        {
            version = clusterResultRow.getString(0);
            if (!version.startsWith("4.7")) {
                continue;
            }
            
            Long started = clusterResultRow.getLong(3);
            if ( started < upgrateTime )
            {
                upgrateTime = started;
              
                UpgradeStatus clusterStatus = UpgradeStatus.valueOf(clusterResultRow.getString(1));
                String masterToken = clusterResultRow.getString(2);
                Long finished = clusterResultRow.getLong(4);
                boolean eulaAccepted = clusterResultRow.getBool(5);
                String pakFileName = clusterResultRow.getString(6);
                String pakFileUrl = clusterResultRow.getString(7);
                // The node list is left empty. The public-field constructor does not fill in
                // default statuses from the distributed config.
                List<NodeUpgradeStatus> nodeStatuses = new ArrayList<NodeUpgradeStatus>();
                
                clusterUpgradeStatus = new ClusterUpgradeStatus(nodeStatuses, version, masterToken, clusterStatus, eulaAccepted, pakFileName, pakFileUrl, started, finished);
            }
        }
        if ( clusterUpgradeStatus == null ) 
        {
            throw new UpgradeException( "No upgrade found for version " + version );
        }
        
        return clusterUpgradeStatus;
    }

    /**
     * Creates the cluster upgrade record in the database.
     * 
     * @param upgradeMasterToken The node which is coordinating the installation.
     * @param pakFileName The name of the package file
     * @param pakFileUrl The download URL for the package file
     * @return upgradeMasterToken, for convenience
     * @throws UpgradeException an upgrade to this version is already in progress or complete
     * @throws CassandraException some unexpected error
     * @throws DistributedConfigException error in the distributed configuration
     */
    public String initializeUpgrade(String upgradeMasterToken, String pakFileName, String pakFileUrl) throws UpgradeException, CassandraException, DistributedConfigException
    {
        ClusterUpgradeStatus existingUpgradeStatus = null;
        try
        {
            // getClusterStatus throws UpgradeException only when no row exists for this version,
            // so that case means no prior upgrade. CassandraException still propagates.
            existingUpgradeStatus = getClusterStatus();
        }
        catch ( UpgradeException e )
        {
            // No upgrade
        }
        if ( existingUpgradeStatus != null )
        {
            // An unfinished upgrade, or a complete one (Complete or NewDeployment), blocks a new
            // start. A Failed or Cancelled upgrade to the same version may be started again and
            // gets a fresh row.
            if ( !existingUpgradeStatus.isFinished() )
            {
                throw new UpgradeException( String.format( "Upgrade to %s already in progress.", version ) );
            }

            if ( existingUpgradeStatus.isComplete() )
            {
                throw new UpgradeException( String.format( "vRealize Log Insight already has the version of %s", version ) );
            }
        }

        // started is the current time and finished is 0, which getFinishedTimestamp treats as
        // still in progress. The EULA flag starts false and is set only when the status moves to
        // Upgrading.
        insert.into( UPGRADE, UPGRADE_VERSION, UPGRADE_STATUS, UPGRADE_MASTER_ID, UPGRADE_STARTED, UPGRADE_FINISHED, UPGRADE_EULA_ACCEPTED, UPGRADE_PAK_FILE_NAME, UPGRADE_PAK_FILE_URL )
                .values( version, UpgradeStatus.Pending.toString(), upgradeMasterToken, System.currentTimeMillis(), 0L, false, pakFileName, pakFileUrl )
                .exec();

        return upgradeMasterToken;
    }

    /**
     * Sets the upgrade status for the specified node, with no message.
     * 
     * @throws UpgradeException
     * @throws CassandraException
     */
    public void setNodeUpgradeStatus(String token, UpgradeStatus status) throws UpgradeException, CassandraException
    {
        setNodeUpgradeStatus( token, status, null );
    }

    /**
     * Sets the upgrade status for the specified node, with an optional message for informative statuses.
     * 
     * @throws UpgradeException
     * @throws CassandraException
     */
    public void setNodeUpgradeStatus(String token, UpgradeStatus status, String message) throws UpgradeException, CassandraException
    {
        // A CQL UPDATE creates the row if it is missing, so a node's first report needs no insert.
        // A null message clears any earlier message. The timestamp comes from this machine's
        // clock.
        update( NODE_UPGRADE ).set( NODE_UPGRADE_STATUS.eq( status.name() ) )
            .set( NODE_UPGRADE_TIMESTAMP.eq( System.currentTimeMillis() ) )
            .set( NODE_UPGRADE_MESSAGE.eq( message ) )
            .where( NODE_UPGRADE_VERSION.eq( version ) )
            .and( NODE_UPGRADE_NODE_ID.eq( token ) ).exec();
    }

    /**
     * Sets the upgrade status for the specified node, with no message.
     * 
     * @param token The node whose status we want to change
     * @param status The new status
     * @throws UpgradeException
     */
    public void setNodeUpgradeStatusWithRetry(String token, UpgradeStatus status) throws UpgradeException
    {
        setNodeUpgradeStatusWithRetry( token, status, null );
    }

    /**
     * Sets the upgrade status for the specified node, with an optional message for informative statuses.
     * 
     * @param token The node whose status we want to change
     * @param status The new status
     * @param message An optional message to describe why the status is changing
     * @throws UpgradeException
     */
    public void setNodeUpgradeStatusWithRetry(String token, UpgradeStatus status, String message) throws UpgradeException
    {
        // upgradeConfig supplies the attempt count and delay, so configure must already have run.
        setNodeUpgradeStatusWithRetry( token, status, message, upgradeConfig.getUpgradeStatusUpdateRetryCount(),
            upgradeConfig.getUpgradeStatusUpdateIntervalMillis() );
    }

    /**
     * Sets the upgrade status for the specified node, with an optional message for informative statuses.
     * 
     * @param token The node whose status we want to change
     * @param status The new status
     * @param message An optional message to describe why the status is changing
     * @param maxAttempts The number of retries to try
     * @param retryDelayMillis Retry delay in milliseconds
     * @throws UpgradeException
     */
    public void setNodeUpgradeStatusWithRetry(final String token, final UpgradeStatus status, final String message,
            int maxAttempts, long retryDelayMillis) throws UpgradeException
    {
        try
        {
            // Any exception left after the retries, including CassandraException, is rethrown
            // wrapped in UpgradeException.
            new RetryableOperation<Void>( String.format( "Set upgrade status for %s to %s", token, status ),
                maxAttempts, retryDelayMillis )
            {
                @Override
                protected Void call() throws Exception
                {
                    setNodeUpgradeStatus( token, status, message );
                    return null;
                }
            }.run();
        }
        catch( Exception e )
        {
            throw new UpgradeException( e );
        }
    }

    /**
     * Sets the overall status for the whole cluster.
     * 
     * @param status The status to set
     * @throws UpgradeException
     * @throws CassandraException
     */
    public void setClusterUpgradeStatus(UpgradeStatus status) throws UpgradeException, CassandraException
    {   
        // Finished statuses also stamp the finish time, and Upgrading also records the EULA as
        // accepted. This switch's finished set must match isFinished and getActiveUpgrade.
        switch( status )
        {
            case Complete:
            case Failed:
            case Cancelled:
            case NewDeployment:
                // This is a finished status, so set the finished timestamp
                update( UPGRADE )
                    .set( UPGRADE_STATUS.eq( status.toString() ) )
                    .set( UPGRADE_FINISHED.eq( System.currentTimeMillis() ) )
                    .where( UPGRADE_VERSION.eq( version ) )
                    .exec();
            break;
            
            case Upgrading:
                // This is upgrading, so set the EULA accepted flag as well
                update( UPGRADE )
                    .set( UPGRADE_STATUS.eq( status.toString() ) )
                    .set( UPGRADE_EULA_ACCEPTED.eq( true ) )
                    .where( UPGRADE_VERSION.eq( version ) )
                    .exec();
                
            break;
            
            default:
                // This is just normal, so just do a normal update
                update( UPGRADE )
                    .set( UPGRADE_STATUS.eq( status.toString() ) )
                    .where( UPGRADE_VERSION.eq( version ) )
                    .exec();
            break;
        }
    }

    /**
     * See {@link #setClusterUpgradeStatus(UpgradeStatus)}. This version includes automatic retries if a problem occurs
     * updating the status.
     * 
     * @param status The status to set
     * @throws UpgradeException
     */
    public void setClusterUpgradeStatusWithRetry(UpgradeStatus status) throws UpgradeException
    {
        setClusterUpgradeStatusWithRetry( status, upgradeConfig.getUpgradeStatusUpdateRetryCount(),
                upgradeConfig.getUpgradeStatusUpdateIntervalMillis() );
    }

    /**
     * See {@link #setClusterUpgradeStatus(UpgradeStatus)}. This version includes automatic retries if a problem occurs
     * updating the status.
     * 
     * @param status The status to set
     * @param maxAttempts The number of retries to try
     * @param retryDelayMillis Retry delay in milliseconds
     * @throws UpgradeException
     */
    public void setClusterUpgradeStatusWithRetry(final UpgradeStatus status, int maxAttempts, long retryDelayMillis)
            throws UpgradeException
    {
        try
        {
            new RetryableOperation<Void>( String.format( "Set cluster upgrade status to %s", status ), maxAttempts,
                retryDelayMillis )
            {
                @Override
                protected Void call() throws Exception
                {
                    setClusterUpgradeStatus( status );
                    return null;
                }
            }.run();
        }
        catch( Exception e )
        {
            throw new UpgradeException( e );
        }
    }

    /**
     * Caches the three config sections that the constructor registered.
     */
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException
    {
        configurationHolder.configure( configs );
        distributedConfig = ( DistributedConfig )configurationHolder.getConfiguration( DistributedConfig.class );
        upgradeConfig = ( UpgradeConfig )configurationHolder.getConfiguration( UpgradeConfig.class );
        loadBalancerConfig = ( LoadBalancerConfig )configurationHolder.getConfiguration( LoadBalancerConfig.class );
    }

    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException
    {
        boolean restartRequired = configurationHolder.reconfigure( configs, dryRun );
        // A dry run only reports whether a restart would be needed and leaves the cached sections
        // unchanged.
        if( !dryRun )
        {
            distributedConfig = ( DistributedConfig )configurationHolder.getConfiguration( DistributedConfig.class );
            upgradeConfig = ( UpgradeConfig )configurationHolder.getConfiguration( UpgradeConfig.class );
            loadBalancerConfig = ( LoadBalancerConfig )configurationHolder.getConfiguration( LoadBalancerConfig.class );
        }
        return restartRequired;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn()
    {
        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * Inner class. It reads the enclosing DAO's distributedConfig and loadBalancerConfig when its
     * methods are called, not when it is built.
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
         * The column indexes follow the select order in getClusterStatus. Change both together.
         */
        private ClusterUpgradeStatus(Row upgradeStatus, ResultSet nodeStatusResults)
        {
            this.version = upgradeStatus.getString( 0 );
            this.clusterStatus = UpgradeStatus.valueOf( upgradeStatus.getString( 1 ) );
            this.masterToken = upgradeStatus.getString( 2 );
            this.started = upgradeStatus.getLong( 3 );
            this.finished = upgradeStatus.getLong( 4 );
            this.eulaAccepted = upgradeStatus.getBool( 5 );
            this.pakFileName = upgradeStatus.getString( 6 );
            this.pakFileUrl = upgradeStatus.getString( 7 );

            nodeStatuses = new ArrayList<NodeUpgradeStatus>();

            for( Row nodeStatusRow : nodeStatusResults )
            {
                nodeStatuses.add( new NodeUpgradeStatus( nodeStatusRow ) );
            }

            // The status given to cluster tokens that have no row yet. It follows the overall
            // outcome, so a finished cluster never shows stray Pending nodes.
            UpgradeStatus defaultStatus;
            if( isComplete() )
            {
                // If the upgrade is complete, consider missing statuses complete
                defaultStatus = UpgradeStatus.Complete;
            }
            else if( isFinished() )
            {
                // If the overall upgrade finished without completing, consider any missing statuses as failed too.
                defaultStatus = UpgradeStatus.Failed;
            }
            else
            {
                // Otherwise, consider all statuses to be in the pending state
                defaultStatus = UpgradeStatus.Pending;
            }

            // If configure has not run, only nodes that have written a row are listed. Missing
            // nodes are appended after the stored rows, in config order.
            if( distributedConfig != null )
            {
                for( String token : distributedConfig.getTokens() )
                {
                    if( getNodeStatus( token ) == null )
                    {
                        // Add each token from the distributed cluster for which no status exists.
                        nodeStatuses.add( new NodeUpgradeStatus( token, defaultStatus ) );
                    }
                }
            }
        }

        protected ClusterUpgradeStatus(List<NodeUpgradeStatus> nodeStatuses, String version, String masterToken,
            UpgradeStatus clusterStatus, boolean eulaAccepted, String pakFileName, String pakFileUrl, long started,
            long finished)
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

        /**
         * @return True if the EULA has been accepted.
         */
        public boolean getEulaAccepted()
        {
            return eulaAccepted;
        }

        /**
         * Get the next non-leader pending node. If high availability is enabled, this method queries the load
         * balancing service to find the current load-balancing leader. Otherwise the first pending node is returned.
         * 
         * @return The token of the next pending node on which to perform the upgrade, preferring non-leader nodes;
         *         null if no node is pending
         */
        public String getPendingNodeToken()
        {
            String leaderToken = null;
            // The leader is looked up only when high availability is on. If the call fails,
            // leaderToken stays null and every pending node counts as a non-leader.
            // loadBalancerConfig must have been set by configure first.
            if( loadBalancerConfig.getHighAvailabilityEnabled() )
            {
                try
                {
                    GetClusterLeaderResponse leaderResponse =
                        LoadBalancerServiceClientPools.getInstance().getLocalClientStub( LEADER_REQUEST_TIMEOUT )
                            .getClusterLeader(
                                    new GetClusterLeaderRequest() );
                    leaderToken = leaderResponse.getLeaderToken();
                }
                catch( TException e )
                {
                    logger.warn( "Failed to retrieve current leader. Upgrade will proceed but the load balancing leader may change more often than desired.", e );
                }
            }

            String nextPendingToken = null;
            // Picks the first Pending node that is not the load-balancing leader, so the leader is
            // upgraded last. Example: [A Pending (leader), B Complete, C Pending] returns C; if
            // only A is pending, A is returned. With no Pending node the result is null.
            for( NodeUpgradeStatus status : nodeStatuses )
            {
                if( status.getStatus() == UpgradeStatus.Pending )
                {
                    nextPendingToken = status.getToken();
                    if( !status.getToken().equals( leaderToken ) )
                    {
                        // Only return the first pending node which is not currently the load balancing leader.
                        return nextPendingToken;
                    }
                }
            }

            // If all that remains is the leader, or no node is pending, just return the last pending token found.
            return nextPendingToken;
        }

        /**
         * @return The DaemonInfo of the master upgrade control node.
         * @throws DistributedConfigException if the token cannot be found
         */
        public DaemonInfo getMasterDaemonInfo() throws DistributedConfigException
        {
            return distributedConfig.getDaemonForToken( getMasterToken() );
        }

        /**
         * @return The NodeUpgradeStatus of the master upgrade control node.
         */
        public NodeUpgradeStatus getMasterNodeStatus()
        {
            return getNodeStatus( getMasterToken() );
        }

        /**
         * @return The overall upgrade status.
         */
        public UpgradeStatus getClusterStatus()
        {
            return clusterStatus;
        }

        /**
         * @return The starting timestamp
         */
        public Long getStartedTimestamp()
        {
            return started;
        }

        /**
         * @return True if the overall upgrade is no longer active.
         */
        public boolean isFinished()
        {
            // Failed and Cancelled are finished but not complete; NewDeployment counts as both.
            switch( clusterStatus )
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
         * @return True if the overall upgrade is complete.
         */
        public boolean isComplete()
        {
            switch( clusterStatus )
            {
                case Complete:
                case NewDeployment:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * @return The finish timestamp, or zero if the cluster upgrade is still in progress.
         */
        public Long getFinishedTimestamp()
        {
            return finished;
        }

        /**
         * @return The status for each upgrade node in the cluster
         */
        public List<NodeUpgradeStatus> getNodeStatuses()
        {
            return nodeStatuses;
        }

        /**
         * @param token The node whose status we want to know
         * @return The status of the chosen node. Returns null if no status can be found for that node.
         */
        public NodeUpgradeStatus getNodeStatus(String token)
        {
            for( NodeUpgradeStatus nodeStatus : nodeStatuses )
            {
                if( nodeStatus.getToken().equals( token ) )
                {
                    return nodeStatus;
                }
            }
            return null;
        }

        /**
         * @return The statuses of the nodes which are not the master node.
         */
        public List<NodeUpgradeStatus> getWorkerStatuses()
        {
            // The capacity assumes the master is in the list; Math.max keeps it at 0 for an empty
            // list. A null masterToken matches no node, so every node is returned.
            List<NodeUpgradeStatus> statuses = new ArrayList<NodeUpgradeStatus>( Math.max( 0, nodeStatuses.size() - 1 ) );
            for( NodeUpgradeStatus status : nodeStatuses )
            {
                if( status.token.equals( masterToken ) )
                {
                    // Do not add the master node as a worker node
                    continue;
                }
                statuses.add( status );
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
            List<String> nodes = new ArrayList<String>( nodeStatuses.size() );
            for( NodeUpgradeStatus status : nodeStatuses )
            {
                nodes.add( status.toString() );
            }
            return String.format( "%s<%s %s %s %d %d %s [%s]>", getClass(), version, masterToken, clusterStatus,
                started, finished, pakFileName, StringUtils.join( nodes ) );
        }
    }

    public class NodeUpgradeStatus
    {
        private final String token;
        private final UpgradeStatus status;
        private final String message;
        private final long timestamp;

        /**
         * Indexes follow the node select in getClusterStatus: 0 token, 1 status, 2 timestamp, 3
         * message.
         */
        private NodeUpgradeStatus(Row row)
        {
            token = row.getString( 0 );
            status = UpgradeStatus.valueOf( row.getString( 1 ) );
            timestamp = row.getLong( 2 );
            message = row.getString( 3 );
        }

        /**
         * A timestamp of 0 marks a status filled in by default for a node that has not reported.
         */
        private NodeUpgradeStatus(String token, UpgradeStatus status)
        {
            this.token = token;
            this.status = status;
            this.timestamp = 0L;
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

        /**
         * @return DaemonInfo in the distributed configuration with the same token as this node.
         * @throws DistributedConfigException if the token cannot be found
         */
        public DaemonInfo getDaemonInfo() throws DistributedConfigException
        {
            return distributedConfig.getDaemonForToken( getToken() );
        }

        public UpgradeStatus getStatus()
        {
            return status;
        }

        /**
         * @return Timestamp when the status was last updated, or zero if the node has not reported a status.
         */
        public long getTimestamp()
        {
            return timestamp;
        }

        /**
         * @return Optional message for informative statuses. May be null if no message is present.
         */
        public String getMessage()
        {
            return message;
        }

        @Override
        public String toString()
        {
            return String.format( "%s<%s %s %d %s>", getClass(), token, status, timestamp, message );
        }
    }
}
