/*
 * Builds and hosts the alert notifier as a leader-aware embedded service. start runs
 * configureItself, which records this host's daemon entry and then builds the notifier. The
 * notifier prefers a disk-backed PersistentNotificationQueue and falls back to an in-memory queue
 * when that queue cannot start, then sends a system alert about the degraded setup. Incoming
 * alerts are passed to the notifier and dropped with a warning while none exists. stop shuts the
 * queue down and clears the notifier so the next start builds a fresh one. Leadership queries
 * answer locally when this node leads and otherwise ask the leader election service over Thrift.
 */
package com.vmware.loginsight.daemon.notifications;

import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.election.ClusterLeadershipStatusType;
import com.vmware.loginsight.election.GetClusterLeaderRequest;
import com.vmware.loginsight.election.GetClusterLeaderResponse;
import com.vmware.loginsight.election.LeaderElectionClientFactory;
import com.vmware.loginsight.election.LeaderElectionService;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.notifications.AlertNotification;
import com.vmware.loginsight.notifications.AlertNotificationResult;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.EventAlert;
import com.vmware.loginsight.notifications.IAlertNotifier;
import com.vmware.loginsight.notifications.ILeadershipProvider;
import com.vmware.loginsight.notifications.InMemoryNotificationQueue;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.yammer.metrics.core.Gauge;

import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Wraps the AlertNotifier to provide an embedded service.
 */
public class AlertNotifierService extends LeaderBasedEmbeddedService implements IAlertNotifier, ILeadershipProvider
{

	private static Logger logger = CustomLogger.getLogger(AlertNotifierService.class);
	private static final String IS_LEADER_GAUGE = "is-leader";
	private static final String CURRENT_LEADER_GAUGE = "current-leader";
	protected static final String NOTIFICATION_QUEUE_NAME = "notifications";
	private static final String PERSISTENT_QUEUE_FAILURE_ALERT = "Failed to properly initialize notification system";
	/**
	 * Lazily created singleton, guarded by the class lock in getServiceInstance.
	 */
	private static AlertNotifierService instance = null;
	private AlertNotifier alertNotifier;
	/**
	 * Set by configureItself; getCurrentLeader reads its token whenever this node is leader, so it
	 * must be set before leadership is queried.
	 */
	private DaemonInfo currentDaemon = null;

	/**
	 * Create a new {@link AlertNotifierService}.
	 */
	public AlertNotifierService()
	{
		super(AlertNotifierService.class.getName());
		// The gauge is evaluated on each metrics read, so it always reflects the live leadership
		// state rather than a cached value.
		LogInsightMetrics.getInstance().createGauge(getClass(), IS_LEADER_GAUGE, new Gauge<Boolean>()
		{
			@Override
			public Boolean value()
			{
				return AlertNotifierService.this.isLeader();
			}
		});
		// A failed leader lookup is reported as null so a metrics read never throws. When this
		// node is not leader, each read makes a remote election call.
		LogInsightMetrics.getInstance().createGauge(getClass(), CURRENT_LEADER_GAUGE, new Gauge<String>()
		{
			@Override
			public String value()
			{
				try
				{
					return getCurrentLeader();
				}
				catch (LeadershipException e)
				{
					return null;
				}
			}
		});
	}

	private void configureAlertNotifier() throws ConfigurationException
	{
		// Makes repeated calls no-ops once a notifier exists, so reconfigure does not rebuild the
		// queue; a new queue is only built after stop has cleared the notifier.
		if (alertNotifier != null)
		{
			logger.info("AlertNotifier already configured for the current node type");
			return;
		}

		SystemAlert initializationAlert = null;
		AlertNotifier notifier = null;

		logger.info("Initializing persistent notification queue");
        
        // The queue is configured before it is started, and registered only once the persistent
        // notifier is built.
        PersistentNotificationQueue notificationQueue = new PersistentNotificationQueue(NOTIFICATION_QUEUE_NAME);
        // The queue must be configured before it is started.
        notificationQueue.configure(configurationHolder.currentConfigurations());
		try
		{
			// If starting the queue or constructing the notifier throws, notifier stays null and
			// the in-memory fallback below is used.
			startNotificationQueue(notificationQueue);
			notifier = new AlertNotifier(notificationQueue, this, new AlertDAO());
			configurationHolder.register(notificationQueue);
		}
		catch (Exception e)
		{
			logger.error("Error initializing persistent queue, falling back to in-memory queue", e);
			try
			{
				// Releases whatever the partial start acquired.
				// PersistentNotificationQueue.shutdown returns early if its consumer never started
				// running.
				notificationQueue.shutdown();
			}
			catch (Exception shutdownError)
			{
				logger.warn("Error shutting down persistent notification queue", shutdownError);
			}
			// The alert is only built here; it is sent at the end, once the fallback notifier is
			// configured and able to deliver it.
			initializationAlert = SystemAlert.createFromConfiguration(
					configurationHolder.currentConfigurations(),
					PERSISTENT_QUEUE_FAILURE_ALERT,
					"The notification system failed to properly initialize, some notifications may not be sent.",
					true);

		}

		if (notifier == null)
		{
			logger.info("Initializing memory based notification queue");
			notifier = new AlertNotifier(new InMemoryNotificationQueue(), this, new AlertDAO());
		}

		// Registering the notifier with the holder lets later configuration changes reach it. It
		// is configured before being published as the shared instance, so other users never see an
		// unconfigured notifier.
		alertNotifier = notifier;
		configurationHolder.register(alertNotifier);
		alertNotifier.configure(configurationHolder.currentConfigurations());
		AlertNotifier.setSharedInstance(alertNotifier);

		if (initializationAlert != null)
		{
			alertNotifier.sendAlertNotification(initializationAlert);
		}
	}

