/*
 * Persists notifications in an embedded ActiveMQ broker backed by KahaDB on disk, reached through
 * an in-VM connection. queueNotification serialises each notification to a JSON text message and
 * sends it in a transacted session with a scheduled delivery delay. A consumer task on the sender
 * thread pool receives each message, rebuilds the Notification using the held configuration, and
 * hands it to a sender task on the same pool before committing. startWithPersistenceDirectory
 * blocks on a latch until that consumer is ready or has failed. The volatile running flag and
 * notifyLock coordinate the consumer loop with shutdown, which closes the consumer, drains the
 * pool, and then stops the connection and broker.
 */
package com.vmware.loginsight.daemon.notifications;

import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.ConfigurationName;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.Notification;
import com.vmware.loginsight.notifications.NotificationQueue;
import com.vmware.loginsight.notifications.NotificationResponse;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageProducer;
import org.apache.activemq.ActiveMQQueueSession;
import org.apache.activemq.ScheduledMessage;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.logging.log4j.Logger;

public class PersistentNotificationQueue extends NotificationQueue implements Configurable, ExceptionListener, Runnable
{

	private static Logger logger = CustomLogger.getLogger(PersistentNotificationQueue.class);
	/**
	 * Declares interest in every known configuration section, since rebuilt notifications may need
	 * any of them.
	 */
	private final Set<Class<? extends IConfigSectionHandler>> allConfigSections = new HashSet<>(
			ConfigurationName.getAllClassNames());
	private BrokerService brokerService;
	private QueueConnection connection;
	private String queueName;
	private ConfigurationHolder configurationHolder;
	private ActiveMQConnectionFactory connectionFactory;
	private MessageConsumer consumer;
	/**
	 * Counted down by the consumer once it is listening, and again in its finally block, so
	 * startup never waits forever when the consumer fails early.
	 */
	private CountDownLatch startupLatch;
	private volatile boolean running;
	/**
	 * Held by the consumer around each receive-and-dispatch and by shutdown while clearing
	 * running, so running never changes in the middle of handling a message.
	 */
	private Object notifyLock;
	private ExecutorService notificationSenderThreadPool;

	public PersistentNotificationQueue(String name)
	{
		brokerService = new BrokerService();
		queueName = name;
		brokerService.setBrokerName(queueName);
		brokerService.setUseJmx(false);
		configurationHolder = new ConfigurationHolder();
		notifyLock = new Object();
	}

	public void startWithPersistenceDirectory(File directory) throws Exception
	{
		// Scheduling is enabled by default because queueNotification relies on the scheduled-delay
		// property.
		startWithPersistenceDirectory(directory, /* enableScheduling */ true);
	}

	public void startWithPersistenceDirectory(File directory, boolean enableScheduling) throws Exception
	{
		// A new latch is created on each start because a CountDownLatch cannot be reset.
		startupLatch = new CountDownLatch(1);

		KahaDBPersistenceAdapter persistenceAdapter = new KahaDBPersistenceAdapter();
		persistenceAdapter.setIgnoreMissingJournalfiles(true);
		persistenceAdapter.setDirectory(new File(directory, "persistence"));

		brokerService.setDataDirectoryFile(new File(directory, "data"));
		brokerService.setPersistenceAdapter(persistenceAdapter);
		brokerService.setPersistent(true);
		brokerService.setSchedulerSupport(enableScheduling);
		brokerService.start();
		brokerService.startAllConnectors();
		// The broker must be fully started before the in-VM connection factory connects to it.
		brokerService.waitUntilStarted();

		connectionFactory = new ActiveMQConnectionFactory(getBrokerAddress());
		// Sends block until the broker acknowledges the message, so a successful queueNotification
		// means the message was handed to the persistent store.
		connectionFactory.setAlwaysSyncSend(true);

		connection = connectionFactory.createQueueConnection();
		connection.setExceptionListener(this);
		connection.start();

		// The consumer and every sender task share this pool; a cached pool adds threads as
		// needed, so slow sends do not block the consumer.
		notificationSenderThreadPool = Executors.newCachedThreadPool(new NamedThreadFactory("PersistentNotification"));

		// Must be true before the consumer starts, or its receive loop would exit immediately.
		running = true;
		notificationSenderThreadPool.execute(new NotificationQueueConsumer());
		startupLatch.await();
		// If running is false after the latch releases, the consumer's finally block has already
		// run, meaning it failed to start.
		if (!running)
		{
			throw new JMSException("Notification queue consumer failed to start");
		}
	}

