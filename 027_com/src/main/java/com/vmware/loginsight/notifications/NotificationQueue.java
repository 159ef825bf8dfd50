package com.vmware.loginsight.notifications;

import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

/**
 * Queue for scheduling the delivery of alert notifications.
 */

public abstract class NotificationQueue {

	/**
	 * Class-wide logger for send failures and retry decisions.
	 */
	private static Logger logger = CustomLogger.getLogger( NotificationQueue.class );
	
	/**
	 * Queues a notification for delivery
	 * @param notification notification to delivery.
	 * @throws Exception if an error occurs.
	 */
	public void queueNotification( Notification notification ) throws Exception
	{
		// A zero delay asks the subclass to deliver as soon as it can. Retries go through the same
		// abstract method with a positive delay.
		queueNotification( notification, 0 );
	}
	
	/**
	 * queues a notifications for delivery a some point in the future
	 * @param notification notification to delivery.
	 * @param delayMS amount of time to delay in milliseconds.
	 * @throws Exception if an error occurs.
	 */
	protected abstract void queueNotification( Notification notification, long delayMS ) throws Exception;
	
	
	/**
	 * called if there is an exception sending the notification.
	 * @param notification the notification that failed.
	 * @param e the error raised while sending.
	 */
	protected void handleNotificationSendFailure( Notification notification, Exception e )
	{
		
		// Every failure is logged and counted, whether or not a retry follows.
		logger.error( "Error sending notification " + notification.toString(), e );
		AlertStats.failedNotificationsConter.inc();
    	
		//add a failure to attempts
    	notification.addNotificationAttempt( new Notification.NotificationAttempt( e.getMessage() ) );
    	
    	// The failed attempt is recorded before this check. If re-queueing throws, the error is
    	// only logged and the notification is dropped without incrementing
    	// retryCountExceededCounter.
    	if( notification.hasRemainingRetries() )
    	{
    		logger.info( "Retrying notification in " + notification.getRetryIntervalMS() + " ms" );
    		try
    		{
    			queueNotification( notification, notification.getRetryIntervalMS() );
    		}
    		catch( Exception retryError )
    		{
    			logger.error( "Notification could not be re-queued", retryError );
    		}
    		    		
    	}
    	else
    	{
    		AlertStats.retryCountExceededCounter.inc();
    		logger.error( "Retry count exceeded. Discarding notification" );
    	}
	}
	
	public abstract boolean isRunning();
	public abstract void shutdown();

}
