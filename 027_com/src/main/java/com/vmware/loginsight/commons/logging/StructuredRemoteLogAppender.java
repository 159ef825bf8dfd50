/*
 * A Log4j appender that turns each log event into a structured message and ships batches of them
 * as JSON over HTTP to an ingestion endpoint. append runs on the logging thread. It builds a
 * Message from the formatted text plus named fields and offers it to a bounded queue shared with a
 * Dispatcher thread. The dispatcher polls that queue, gathers up to 100 messages per bundle with a
 * growing poll wait, serializes the bundle with Gson and posts it with Unirest. Subclasses choose
 * extra fields through addFields.
 */
package com.vmware.loginsight.commons.logging;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

public abstract class StructuredRemoteLogAppender extends AbstractAppender {

	private static Logger logger = CustomLogger.getLogger(StructuredRemoteLogAppender.class);
	
	private static String DEFAULT_REMOTE_HOST = "localhost";
	private static int    DEFAULT_PORT        = 9000;
	
	/**
	 * These limits cap the producer queue and the size of each post. The wait values bound the
	 * dispatcher's poll timeout, which doubles from 50 ms up to 1000 ms while the queue stays
	 * empty.
	 */
	private static int MAX_QUEUE_SIZE = 1000;
	private static int MAX_BUNDLE_SIZE = 100;
	private static long MIN_WAIT_FOR_MSG = 50L;   // 50 ms
	private static long MAX_WAIT_FOR_MSG = 1000L; // 1 sec
	
	private LinkedBlockingQueue<Message> queue;
	private Dispatcher dispatcher;
	
	protected String remoteHost;
	protected int    port;
	
	protected StructuredRemoteLogAppender(String name, Filter filter, Layout<? extends Serializable> layout,
			boolean ignoreExceptions, Property[] properties, String remoteHost) {
		super(name, filter, layout, ignoreExceptions, properties);
		// A null host falls back to localhost. The port always starts at 9000 and changes only
		// through setPort.
		this.remoteHost = remoteHost == null ? DEFAULT_REMOTE_HOST : remoteHost;
		this.port = DEFAULT_PORT;
		this.queue = new LinkedBlockingQueue<Message>(MAX_QUEUE_SIZE);
		this.dispatcher = new Dispatcher(this.remoteHost, this.port);
	}
	
	@Override
	public void start() {
		dispatcher.start();
		super.start();
	}
	
	@Override
	public boolean stop(long timeout, TimeUnit timeUnit) {
		dispatcher.interrupt();
		return super.stop(timeout, timeUnit);
	}
	
	public String getRemoteHost() {
		return remoteHost;
	}
	
	/**
	 * Accept a log event, compose message as defined by the grammar and add to the messages queue.
	 */
	@Override
	public void append(LogEvent event) {
		String packet;
		if (getLayout() == null) {
			packet = event.getMessage().getFormattedMessage();
		} else {
			packet = String.valueOf(getLayout().toSerializable(event));
		}
		
		boolean stackTrace = false;
		StringBuilder s = new StringBuilder(packet);
		packet = s.toString();
		
		// Logger name, thread name and level become inline fields when their text occurs in the
		// packet, otherwise meta fields that carry the value.
		Message m = new Message(packet);
		
		if (stackTrace)
		    m.addMetaField("java_exception_stack", "true");
		
		// add fields
		m.addInlineField("java_class", event.getLoggerName());
		m.addInlineField("java_thread", event.getThreadName());
		m.addInlineField("severity", event.getLevel().toString());
		
		// Subclass fields are added after the standard three, so they come later in the field
		// list.
		addFields(m, event);
		
        // offer returns false without waiting when 1000 messages are queued, so the event is
        // dropped and append never blocks.
        queue.offer(m);
		
		return;
	}
	
