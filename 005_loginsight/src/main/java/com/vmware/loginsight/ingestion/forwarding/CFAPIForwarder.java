/*
 * Forwards batches of parsed log messages over HTTP(S) as gzip-compressed JSON. forward splits a
 * batch into size-limited packs with jsonEncode, compresses each one with compressGzip, and hands
 * it to forwardPack. forwardPack calls send repeatedly, waiting between attempts, until the pack
 * is accepted, rejected, or has to be re-packed. send opens the connection through
 * prepareConnection and records the HTTP outcome in a per-pack ForwardResultPack, which
 * forwardPack reads to pick the next wait. The shared volatile maxEncodedPackSize starts at the
 * larger limit and drops to the smaller one after a 413 response, at which point a RetryException
 * is thrown.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.exceptions.RetryException;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.security.FullTrustHostnameVerifier;
import com.vmware.loginsight.commons.security.SSLFullTrustManager;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Distributed Forwarder that uses Cloud Forwarding API.
 */
public class CFAPIForwarder extends BaseForwarder {
    private static final Logger logger = CustomLogger.getLogger(CFAPIForwarder.class);

    /**
     * Each connection uses this value for both its connect timeout and its read timeout, which is
     * 30 000 ms.
     */
    private static final int CONNECT_READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * These limits are in bytes of encoded JSON before compression: V2 (1 021 952) is the starting
     * limit, and V1 (100 352) is used only after a 413 response.
     */
    private static final int MAX_ENCODED_PACK_SIZE_V1 = 98 * 1024;
    private static final int MAX_ENCODED_PACK_SIZE_V2 = 998 * 1024;

    private static final String JSON_CHARSET = "UTF-8";

    private static final String TAG_TEXT = "text";

    /**
     * These two values mark a TransitField that carries its own content instead of a position in
     * the original text, so the JSON shows start -1 and length Integer.MIN_VALUE.
     */
    private static final int INVALID_FIELD_START_POSITION = -1;
    private static final int INVALID_FIELD_LENGTH = Integer.MIN_VALUE;

    /**
     * Each value is the outcome of one send attempt. forwardPack compares consecutive outcomes to
     * choose between growing the wait and starting from a suggested one, and it leaves its loop on
     * RESULT_REPACK_REQUIRED.
     */
    protected enum ForwardResult {
        RESULT_OK,
        RESULT_IO_ERROR,
        RESULT_SERVER_UNAVAILABLE,
        RESULT_REPACK_REQUIRED,
    };

    /**
     * Holds one complete {"messages":[...]} document as bytes, together with the number of
     * messages in it, so forwarded and dropped counts can be reported per pack.
     */
    protected class EncodedPack {
        protected final byte[] encodedMessages;
        protected final int messageCount;

        public EncodedPack(byte[] encodedMessages, int messageCount) {
            this.encodedMessages = encodedMessages;
            this.messageCount = messageCount;
        }
    }

    /**
     * forwardPack and send share this state for a single pack. send writes curForwardResult, and
     * on a 503 it also writes startingRetryTimeoutMillis; forwardPack copies cur into prev before
     * each attempt.
     */
    protected class ForwardResultPack {
        ForwardResult prevForwardResult = ForwardResult.RESULT_OK;
        ForwardResult curForwardResult = ForwardResult.RESULT_OK;
        long startingRetryTimeoutMillis = 0;
    }

    private final Meter packetsIncoming;
    private final Meter messagesIncoming;

    private final Meter packsAttempted;
    private final Meter packsForwarded;
    private final Meter packsDropped;

    private final Meter messagesForwarded;
    private final Meter messagesDropped;

    /**
     * These running totals are exposed as gauges. The encode and compress totals are in
     * nanoseconds, while the send total is in milliseconds taken from currentTimeMillis.
     */
    private final AtomicLong totalJsonEncodeDelayNanos = new AtomicLong();
    private final AtomicLong totalCompressDelayNanos = new AtomicLong();
    private final AtomicLong totalSendDelay = new AtomicLong();

    private final Histogram sendHist;

    private final String name;
    private final String strURI;
    private final Map<String, String> tags;