	protected String getBrokerAddress()
	{
		return String.format("vm://%s", queueName);
	}

	@Override
	protected synchronized void queueNotification(Notification notification, long sendDelay) throws Exception
	{
		if (!running)
		{
			logger.warn("Queue isn't running that is expected during shutdown.");
		}
		// A transacted session, so the message becomes visible to the consumer only when commit
		// succeeds. The acknowledge mode argument is ignored for transacted sessions.
		Session session = connection.createQueueSession(true, 0);
		try
		{
			ActiveMQMessageProducer producer = (ActiveMQMessageProducer) session.createProducer(session.createQueue(queueName));
			TextMessage message = session.createTextMessage(notification.toJSON().toString());
			// The delay is in milliseconds. The broker's scheduler holds the message until the
			// delay elapses, which requires scheduling to have been enabled at start.
			message.setLongProperty(ScheduledMessage.AMQ_SCHEDULED_DELAY, sendDelay);
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			producer.send(message);
			session.commit();
		}
		finally
		{
			session.close();
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	@Override
	public void shutdown()
	{
		// Makes a repeated shutdown, or one after the consumer has already stopped, a no-op.
		if (!running)
		{
			logger.warn("Shutdown requested when queue is not running.");
			return;
		}

		// The consumer is closed before taking notifyLock because the consumer thread holds that
		// lock while blocked in receive. Closing it releases the blocked receive, so the lock can
		// be acquired.
		if (consumer != null)
		{
			try
			{
				consumer.close();
			}
			catch (JMSException e)
			{
				logger.error("Error closing consumer", e);
			}
		}

		synchronized (notifyLock)
		{
			running = false;
		}

		if (notificationSenderThreadPool != null)
		{
			notificationSenderThreadPool.shutdown();
			try
			{
				// Waits at most 10 seconds for in-flight sends before the connection and broker
				// are torn down underneath them.
				notificationSenderThreadPool.awaitTermination(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				logger.error("InterruptedException while waiting for notificationSenderThreadPool to terminate", e);
			}
		}

		try
		{
			connection.close();
		}
		catch (JMSException e)
		{
			logger.error("Error closing connection", e);
		}

		try
		{
			brokerService.stop();
		}
		catch (Exception e)
		{
			logger.error("Error stopping broker", e);
		}
	}

	@Override
	public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException
	{
		configurationHolder.configure(configs);
	}

	@Override
	public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException
	{
		return configurationHolder.reconfigure(configs, dryRun);
	}

	@Override
	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn()
	{
		return allConfigSections;
	}

	@Override
	public void onException(JMSException e)
	{
		// Suppresses the expected errors raised while the connection or consumer is being closed
		// during shutdown.
		if (isConnectionClosed(e))
		{
			return;
		}

		logger.error("ActiveMQ Exception", e);
	}

	@Override
	public void run()
	{

	}

	private static boolean isConnectionClosed(JMSException e)
	{
		// The closed state is recognised only by message text. For example, "peer ... stopped." or
		// an IllegalStateException reading exactly "The Consumer is closed" both count as closed.
		String message = e.getMessage();

		if (message.startsWith("peer ") && message.endsWith("stopped."))
		{
			return true;
		}
		if (e instanceof javax.jms.IllegalStateException && message.equals("The Consumer is closed"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Delivers one notification on a pool thread and records its duration. A non-success response
	 * is turned into an exception so every failure goes through handleNotificationSendFailure.
	 */
	private class NotificationSenderTask implements Runnable
	{

		private final Notification notification;

		public NotificationSenderTask(Notification notification)
		{
			this.notification = notification;
		}

		@Override
		public void run()
		{
			try
			{
				logger.info(
						"Sending notification '" + notification.getMessage() + "', using notification provider '" + notification
						.getProvider().getClass().getName() + "' attempt #" + (notification.getPreviousAttempts().size() + 1)
				);

				long timestamp = System.currentTimeMillis();
				NotificationResponse response = notification.sendNotification();
				AlertStats.notificationOpHistogram.update(System.currentTimeMillis() - timestamp);
				if (!response.isSuccess())
				{
					throw new Exception(response.getErrorMessage());
				}

				// The count includes this attempt; two earlier failures give 3.
				int attempts = notification.getPreviousAttempts().size() + 1;
				AlertStats.successfulNotificationsAttempHistogram.update(attempts);
				AlertStats.successfulNotificationsConter.inc();
				logger.info("Successfully sent notification");
			}
			catch (Exception e)
			{
				handleNotificationSendFailure(notification, e);
			}
		}
	}

	/**
	 * Uses its own connection, separate from the producer connection, and closes it when the loop
	 * ends.
	 */
	private class NotificationQueueConsumer implements Runnable
	{

		@Override
		public void run()
		{
			QueueConnection connection = null;
			try
			{
				logger.info("Notification queue started");
				connection = connectionFactory.createQueueConnection();
				connection.start();
                // The session is transacted: a received message is removed only on commit, and
                // rollback returns it to the queue for redelivery.
                ActiveMQQueueSession consumerSession = (ActiveMQQueueSession) connection.createQueueSession(true, 0);
                consumer = consumerSession.createConsumer(consumerSession.createQueue(queueName));
				startupLatch.countDown();

				while (running)
				{
					try
					{
						synchronized (notifyLock)
						{

							// Blocks with no timeout while holding notifyLock; it returns when a
							// message arrives or the consumer is closed.
							Message message = consumer.receive();

							if (message != null)
							{
								Notification notification;
								try
								{
									notification = Notification.fromJSON(
											JsonUtils.parseToObject(TextMessage.class.cast(message).getText()),
											configurationHolder.currentConfigurations()
									);
								}
								catch (Exception e)
								{
									logger.error("Error parsing notification", e);
									// Rolls back so the unparseable message goes back to the queue
									// rather than being acknowledged.
									consumerSession.rollback();
									continue;
								}

								try
								{
									notificationSenderThreadPool.execute(new NotificationSenderTask(notification));
								}
								catch (RejectedExecutionException e)
								{
									logger.error("NotificationSenderTask for notification '" + notification + "' was rejected",
											e
									);
								}


								// Commits once the notification has been handed to the pool,
								// before the send itself runs, so the message leaves the queue
								// regardless of the send outcome.
								consumerSession.commit();
							}
						}

					}

					catch (JMSException e)
					{

						// A closed-connection error ends the loop and clears the consumer so
						// shutdown does not close it again.
						if (isConnectionClosed(e))
						{
							logger.info("Connection closed, Notification queue shutting down");
							running = false;
							consumer = null;
						}
						else
						{
							logger.error("Error receiving message", e);
						}
					}

				}
			}
			catch (JMSException e)
			{
				if (!isConnectionClosed(e))
				{
					logger.error("Connection error", e);
				}
			}
			finally
			{
				if (connection != null)
				{
					try
					{
						connection.close();
					}
					catch (JMSException e)
					{
						logger.error("Error closing consumer connection", e);
					}
				}
				// Always clears running and releases the latch, so a startup waiting on it can
				// detect that the consumer failed.
				running = false;
				startupLatch.countDown();
				logger.info("Notification queue stopped");
			}

		}
	}
}
