/*
 * Listens on an AMQP queue and answers each delivered message through ProtoBufServerConnection.
 * The constructor takes the queue name and the broker URI from one string, start connects and
 * subscribes, and run, executed on tPool, takes deliveries one at a time and hands each to a
 * ServerConnectionHandler on the same pool. A handler feeds the message body in as the request,
 * collects the response through a pipe, and publishes it to the message's reply-to queue with its
 * correlation id. stop clears connected, closes the connection and shuts the pool down.
 */
package com.vmware.vapi.protocol.server.rpc.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ProtocolHandler;
import com.vmware.vapi.protocol.server.msg.protobuf.ProtoBufServerConnection;

import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class AmqpServer implements ProtocolHandler, Runnable{
	private String name;
	private ApiProvider provider;
	private ConnectionFactory connFactory = new ConnectionFactory();
	private Connection conn;
	private Channel channel;
	private QueueingConsumer consumer;
	private String rpcQueueName;
	private final ExecutorService tPool;
	/**
	 * Set only after a successful subscribe in start; run loops while it is true.
	 */
	private boolean connected;
	
	private class ServerConnectionHandler implements Runnable {
	
		private byte[] buffer;
		private String corrId;
		private String responseQueueName;
	
	   	public ServerConnectionHandler(byte[] buffer, String corrId, String responseQueueName){
	        logger.debug("New instance of InitiateHandler created");
	        this.buffer = buffer;
	        this.corrId = corrId;
	        this.responseQueueName = responseQueueName;
	    }	
	   	
	   	@Override
	   	public void run() {
	   		try{
	            // The request is read from the delivered body, which ends where the message ends, and
	            // out feeds readPis with the response.
	            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
	            PipedOutputStream out = new PipedOutputStream();
	            // readAllBytes on readPis below blocks until out is closed, which happens when the
	            // response thread closes dos or when closeWithoutResponse runs. If processRequest
	            // throws first, control goes to the catch instead.
	            PipedInputStream readPis = new PipedInputStream(out);
	
	            // Create a new instance of ProtoBufServerConnection to handle the request
	            ProtoBufServerConnection conn = new ProtoBufServerConnection(in, out, AmqpServer.this.provider, AmqpServer.this.name);
	            logger.debug("Message delivered to Server connection");
	
	            // Call ProtoBufServerConnection to process request
	            conn.processRequest();
	            // Read the response from server connection, which closes out after it
	            byte[] outputBuffer = readPis.readAllBytes();
	            logger.debug("Recieved message of size " + outputBuffer.length + " from server connection");
	            // The reply reuses the request's correlation id so the caller can match it, and
	            // goes to the default exchange, routed by responseQueueName.
	            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().correlationId(corrId).build();
	            channel.basicPublish("", responseQueueName, properties, outputBuffer);
	        }
	        catch (Exception e) {
	            // On any failure no reply is published, and the error is logged.
	            logger.error("Caught exception while replying back to queue:" + responseQueueName, e);
	        }
	    }
	   	
	}
	
	static Logger logger =  Logger.getLogger(AmqpServer.class);

     
	public AmqpServer(String args){
	  	String[] uriParts = args.split("\\?");
	  	String[] queryArgs = uriParts[1].split("=");
	  	this.rpcQueueName = queryArgs[1];
	
	    String hostName = "";
		try{
			URI tempUri = new URI(args);
			hostName = tempUri.getHost();
		
			this.name = "ProtoBuf:" + hostName;
		
			// Only the part before '?' configures the factory; the full string is used just to get
			// the host name.
			connFactory.setUri(uriParts[0]);
		}catch(URISyntaxException e){
			// If parsing fails, construction is refused.
			throw new IllegalArgumentException("AMQP URI specified is not valid", e);
	  }catch(Exception e){
	     throw new IllegalArgumentException("Failed to set URI for AMQP connection factory", e);
	  }
	
	    tPool = Executors.newCachedThreadPool();
	}
		
	@Override
	public void start(ApiProvider provider) {
		this.provider = provider;
		
		try{
			conn = connFactory.newConnection();
			channel = conn.createChannel();	
			// Declared durable, not exclusive and not auto-deleted. basicConsume below uses
			// auto-ack, so a message counts as acknowledged on delivery even if no reply is ever
			// published.
			channel.queueDeclare(this.rpcQueueName, true, false, false, null);
			consumer = new QueueingConsumer(channel);
			channel.basicConsume(this.rpcQueueName, true, consumer);
			connected = true;
		}catch(Exception e){
			logger.error("Failed to connect to AMQP server to listen to messages", e);
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception closeEx) {
					logger.warn("Closing AMQP connection failed:", closeEx);
				}
			}
		}
			    
		// Runs whether or not connecting succeeded; after a failure connected is false and run
		// returns at once.
		tPool.execute(this);
	}

	@Override
	public void run() {
		try {
			while(this.connected){
				// Blocks until a message arrives; any exception here ends the loop and with it the
				// listener.
				QueueingConsumer.Delivery msgDelivery = consumer.nextDelivery();
				String delMsgCorrId = msgDelivery.getProperties().getCorrelationId();
			    String responseQueueName = msgDelivery.getProperties().getReplyTo();
			    logger.debug("Recieved message with correalation id:" + delMsgCorrId);
			    byte[] buffer = msgDelivery.getBody();
			    
			    // Each message gets its own handler task, so replies can be published in a
			    // different order from the one in which requests arrived.
			    tPool.execute(new ServerConnectionHandler(buffer, delMsgCorrId, responseQueueName));
		     }
		}catch(Exception e){
			logger.error("Unable to listen for protocol buffer protocol", e);
		}
	}

	@Override
	public synchronized void stop() {
		try{
			// Cleared first so run's loop condition fails at its next check. shutdown still runs
			// handler tasks already submitted but accepts no new ones.
			this.connected = false;
			conn.close();
			tPool.shutdown();
		}catch(Exception e){
			logger.warn("Stopping server socket failed:", e);
		}
	}

}
