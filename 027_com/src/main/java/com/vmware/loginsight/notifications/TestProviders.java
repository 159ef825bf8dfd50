/*
 * Stub notification providers for tests, covering a provider that succeeds at once, one that
 * always fails, and one that succeeds after a delay. Each counts its sendNotification calls in a
 * static counter. saveFields writes an empty object and loadFields reads nothing, so these
 * providers persist no settings.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class TestProviders 
{
	public static class SuccessfulNotificationProvider extends Notification.NotificationProvider
	{
		/**
		 * The counter is static, so all instances of this class share it, and nothing here resets
		 * it between tests.
		 */
		public static AtomicInteger runCount = new AtomicInteger( 0 );
		
		@Override
		protected NotificationResponse sendNotification( Notification notification ) throws Exception
		{
			runCount.incrementAndGet();
			return new NotificationResponse( true );
		}
		
		@Override
		protected ObjectNode saveFields()
		{
			return JsonUtils.newObject();
		}
		
		@Override
		protected void loadFields( ObjectNode json )
		{
			//nothing to do
		}
	}

	public static class FailingNotificationProvider extends Notification.NotificationProvider
	{
		public static AtomicInteger runCount = new AtomicInteger( 0 );
		
		@Override
		protected NotificationResponse sendNotification( Notification notification ) throws Exception
		{
			runCount.incrementAndGet();
			// Every call throws, so each send attempt fails after the count has been increased.
			throw new Exception( "I Failed!" );
		}
		
		@Override
		protected ObjectNode saveFields()
		{
			return JsonUtils.newObject();
		}
		
		@Override
		protected void loadFields( ObjectNode json )
		{
			//nothing to do
		}
	}
	
	public static class SlowSuccessfulNotificationProvider extends Notification.NotificationProvider
	{
		public static AtomicInteger runCount = new AtomicInteger( 0 );
		
		@Override
		protected NotificationResponse sendNotification( Notification notification ) throws Exception
		{
			// The count rises only after the 100 ms sleep, so a check made during the delay still
			// sees the old value.
			Thread.sleep( 100 );
			runCount.incrementAndGet();
			return new NotificationResponse( true );
		}
		
		@Override
		protected ObjectNode saveFields()
		{
			return JsonUtils.newObject();
		}
		
		@Override
		protected void loadFields( ObjectNode json )
		{
			//nothing to do
		}
	}
	
	
}
