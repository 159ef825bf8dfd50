/*
 * Carries protobuf calls over AMQP by bridging two in-process pipes to a RabbitMQ channel. A
 * provider from getApiProvider writes size-prefixed requests into the request pipe. One pool
 * thread reads each request, tags it with a fresh correlation id recorded in a shared synchronized
 * map, and publishes it to the RPC queue, naming a private reply queue. A second thread takes
 * replies from that queue, keeps only those whose id it finds and removes from the map, and writes
 * them size-prefixed into the response pipe that the provider reads. connect() must run before
 * getApiProvider(), which returns null until connected, and disconnect() closes the pipes, the
 * connection and the pool.
 */
package com.vmware.vapi.protocol.client.rpc.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.client.msg.protobuf.ProtoBufApiProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class AmqpClient implements ProtocolConnection {
    static Logger logger = Logger.getLogger(AmqpClient.class);
    private ConnectionFactory connFactory;
    private Connection conn;
    private Channel channel;
    /**
     * Queue name taken from the query part of the constructor argument; every request is published
     * to it.
     */
    private final String rpcQueueName;			//To get from URI
    /**
     * Name the broker generates in connect(); it is sent as replyTo so that responses come back to
     * this client's own queue.
     */
    private String responseQueueName;
    private QueueingConsumer consumer;
    private final ExecutorService tPool;
    private final int tPoolSize;
    private String uri;
    /**
     * Set by connect() on success and cleared by disconnect(); both handler loops and
     * getApiProvider check it.
     */
    boolean connected;
    /**
     * Provider-side ends of the two pipes, assigned by the handler constructors during connect().
     */
    private InputStream in;
    private OutputStream out;
    private ClientConnRequestHandler clientConnRequestHandler;
    private ClientConnResponseHandler clientConnResponseHandler;
    private ApiProvider apiProvider;
    /**
     * Correlation ids of published requests not yet answered; the request thread adds them and the
     * response thread removes them, hence the synchronized map. The Boolean values are never read.
     */
    private Map<String, Boolean> correlationIds;
    UserSession session;

    private class ClientConnRequestHandler implements Runnable {

        private InputStream readPis;
        private DataInputStream readDis;

        ClientConnRequestHandler() {
            try {
                // out is assigned here, in connect(), before any pool thread runs. The provider
                // built by getApiProvider writes its requests into it.
                Pipe pipe = Pipe.open();
                out=Channels.newOutputStream(pipe.sink());
                readPis = Channels.newInputStream(pipe.source());
                readDis = new DataInputStream(readPis);
            } catch (IOException e) {
                logger.error("Error creating request pipe", e);
            }
        }

        @Override
        public void run() {

            // Closing the pipe source in shutdown() makes a blocked read throw
            // ClosedChannelException, which ends this loop without logging.
            try {

                while (connected) {

                    // Each request arrives as a 4-byte length followed by that many bytes, the
                    // framing ProtoBufApiProvider writes; only the payload is published.
                    int msgSize = readDis.readInt();

                    logger.debug("Reading a request of size "+msgSize);
                    byte[] buffer=new byte[msgSize];
                    readDis.readFully(buffer);
                    logger.debug("Read message from ApiProvider.");

                    //Generate CorrelationId
                    String corrId = UUID.randomUUID().toString();
                    correlationIds.put(corrId,new Boolean(true));

                    AMQP.BasicProperties properties =
                             new AMQP.BasicProperties.Builder().correlationId(corrId).replyTo(responseQueueName).build();

                    // The empty exchange name is the AMQP default exchange, which routes by queue
                    // name, so the message lands in rpcQueueName.
                    channel.basicPublish("",rpcQueueName,properties,buffer);

                }

            }catch(ClosedChannelException e){
            } catch (IOException e) {
                logger.debug("Pipe broken");
                e.printStackTrace();
            } catch (Exception e) {
                logger.debug("Caught exception while publishing message to:"+rpcQueueName);
                e.printStackTrace();
            }
        }

        public void shutdown() {

            try{
                readPis.close();
                readDis.close();
            } catch(IOException e) {
                logger.error("Error closing Streams");
                e.printStackTrace();
            }
        }
    }

    private  class ClientConnResponseHandler implements Runnable {

        private OutputStream writePos;
        private DataOutputStream writeDos;

        ClientConnResponseHandler() {
            try {
                Pipe pipe = Pipe.open();
                in = Channels.newInputStream(pipe.source());
                writePos = Channels.newOutputStream(pipe.sink());
                writeDos = new DataOutputStream(writePos);
            } catch (IOException e) {
                logger.error("Error creating response pipe", e);
            }
        }

        @Override
        public void run() {

            try {

                while(connected) {
                    // Blocks until a reply arrives; when the connection closes or the pool thread
                    // is interrupted it throws, and the catch below ends the loop.
                    QueueingConsumer.Delivery msgDelivery = consumer.nextDelivery();
                    String delMsgCorrId = msgDelivery.getProperties().getCorrelationId();

                    logger.debug("Recieved message with correalation id:"+delMsgCorrId);

                    // remove both checks and consumes the id, so a reply with an unknown id, or a
                    // second copy of one already handled, is dropped; the consumer
                    // auto-acknowledges, so dropped messages are not redelivered.
                    if(correlationIds.remove(delMsgCorrId) != null) {
                        logger.debug("Msg with correlation id:"+delMsgCorrId+" is Present in hashMap");
                        byte[] buffer = msgDelivery.getBody();
                        try {
                            // Reframes the body the way the provider's sendRequest reads it: for a
                            // 120-byte reply, the int 120 and then the 120 bytes.
                            writeDos.writeInt(buffer.length);
                            writeDos.write(buffer);
                            logger.debug("Message has been delivered to Api provider");
                        } catch (IOException e) {
                            logger.error("Failed to deliver message with correlation id:"+delMsgCorrId, e);
                        }
                    }
                }
            } catch(Exception e) {
                logger.debug("Caught exception while reading message from:"+ responseQueueName);
            } finally {
                // Callers still waiting for a reply see the pipe end instead of blocking forever.
                shutdown();
            }
        }

        public void shutdown() {

            try {
                writePos.close();
                writeDos.close();
            } catch(IOException e) {
                logger.error("Error closing Streams");
                e.printStackTrace();
            }
        }

    }

    public AmqpClient(String args) {

        connFactory = new ConnectionFactory();

        //To extract queueName from URI, the uri format is:
        //amqp://203.0.113.10:5672/APIQueue?queuename=rpcQ

        String[] uriParts = args.split("\\?");
        String[] queryArgs = uriParts[1].split("=");
        rpcQueueName = queryArgs[1];

        String hostName="";
        int port=-1;
        try{
            URI tempUri = new URI(args);
            hostName = tempUri.getHost();
            port = tempUri.getPort();
            uri = "pbuf:"+hostName+":"+port;
            // The factory gets only the part before '?', so the query string is not handed to the
            // broker settings.
            connFactory.setUri(uriParts[0]);
        }catch(URISyntaxException e){
            throw new IllegalArgumentException("AMQP URI specified is not valid", e);
        }catch(Exception e){
            throw new IllegalArgumentException("Failed to set URI for AMQP connection factory", e);
        }

        tPoolSize = 5;
        // Each connect() submits two tasks, one per handler.
        tPool = Executors.newFixedThreadPool(tPoolSize);
        correlationIds = Collections.synchronizedMap(new HashMap<String, Boolean>());
        apiProvider =null;
    }

    @Override
    public synchronized void connect() {
        try{
            conn = connFactory.newConnection();
            channel = conn.createChannel();
            // The no-argument queueDeclare creates a server-named, exclusive, auto-delete queue
            // that lasts only as long as this connection.
            responseQueueName = channel.queueDeclare().getQueue();
            consumer = new QueueingConsumer(channel);
            // true turns on automatic acknowledgement of each delivery.
            channel.basicConsume(responseQueueName, true, consumer);
            connected = true;
        }catch(Exception e){
            logger.debug("Caught exception connecting to AMQP server");
            e.printStackTrace();
        }

        // The handlers are created and started even if the broker connection failed; connected
        // then stays false, so both run() loops exit at once.
        clientConnRequestHandler = new ClientConnRequestHandler();
        tPool.execute(clientConnRequestHandler);

        clientConnResponseHandler = new ClientConnResponseHandler();
        tPool.execute(clientConnResponseHandler);
    }

    @Override
    public synchronized void disconnect() {

        try {
            // Clearing the flag first lets each loop stop after its current step; closing the
            // pipes and the connection then unblocks threads waiting on reads, and shutdownNow
            // interrupts what remains.
            connected = false;
            clientConnRequestHandler.shutdown();
            clientConnResponseHandler.shutdown();
            conn.close();
            tPool.shutdownNow();
        }catch(Exception e) {

            logger.error("Unable to close connection to AMQP server");
        }
    }

    @Override
    public synchronized ApiProvider getApiProvider() {
        // Before a successful connect() this returns null; after it, the first call creates one
        // provider over the pipe ends and later calls return that same instance.
        if(connected) {

            if(null==apiProvider) {
                apiProvider = new ProtoBufApiProvider(uri,in,out);
            }
            return apiProvider;
        }else{
            return null;
        }
    }

    @Override
    public ExecutionContext newContext() {
        // Each context gets a new random operation id and carries the session when one has been
        // set.
        String opId = UUID.randomUUID().toString();
        if(session!=null) {
            return new ExecutionContext(opId, session);
        }else{
            return new ExecutionContext(opId);
        }
    }

    @Override
    public UserSession getSession() {
        return session;
    }

    @Override
    public void setSession(UserSession session) {
        this.session = session;
    }
}