    /**
     * The field is volatile because forwardPack can lower it while jsonEncode reads it. Within
     * this class it only ever moves from V2 to V1.
     */
    private volatile int maxEncodedPackSize;

    public CFAPIForwarder(EventTargetDef config) throws Exception {
        this(config, null);
    }

    public CFAPIForwarder(EventTargetDef config, EventForwarderStatus initialStatus) throws Exception {
        super(config, initialStatus);

        name = config.name;
        strURI = ForwarderUtils.constructCFAPIUrl(config);
        tags = config.tags;

        maxEncodedPackSize = MAX_ENCODED_PACK_SIZE_V2;

        packetsIncoming = createPerSecondRateMeter("packetsIncoming");
        messagesIncoming = createPerSecondRateMeter("messagesIncoming");

        packsForwarded = createPerSecondRateMeter("packsForwarded");
        packsAttempted = createPerSecondRateMeter("packsAttempted");
        packsDropped = createPerSecondRateMeter("packsDropped");

        messagesForwarded = createPerSecondRateMeter("messagesForwarded");
        messagesDropped = createPerSecondRateMeter("messagesDropped");

        createGauge("totalJsonEncodeDelayNanos", totalJsonEncodeDelayNanos);
        createGauge("totalCompressDelayNanos", totalCompressDelayNanos);
        createGauge("totalSendDelay", totalSendDelay);

        sendHist = LogInsightMetrics.getInstance().createHistogram(CFAPIForwarder.class, name + "-sendHist");
    }

    @Override
    protected void forward(PendingMessages pendingMessages) throws InterruptedException, RetryException {
        // An empty batch returns before any meter is marked, so the incoming rates count only
        // non-empty batches.
        if (pendingMessages.getMessagesSize() == 0) {
            return;
        }

        packetsIncoming.mark();
        messagesIncoming.mark(pendingMessages.messages.size());

        long startTs = System.nanoTime();
        // Messages that fail to encode or exceed the pack limit are reported as dropped inside
        // jsonEncode, and they appear in no pack.
        List<EncodedPack> encodedPacks = jsonEncode(pendingMessages.messages);
        totalJsonEncodeDelayNanos.addAndGet(System.nanoTime() - startTs);

        packsAttempted.mark(encodedPacks.size());

        // Each pack is handled separately, so a rejection or a compression failure drops only that
        // pack's messages. InterruptedException and RetryException from forwardPack leave this
        // method and skip the remaining packs.
        for (EncodedPack curPack : encodedPacks) {
            try {
                long ts = System.nanoTime();
                byte[] data = compressGzip(curPack.encodedMessages);
                totalCompressDelayNanos.addAndGet(System.nanoTime() - ts);
                // This call blocks through its retries and returns normally only after send
                // reports the pack as delivered.
                forwardPack(data);
                forwarded(curPack.messageCount);

                packsForwarded.mark();
                messagesForwarded.mark(curPack.messageCount);
            } catch (ForwarderException e) {
                // Thrown by 'forwardPack' when the server rejects the pack.
                // The message cannot be forwarded further.
                dropped(curPack.messageCount, e.getMessage());

                packsDropped.mark();
                messagesDropped.mark(curPack.messageCount);
            } catch (IOException e) {
                // Thrown by 'compressGzip'.
                dropped(curPack.messageCount, e.getMessage());
            }
        }
    }

