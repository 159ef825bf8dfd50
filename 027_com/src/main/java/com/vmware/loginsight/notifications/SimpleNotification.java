/*
 * A notification that carries one plain message string for a given provider and persists it
 * through the saveFields and loadFields hooks as a JSON object with a single "Message" key. The
 * copy constructor takes the message, provider and auto-clear timeout from another notification.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

public class SimpleNotification extends Notification
{
	public static final String MESSAGE_KEY = "Message";
	
	private String message;
	
	public SimpleNotification( Notification.NotificationProvider provider )
	{
		super( provider );
	}
	
	public SimpleNotification( Notification notification )
	{
		// getMessage is called on the source, so if the source overrides it (as
		// SimpleWebhookNotification does), its returned text is what gets copied.
		this( notification.getMessage(), notification.getProvider() );	
		setAutoClearNotificationTimeoutSeconds( notification.getAutoClearNotificationTimeoutSeconds() );
	}
	
	public SimpleNotification( String message, Notification.NotificationProvider provider )
	{
		super( provider );
		this.message = message;
	}
	
	@Override
	public String getMessage()
	{
		return this.message;
	}

	@Override
	protected ObjectNode saveFields()
	{
		ObjectNode json = JsonUtils.newObject();
		json.put( MESSAGE_KEY, message );
		return json;
	}

	@Override
	protected void loadFields( ObjectNode json )
	{
		this.message = JsonUtils.getString( json, MESSAGE_KEY );
	}

	
	
}