	protected void startNotificationQueue(PersistentNotificationQueue notificationQueue) throws Exception
	{
		notificationQueue.startWithPersistenceDirectory(FileManager.getUnsafeFileInData(NOTIFICATION_QUEUE_NAME));
	}

	@Override
	public void sendAlertNotification(EventAlert eventAlert)
	{
		// Alerts arriving before configuration, or after stop, are discarded rather than queued.
		if (alertNotifier == null)
		{
			logger.warn("Attempt to access AlertNotifier before configuration.");
			return;
		}

		logger.info("Received event alert for " + eventAlert.getName());
		alertNotifier.sendAlertNotification(eventAlert);

	}

	/**
	 * Returns null while no notifier exists, so callers must handle a null result.
	 */
	public AlertNotificationResult sendAlertNotification(AlertNotification alertNotification)
	{
		if (alertNotifier == null)
		{
			logger.warn("Attempt to access AlertNotifier before configuration.");
			return null;
		}

		logger.info("Received alert notification for " + alertNotification.getAlertId());
		return alertNotifier.sendAlertNotification(alertNotification);
	}

	@Override
	public List<IConfigSectionHandler> currentConfigurations()
	{
		// Without a notifier, the configurations held by this service are returned instead.
		if (alertNotifier == null)
		{
			logger.warn("Attempt to access AlertNotifier before configuration.");
			return configurationHolder.currentConfigurations();
		}
		else
		{
			return alertNotifier.currentConfigurations();
		}
	}

	@Override
	protected void configureItself() throws ConfigurationException
	{
		// The cast relies on the holder returning the DistributedConfig section registered under
		// that class.
		DistributedConfig distributedConfig = (DistributedConfig) configurationHolder
				.getConfiguration(DistributedConfig.class);
		currentDaemon = distributedConfig.getDaemonForCurrentHost();
		configureAlertNotifier();
	}

	@Override
	public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException
	{
		// The configuration is applied first; the notifier step only builds a notifier if none
		// exists. The restart flag comes solely from the holder.
		boolean needRestart = configurationHolder.reconfigure(configs, dryRun);
		configureAlertNotifier();
		return needRestart;
	}

	@Override
	protected void start(ServiceRegistryClient registry) throws Exception
	{
		configureItself();
	}

	@Override
	protected void stop(ServiceRegistryClient registry) throws Exception
	{
		// Clearing the field re-enables configureAlertNotifier's build path for the next start.
		if (alertNotifier != null)
		{
			alertNotifier.getNotificationQueue().shutdown();
			alertNotifier = null;
		}
	}

	/**
	 * Test if the node is currently the leader.
	 *
	 * @return <code>true</code> if the local node is the cluster leader.
	 */
	@Override
	public boolean isLeader()
	{
		return super.isLeader();
	}

	/**
	 * Returns the global instance object.
	 *
	 * @return the global instance object.
	 *
	 * @see EmbeddedService#getServiceInstance()
	 */
	public static synchronized EmbeddedService getServiceInstance()
	{
		if (instance == null)
		{
			instance = new AlertNotifierService();
		}
		return instance;
	}

	/**
	 * Get the leadership manager's current leader.
	 *
	 * @return the current leader's token if any.
	 *
	 * @see ILeadershipProvider#getCurrentLeader()
	 */
	@Override
	public String getCurrentLeader() throws LeadershipException
	{
		// A leader answers with its own daemon token without a remote call.
		if (isLeader())
		{
			return currentDaemon.getToken();
		}
		else
		{
			// Ask the leader election service who the current leader is.
			try
			{
				// A new election client is created on every non-leader lookup.
				LeaderElectionService.Iface client = new LeaderElectionClientFactory().createClient();
				if (client == null)
				{
					throw new LeadershipException("Failed to create LeaderElectionService client.");
				}

				GetClusterLeaderResponse response = client.getClusterLeader(
						new GetClusterLeaderRequest(getLeadershipGroup()));
				// Only LEADER_EXISTS yields a token. Any other status, and any Thrift transport
				// error, surfaces as LeadershipException.
				if (response.getLeadershipStatus() == ClusterLeadershipStatusType.LEADER_EXISTS)
				{
					return response.getLeaderToken();
				}
				else
				{
					logger.error(String.format("Failed to determine current leader. Leadership status: %s%n%s",
							response.getLeadershipStatus(), response));
					throw new LeadershipException(String
							.format("Failed to determine current leader. Leadership status: %s",
									response.getLeadershipStatus()));
				}
			}
			catch (TException e)
			{
				logger.error("Failed to find current leader.", e);
				throw new LeadershipException("Failed to find current leader", e);
			}
		}
	}

	/**
	 * Logs a change of this node's leadership status.
	 *
	 * @param isLeader the new leadership status.
	 */
	protected void leadershipStatusUpdated(boolean isLeader)
	{
		logger.info("Leadership status changed to '" + isLeader + "'");
	}
}