    /**
     * Streams messages into one buffer that begins with the opening enclosure. Whenever a comma,
     * the next message and the closing enclosure would push the buffer past the limit, the buffer
     * is closed and saved as a pack. Example with limit 100: the buffer holds 80 bytes and the
     * next message is 20 bytes, so 80+1+20+2 = 103 > 100. The buffer is closed at 82 bytes and
     * saved, and the message starts a new buffer of 13+20 bytes.
     */
    protected List<EncodedPack> jsonEncode(List<LogMessage> messages) {
        final String FAILURE_MSG_BASE = "Failed to JSON-encode some of the passed messages for target %s: %s";
        final String ENCLOSING_OPENING = "{\"messages\":[";
        final String ENCLOSING_CLOSING = "]}";
        final String COMMA_SEPARATOR = ",";
        // The limit is read once, so every pack built in this call uses the same limit even if
        // forwardPack lowers the field meanwhile.
        final int MAX_ENCODED_PACK_SIZE = maxEncodedPackSize;

        ObjectMapper mapper = new ObjectMapper();
        ByteArrayOutputStream jsonPack = new ByteArrayOutputStream();
        int jsonPackMessageCount = 0;

        List<EncodedPack> result = new ArrayList<EncodedPack>();

        try {
            // "{\"messages\":["
            jsonPack.write(ENCLOSING_OPENING.getBytes(JSON_CHARSET));
        } catch (IOException e) {
            dropped(messages.size(), "Failed to JSON-encode some of the passed messages: " + e.getMessage());
            return result;
        }

        try {
            for (LogMessage message : messages) {
                ByteArrayOutputStream jsonMsg = new ByteArrayOutputStream();

                // Tags are added after the message's own fields, so a tag stored under the same
                // key replaces a parsed field.
                TransitMessage transitMessage = new TransitMessage(message);
                appendTags(transitMessage);

                try {
                    jsonMsg.write(mapper.writeValueAsString(transitMessage).getBytes(JSON_CHARSET));
                } catch (IOException e) {
                    dropped(1, String.format(FAILURE_MSG_BASE, name, e.getMessage()));
                    continue;
                }

                // A message that would not fit even alone in an empty pack is dropped rather than
                // sent in an over-limit pack. This check counts both enclosures but no comma.
                if (ENCLOSING_OPENING.length() + jsonMsg.size() + ENCLOSING_CLOSING.length() > MAX_ENCODED_PACK_SIZE) {
                    // This message is too big. Just drop it.
                    dropped(1, "Message is too long to be accepted by the target");
                    continue;
                }

                // The count check stops an empty pack from being closed. Together with the check
                // above, any message that reaches this point fits into a fresh buffer of 13 bytes
                // plus the closing 2.
                if (jsonPackMessageCount != 0 &&
                        jsonPack.size() + COMMA_SEPARATOR.length() + jsonMsg.size() + ENCLOSING_CLOSING.length() > MAX_ENCODED_PACK_SIZE) {
                    // Noticed that the pack may grow too large after appending this record.
                    // So, save what we have in the buffer and make a new one.

                    // "]}"
                    jsonPack.write(ENCLOSING_CLOSING.getBytes(JSON_CHARSET));
                    result.add(new EncodedPack(jsonPack.toByteArray(), jsonPackMessageCount));
                    jsonPack.reset();

                    // "{\"messages\":["
                    jsonPack.write(ENCLOSING_OPENING.getBytes(JSON_CHARSET));
                    jsonPackMessageCount = 0;
                }

                // A comma is written only between messages and never before the first message of a
                // pack.
                if (jsonPackMessageCount > 0) {
                    // ","
                    jsonPack.write(COMMA_SEPARATOR.getBytes());
                }

                jsonPack.write(jsonMsg.toByteArray());
                jsonPackMessageCount++;
            }

            // This writes out the last, partly filled pack. If every message was dropped, nothing
            // is added and the result is empty.
            if (jsonPackMessageCount > 0) {
                // "]}"
                jsonPack.write(ENCLOSING_CLOSING.getBytes());
                result.add(new EncodedPack(jsonPack.toByteArray(), jsonPackMessageCount));
            }
        } catch (IOException e) {
            // A write failure here ends encoding. Packs already added to the result are still
            // returned, and no drop is recorded for the unfinished buffer or for messages not yet
            // reached.
            logger.error(String.format(FAILURE_MSG_BASE, name, e.getMessage()));
        }

        return result;
    }

    /**
     * Applies the forwarder's configured tags to one message. A key equal to "text" in any letter
     * case replaces the message text. Every other key becomes a content-carrying field with the
     * invalid-position markers, overwriting a field stored under exactly the same key.
     */
    protected void appendTags(TransitMessage transitMessage) {
        Map<String, TransitField> fields = transitMessage.getFields();

        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(TAG_TEXT)) {
                transitMessage.setText(entry.getValue());
                continue;
            }

