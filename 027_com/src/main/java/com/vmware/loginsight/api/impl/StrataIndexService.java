/*
 * Turns API messages into unparsed importer messages, hands them to the local log importer in one
 * request, and asks that importer to flush buffered messages. The whole batch is converted before
 * anything is sent, so one message with null text or a null field value rejects the batch with
 * InvalidRequest and nothing is imported. Text longer than the repository's maximum is cut and
 * counted in the truncated-events metric. Thrift failures from the importer stub become
 * InternalServerError.
 */
package com.vmware.loginsight.api.impl;

import com.vmware.loginsight.api.StrataService;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.importer.ImportMessagesRequest;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logparser.LogParserManager;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.vapi.Message;
import com.vmware.vapi.bindings.exception.InternalServerError;
import com.vmware.vapi.bindings.exception.InvalidRequest;
import com.vmware.vapi.bindings.exception.TimedOut;
import com.yammer.metrics.core.Counter;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Implements indexing of incoming unparsed log data.
 *
 */
public class StrataIndexService {

    /**
     * Used when indexMessages gets a null parserName.
     */
    private final static String PARSER_NAME = LogParserManager.DEFAULT_PARSER_NAME;
    protected static final Logger logger = CustomLogger.getLogger(StrataIndexService.class);
    private static final LogInsightMetrics metrics = LogInsightMetrics.getInstance();
    /**
     * Counts truncated messages, not the characters removed.
     */
    private static final Counter truncatedMessages = metrics.createCounter(StrataIndexService.class, "truncated-events");
    /**
     * Eagerly created singleton; the constructor is private.
     */
    private static final StrataIndexService instance = new StrataIndexService();

    private StrataIndexService() {
    }

    public static StrataIndexService getInstance() {
        return instance;
    }

    /**
     * Index a list of messages.  Use flushIndex() to force the messages to
     * become visible immediately to queries.
     */
    public void indexMessages(List<StrataService.StrataMessage> messages, String parserName) throws InvalidRequest, TimedOut, InternalServerError {

        // Read once per call, so every message in the batch is checked against the same maximum
        // size.
        RepositoryConfig config = RepositoryAccessUtils.getRepositoryConfig();
        List<UnparsedMessage> msgs = new ArrayList<UnparsedMessage>(messages.size());
        for (StrataService.StrataMessage message : messages) {
            UnparsedMessage requestMessage = new UnparsedMessage();
            if (message.getMessageTimestamp() != null) {
                requestMessage.setTimestamp(message.getMessageTimestamp());
            }
            // reject messages without text, and truncate text longer than the configured maximum size.
            if (message.getMessageText() == null) {
                throw new InvalidRequest(new Message[]{StrataServiceUtil.message("message text cannot be null")});
            } else if (message.getMessageText().length() > config.getMaxMessageSizeChars()) {
                requestMessage.setText(message.getMessageText().substring(0, config.getMaxMessageSizeChars()));
                truncatedMessages.inc();
            } else {
                requestMessage.setText(message.getMessageText());
            }
            // A null field list is allowed and yields a message with no fields.
            if (message.getFields() != null) {
                for (StrataService.StrataField field : message.getFields()) {
                    StrataService.StrataValue value = field.getValue();
                    if (value == null) {
                        throw new InvalidRequest(new Message[]{StrataServiceUtil.message("field value cannot be null")});
                    }
                    // Example: a NUMERIC value of 3 becomes the content "3.0". A NUMERIC value
                    // whose numeric part is null falls to the else branch and uses getValue() as
                    // its text.
                    if (value.getType().equals(StrataService.StrataType.NUMERIC) && value.getNumericValue() != null) {
                        // Numeric values are stored as the string form of their double value.
                        requestMessage.addToFields(
                                new MessageField()
                                        .setName(field.getName())
                                        .setContent(Double.toString(value.getNumericValue()))
                                        .setStartPosition(-1));
                    } else {
                        requestMessage.addToFields(
                                new MessageField()
                                        .setName(field.getName())
                                        .setContent(value.getValue())
                                        .setStartPosition(-1));
                    }
                }
            }
            msgs.add(requestMessage);
        }

        try {
            // One request carries the entire converted batch under a single parser name.
            LogImporterService.Iface client =
                    LogImporterServiceClientPools.getInstance().getLocalClientStub();
            client.importMessages(new ImportMessagesRequest()
                            .setMessages(msgs)
                            .setParserName(parserName != null ? parserName : PARSER_NAME)
            );
        } catch (TException e) {
            logger.error("Failed to index messages", e);
            throw new InternalServerError(new Message[]{StrataServiceUtil.message("indexMessages failed: " + e.getMessage())});
        }
    }

    /**
     * Flushes a batch to the index so all memory buffered messages are visible to a subsequent query.
     */
    public boolean flushIndex(Long waitMillis) throws TimedOut, InternalServerError {
        try {
            LogImporterService.Iface client =
                    LogImporterServiceClientPools.getInstance().getLocalClientStub();
            // A null waitMillis is sent as 0; the returned flag is the importer's answer, passed
            // back unchanged.
            return client.flush(waitMillis == null ? 0 : waitMillis);
        } catch (TException e) {
            // Logged at warn with only the exception text, whereas indexMessages logs the stack
            // trace at error.
            logger.warn("flushIndex failed: " + e);
            throw new InternalServerError(new Message[]{StrataServiceUtil.message("flushIndex failed: " + e.getMessage())});
        }
    }
}
