/*
 * Collects messages retrieved from several workers into one response whose list lines up by index
 * with the requested message ids. The constructor fills every slot with an empty placeholder.
 * aggregateNodeResponse then overwrites a slot whenever a worker returns a message with original
 * text at that index. getAllSuccessResponse sets an error if any placeholder or null slot is left,
 * and still returns the messages that were found.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.MessageLoader;
import com.vmware.loginsight.analytics.RetrieveMessagesRequest;
import com.vmware.loginsight.analytics.RetrieveMessagesResponse;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Aggregate message retrieval results from workers.
 *
 */
public class RetrieveMessagesResponseAggregator
        extends
        AbstractSearchResponseAggregator<LogSearchWorker.Iface, RetrieveMessagesRequest, RetrieveMessagesResponse> {

    private static final Logger logger = CustomLogger.getLogger(RetrieveMessagesResponseAggregator.class);

    /**
     * Looked up once when the class loads and reused as the error text whenever any requested
     * message stays unfilled.
     */
    private static final String SOME_MESSAGES_NOT_FOUND_ERROR = I18nUtil
            .getMessage("com.vmware.loginsight.analytics.distributed.RetrieveMessagesResponseCollector.someMessagesNotFound");

    private RetrieveMessagesResponse result;

    /**
     * Constructor.
     *
     * @param request The message retrieval request.
     */
    public RetrieveMessagesResponseAggregator(RetrieveMessagesRequest request) {
        super(request);
        result = new RetrieveMessagesResponse();
        // initialize results to be a list of empty message, so that later we can tell which
        // messages are not found.
        for (int i = 0; i < request.getMessageIdsSize(); i++) {
            result.addToMessages(MessageLoader.emptyMessage());
        }
    }

    @Override
    public RetrieveMessagesResponse getNodeResponse(String s, LogSearchWorker.Iface stub) throws TException {
        return stub.retrieveMessages(request);
    }

    @Override
    public void aggregateNodeResponse(String s, RetrieveMessagesResponse messages) {
        if (messages.getMessages() == null) {
            // unexpected, ignore
            return;
        }
        // A list of a different length cannot be matched to message ids by position, so the whole
        // node response is dropped rather than partly applied; for example, 3 ids requested and 2
        // messages returned are ignored with a warning.
        if (messages.getMessagesSize() != request.getMessageIdsSize()) {
            logger.warn("Ignored unexpected messages list size: expecting " + request.getMessageIdsSize() + " actual: "
                    + messages.getMessagesSize());
            return;
        }
        for (int i = 0; i < messages.getMessagesSize(); i++) {
            LogMessage message = messages.getMessages().get(i);
            // Only messages with original text count as found. If several workers return a real
            // message at the same index, the last one aggregated wins.
            if (message != null && message.getOriginalText() != null) {
                result.getMessages().set(i, message);
            }
        }
    }

    @Override
    public RetrieveMessagesResponse getAllSuccessResponse() {
        for (LogMessage message : result.getMessages()) {
            // An untouched slot still equals emptyMessage(), which marks its id as missing. The
            // error is set once, on the first missing slot.
            if (message == null || MessageLoader.emptyMessage().equals(message)) {
                result.setError(SOME_MESSAGES_NOT_FOUND_ERROR);
                break;
            }
        }
        return result;
    }
}