	public void setRemoteHost(String host) {
		this.remoteHost = host;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Replaces the URL the dispatcher thread posts to, and the thread reads that field again on
	 * each post.
	 */
	protected void setIngestionUrl(String url) {
		this.dispatcher.setIngestionUrl(url);
	}

	protected abstract void addFields(Message m, LogEvent event);

	/**
	 * Each subclass builds its own JSON through serialize, which FieldAdapter calls.
	 */
	abstract class Field {
	    protected String name;
        abstract JsonElement serialize(Type t, JsonSerializationContext context);
	}

	static class FieldAdapter implements JsonSerializer<Field> {

	    public JsonElement serialize(Field field, Type t,
	            JsonSerializationContext context) {
	        return field.serialize(t, context);
	    }
	}

	/**
	 * A field that carries its value as text and serializes as name and content.
	 */
	class MetaField extends Field  {
	    private String content;

	    public MetaField(String name, String content) {
	        this.name = name;
	        this.content = content;
	    }

	    @Override
	    JsonElement serialize(Type t, JsonSerializationContext context) {
	        JsonObject result = new JsonObject();
	        result.add("name", context.serialize(name, String.class));
	        result.add("content", context.serialize(content, String.class));
	        return result;
	    }
	}

	/**
	 * A field that points into the message text by offset and length instead of repeating the
	 * value.
	 */
	class InlineField extends Field {
	    private int startPosition;
	    private int length;

	    public InlineField(String name, int startPosition, int length) {
	        this.name = name;
	        this.startPosition = startPosition;
	        this.length = length;
	    }

	    @Override
	    JsonElement serialize(Type t, JsonSerializationContext context) {
	        JsonObject result = new JsonObject();
	        result.add("name", context.serialize(name, String.class));
	        result.add("startPosition", context.serialize(startPosition, Integer.class));
	        result.add("length", context.serialize(length, Integer.class));
	        return result;
	    }
	}
	
	public class Message {
	    private String text;
		private List<Field> fields;

	    public Message(String text) {
	        this.text = text;
	        fields = new ArrayList<>();
	    }

        public void addMetaField(String name, String value) {
            fields.add(new MetaField(name, value));
        }
	    
		/**
		 * Points at the first occurrence of value. For text "ERROR foo in main" and value "main",
		 * the field gets startPosition 13 and length 4. A value absent from the text falls back to
		 * a meta field with the full value.
		 */
		public void addInlineField( String name, String value) {
		    int startPosition = text.indexOf(value);
		    if (startPosition >= 0)
		        fields.add(new InlineField(name, startPosition, value.length()));
		    else
		        addMetaField(name, value);
		}
	}
	
	// helper class to construct bundle of messages
	class Messages {
		private List<Message> messages;
		
		public Messages() {
			messages = new ArrayList<Message>();
		}
		
		public void add(Message m) {
			messages.add(m);
		}
		
		public boolean isFull() {
			// Bundles grow one message at a time, so the size reaches MAX_BUNDLE_SIZE exactly and
			// == is enough.
			return messages.size() == MAX_BUNDLE_SIZE;
		}
		
		public boolean isEmpty() {
			return messages.isEmpty();
		}
		
		public void reset() {
			messages.clear();
		}
	}
	
	// single thread dispatching messages to given URL
	class Dispatcher extends Thread {

	    private volatile boolean shuttingDown = false;
		
		private volatile String ingestionUrl;
		
		private long waitTime = MIN_WAIT_FOR_MSG; // ms while read the message from the queue
		
		/**
		 * If the URL cannot be built, the error is logged and the URL stays empty, which makes run
		 * fail at start.
		 */
		public Dispatcher(String remoteHost, int port) {
			this.ingestionUrl = "";
			try {
                this.ingestionUrl = NetUtils.httpURL(remoteHost, port, "/api/v1/messages/ingest");
            } catch (MalformedURLException e) {
                logger.error("error creating ingestion url", e);
            }
		}

		/**
		 * Works like the two-argument form, but the path ends in LolApiAppender- followed by the
		 * URL-encoded clusterGuid.
		 */
		public Dispatcher(String remoteHost, int port, String clusterGuid) {
            String guidEncoded = null;
		    try {
                guidEncoded = URLEncoder.encode(clusterGuid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                guidEncoded = URLEncoder.encode(clusterGuid);
            }
			this.ingestionUrl = "";
			try {
                this.ingestionUrl = NetUtils.httpURL(remoteHost, port, "/api/v1/messages/ingest/LolApiAppender-"+guidEncoded);
            } catch (MalformedURLException e) {
                logger.error("error creating ingestion url", e);
            }
		}

		public void setIngestionUrl(String url) {
			this.ingestionUrl = url;
		}
		
		@Override
		public void run() {
			// The exception is thrown on the dispatcher thread and ends it before any message is
			// read.
			if (StringUtils.empty(ingestionUrl)) {
				throw new IllegalArgumentException("Ingestion URL is not set");
			}
			
			Messages bundle = new Messages();
			while (!shuttingDown) {
				// The inner loop fills the bundle until it holds 100 messages or a poll times out.
				while (!(bundle.isFull())) {
				    Message m;
					try {
						m = queue.poll(waitTime, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						// Interruption stops further reads. Whatever bundle exists is still posted
						// once before the outer loop sees the flag and exits.
						shuttingDown = true;
						break;
					}
					if (m != null) {
						// Any message resets the wait, so steady traffic is drained with short
						// polls.
						waitTime = MIN_WAIT_FOR_MSG; // reset wait time
						bundle.add(m);
						// Assuming the other side works in a relatively fast way, spin waiting
						// for messages...
						continue;
					} else {
						// Successive empty polls wait 50, 100, 200, 400, 800, then 1000 ms, and
						// the wait stays at 1000.
						waitTime *= 2;
						waitTime = Math.min(waitTime, MAX_WAIT_FOR_MSG);
						break;
					}
				}
				
				// Nothing arrived, so nothing is posted and polling repeats with the longer wait.
				if (bundle.isEmpty()) {
					continue;
				}
				
				// transmit the message; backs off for the maximum wait time on faults
				try {
					// Registering FieldAdapter for Field makes each entry in a message's field
					// list serialize through its own subclass method.
					Gson gson = new GsonBuilder().registerTypeAdapter(Field.class, (JsonSerializer<Field>)(new FieldAdapter())).create();
					String json = gson.toJson(bundle);
					
					Unirest.post(ingestionUrl).header("content-type", "application/json")
							.body(json).asJson();
					
					// reset the bundle
					bundle.reset();
					
				} catch (UnirestException e) {
					// The bundle is not reset on failure, so the same messages are posted again
					// next round, along with new ones while it has room. Before that, the thread
					// sleeps for the maximum wait.
					waitTime = MAX_WAIT_FOR_MSG;
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e1) {
						shuttingDown = true;
						// If that sleep is interrupted, the thread exits at once and the unsent
						// bundle is not posted.
						break;
					}
				}

			}
		}
	}
}