            fields.put(entry.getKey(), new TransitField(entry.getKey(), entry.getValue(), INVALID_FIELD_START_POSITION, INVALID_FIELD_LENGTH));
        }
    }

    /**
     * The gzip trailer is written when try-with-resources closes the stream, so the bytes must be
     * read from baOS only after the block ends, or the stream would be incomplete.
     */
    protected byte[] compressGzip(byte[] data) throws IOException {
        ByteArrayOutputStream baOS = null;

        baOS = new ByteArrayOutputStream();
        try (GZIPOutputStream gzOS = new GZIPOutputStream(baOS)) {
            gzOS.write(data);
        }

        return baOS.toByteArray();
    }

    /**
     * Retries send on the same compressed bytes until it returns true. A ForwarderException from
     * send passes straight through, and a 413 received while the limit is still V2 ends in
     * RetryException. Every failed attempt sets the forwarder state to PENDING.
     */
    private void forwardPack(byte[] data) throws InterruptedException, ForwarderException, RetryException {
        ForwardResultPack forwardResultPack = new ForwardResultPack();
        long retryTimeoutMillis = 0;

        // Trace: the first pass waits 0 ms. After a first IO error, cur is IO_ERROR and prev is
        // OK, so the second pass waits startingRetryTimeoutMillis, which is also 0. A first 503
        // with Retry-After 10 waits 10 000 ms, and a second 503 in a row grows from that value
        // without reading the new header.
        do {
            // The same failure repeated grows the timeout; otherwise start from the suggested one.
            retryTimeoutMillis = (forwardResultPack.curForwardResult == forwardResultPack.prevForwardResult &&
                    forwardResultPack.curForwardResult != ForwardResult.RESULT_OK) ?
                    ForwarderUtils.getNextRetrialTimeoutMillis(retryTimeoutMillis, MAX_RETRIAL_TIMEOUT_MILLIS) :
                    forwardResultPack.startingRetryTimeoutMillis;

            forwardResultPack.prevForwardResult = forwardResultPack.curForwardResult;
            // The value is cleared so a wait left by one 503 cannot apply to a later, different
            // failure, since send sets it again only on a 503.
            forwardResultPack.startingRetryTimeoutMillis = 0;

            if (retryTimeoutMillis != 0) {
                logger.info("Waiting for " + retryTimeoutMillis + "ms before retrial.");
                Thread.sleep(retryTimeoutMillis);
                logger.info("Retry forwarding the previous data pack to target '" + name + "'.");
            }

            long sendStartTs = System.currentTimeMillis();
            if (send(data, forwardResultPack)) {
                long sendEndTs = System.currentTimeMillis();
                long sendDelay = sendEndTs - sendStartTs;

                sendHist.update(sendDelay);
                totalSendDelay.addAndGet(sendDelay);
                return;
            } else {
                setCurrentState(EventForwarderStatus.State.PENDING);
            }
        } while (forwardResultPack.curForwardResult != ForwardResult.RESULT_REPACK_REQUIRED);

        logger.info("Decreasing the maximum size of encoded packs to " + MAX_ENCODED_PACK_SIZE_V1 + ".");
        // The limit is lowered here and never raised again in this class, so any later jsonEncode
        // call builds packs under the smaller limit.
        maxEncodedPackSize = MAX_ENCODED_PACK_SIZE_V1;

        throw new RetryException("Message repacking is required.");
    }

    /**
     * Makes one upload attempt and returns true when the pack counts as delivered. It returns
     * false with curForwardResult set when forwardPack should retry. It throws ForwarderException
     * for a 4xx status outside the handled 413 case, so the pack is dropped.
     */
    protected boolean send(byte[] data, ForwardResultPack forwardResultPack) throws ForwarderException {
        DataOutputStream dos = null;
        DataInputStream dis = null;

        HttpURLConnection forwardee = null;

        try {
            // The code stays 200 unless it is read below, and any status below 400 falls through
            // to return true.
            int responseCode = 200;

            try {
                forwardee = prepareConnection(strURI, data.length);
                dos = new DataOutputStream(forwardee.getOutputStream());
                dos.write(data);
            } catch (IOException e) {
                logger.warn("An error occurred during forwarding: " + e.getMessage() + ". Retrial will follow soon.");

                forwardResultPack.curForwardResult = ForwardResult.RESULT_IO_ERROR;
                return false;
            }

            try {
                // The input stream fails to open for error statuses. That failure is ignored so
                // the status can still be read through getResponseCode.
                dis = new DataInputStream(forwardee.getInputStream());
            } catch (IOException e) {
                // May be exception will be thrown on the following call of the responseCode method.
            }

            try {
                // A read timeout raises SocketTimeoutException, which is not a SocketException, so
                // it reaches the outer catch instead of this retry branch.
                responseCode = forwardee.getResponseCode();
            } catch (SocketException e) {
                logger.warn("An error occurred during forwarding: " + e.getMessage() + ". Retrial will follow soon.");

                forwardResultPack.curForwardResult = ForwardResult.RESULT_IO_ERROR;
                return false;
            }

            if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                forwardResultPack.curForwardResult = ForwardResult.RESULT_SERVER_UNAVAILABLE;

                String retryAfterStr = forwardee.getHeaderField("Retry-After");
                // The default wait is 30 000 ms, kept when the Retry-After header is absent or is
                // not a plain number of seconds, for example when it is an HTTP date.
                forwardResultPack.startingRetryTimeoutMillis = TimeUnit.SECONDS.toMillis(30);

                try {
                    if (retryAfterStr != null) {
                        forwardResultPack.startingRetryTimeoutMillis = TimeUnit.SECONDS.toMillis(Long.parseLong(retryAfterStr));
                    }
                } catch (NumberFormatException e) {
                    // Well, just ignore.
                }

                return false;
            } else if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE && maxEncodedPackSize > MAX_ENCODED_PACK_SIZE_V1) {
                forwardResultPack.curForwardResult = ForwardResult.RESULT_REPACK_REQUIRED;
                return false;
            } else if (responseCode >= 400 && responseCode < 500) {
                throw new ForwarderException("Got HTTP response #" + responseCode + ".");
            } else if (responseCode >= 500) {
                logger.warn("Got HTTP response #" + responseCode + ". Retrial will follow soon.");

                forwardResultPack.curForwardResult = ForwardResult.RESULT_IO_ERROR;
                return false;
            }
        } catch (IOException e) {
            // Any other failure to read the response counts the pack as sent.
            return true;
        } finally {
            try {
                if (dos != null)
                    dos.close();

                if (dis != null)
                    dis.close();
            } catch (Exception e) {
                // Really unexpected error.
            }
        }

        return true;
    }

    /**
     * Opens and connects a connection whose TLS setup depends on the target config. With
     * verification off, it installs FullTrustHostnameVerifier and the SSLFullTrustManager factory.
     * If either socket factory fails to build, the error is only logged and the connection keeps
     * its default factory.
     */
    protected HttpURLConnection prepareConnection(String strURL, int dataLength) throws IOException {
        HttpURLConnection target = (HttpURLConnection) new URL(strURL).openConnection();

        if (target instanceof HttpsURLConnection) {
            HttpsURLConnection sslTarget = (HttpsURLConnection) target;

            if (!config.isVerifySslCertificate()) {
                sslTarget.setHostnameVerifier(new FullTrustHostnameVerifier());
                try {
                    sslTarget.setSSLSocketFactory(SSLFullTrustManager.getSSLSocketFactory());
                } catch (Exception e) {
                    logger.error("Error creating Full Trust SSL Socket Factory", e);
                }
            } else {
                try {
                    sslTarget.setSSLSocketFactory(UrlConnectionManager.getSocketFactory(true));
                } catch (GeneralSecurityException e) {
                    logger.error("Error creating SSL Socket Factory", e);
                }
            }
        }

        target.setConnectTimeout(CFAPIForwarder.CONNECT_READ_TIMEOUT);
        target.setReadTimeout(CFAPIForwarder.CONNECT_READ_TIMEOUT);

        target.setDoOutput(true);
        // Fixed-length streaming requires exactly dataLength bytes to be written, and send meets
        // this by writing the whole compressed array.
        target.setFixedLengthStreamingMode(dataLength);

        target.setRequestProperty("Connection", "keep-alive");
        target.setRequestProperty("Accept", "application/json");
        target.setRequestProperty("Content-Type", "application/json");
        target.setRequestProperty("charset", JSON_CHARSET.toLowerCase());
        // These headers declare a gzip-encoded JSON body, matching what forward produces with
        // jsonEncode followed by compressGzip.
        target.setRequestProperty("Content-Encoding", "gzip");

        target.connect();

        return target;
    }

    /**
     * Registers a gauge named with this forwarder's name as a prefix. Each time it is read, it
     * reports the counter's current value as a decimal string.
     */
    private void createGauge(String gaugeName, final AtomicLong counter) {
        LogInsightMetrics.getInstance().createGauge(CFAPIForwarder.class, name + "-" + gaugeName,
                new Gauge<String>() {
                    public String value() {
                        return Long.toString(counter.get());
                    }
                });
    }

    private Meter createPerSecondRateMeter(String meterName) {
        return LogInsightMetrics.getInstance().createMeter(CFAPIForwarder.class, name + "-" + meterName, "rate", TimeUnit.SECONDS);
    }

    /**
     * JSON form of one log message: the timestamp as a decimal string, the text, and a fields map
     * written by StringToTFMapAsListSerializer. A field whose value sits at its recorded offset in
     * the original text is sent as position and length; any other field carries its value.
     */
    protected class TransitMessage {
        @JsonProperty
        private final String timestamp;

        @JsonProperty
        private String text;

        @SuppressWarnings("unused")
        @JsonSerialize(using = StringToTFMapAsListSerializer.class)
        private final Map<String, TransitField> fields;

        public TransitMessage(LogMessage message) {
            timestamp = Long.toString(message.timestamp);
            text = message.originalText;

            // Construct fields.
            fields = new HashMap<String, TransitField>();
            for (Map.Entry<String, LogField> entry : message.fields.entrySet()) {
                // Parsed fields named text, event_type or timestamp, in any letter case, never
                // enter the map. A tag can still add the last two through appendTags.
                if (isReservedFieldName(entry.getKey()))
                    continue;

                // Keys are lowercased, so parsed fields that differ only in letter case collapse
                // into one entry, and the one iterated last wins.
                String fieldName = entry.getKey().toLowerCase();
                LogField field = entry.getValue();

                // A positional field has null content, and the NON_NULL setting on TransitField
                // leaves that content out of the JSON.
                if (isFieldPositionValid(field, message))
                    fields.put(fieldName,
                            new TransitField(fieldName, null,
                                    field.getStartPosition(), field.getValue().length()));
                else
                    fields.put(fieldName,
                            new TransitField(fieldName, field.getValue(),
                                    INVALID_FIELD_START_POSITION, INVALID_FIELD_LENGTH));
            }
        }

        public Map<String, TransitField> getFields() {
            return fields;
        }

        private boolean isReservedFieldName(String fieldName) {
            return TAG_TEXT.equalsIgnoreCase(fieldName) ||
                    "event_type".equalsIgnoreCase(fieldName) ||
                    "timestamp".equalsIgnoreCase(fieldName);
        }

        protected void setText(String text) {
            this.text = text;
        }

        /**
         * Returns true only when the start is above 0, the value is non-empty, and the original
         * text holds the value at exactly that offset, so a field at offset 0 always goes as
         * content. Example: for text "a user=bob", the value "bob" at offset 7 passes. An offset
         * past the end simply yields false.
         */
        private boolean isFieldPositionValid(LogField field, LogMessage message) {
            return field.getStartPosition() > 0 && field.getValue().length() > 0 &&
                    message.getOriginalText().startsWith(field.getValue(), field.getStartPosition());
        }
    }

    /**
     * Serialized form of one field entry. name and content are omitted from the JSON when null,
     * while startPosition and length are always written.
     */
    protected class TransitField {
        @SuppressWarnings("unused")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        private final String name;

        @SuppressWarnings("unused")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        private final String content;

        @SuppressWarnings("unused")
        @JsonProperty
        private final int startPosition;

        @SuppressWarnings("unused")
        @JsonProperty
        private final int length;

        public TransitField(String name, String value, int startPosition, int length) {
            this.name = name;
            this.content = value;
            this.startPosition = startPosition;
            this.length = length;
        }
    }
}
