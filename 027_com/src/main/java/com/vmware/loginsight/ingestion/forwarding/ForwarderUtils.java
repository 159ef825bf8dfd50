package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.config.PersistentNodeToken;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class ForwarderUtils {

    private static final Logger logger = CustomLogger.getLogger(ForwarderUtils.class);

    public static final String INGESTION_PATH = "/api/v1/messages/ingest/";
    public static final String DEFAULT_STR_NODE_TOKEN = "token-01";

    /**
     * Constructs the URL for the CFAPI of LogInsight using the information stored in the target definition.
     *
     * @param eventTargetDef The definition of the target where the event has to be forwarded.
     * @return a properly formatted http url representing the CFAPI endpoint, empty string otherwise (in case the
     * URL cannot be constructed).
     */
    protected static String constructCFAPIUrl(EventTargetDef eventTargetDef) {

        String strNodeToken = "";
        try {
            // The token is upper-cased here; an IOException leaves it empty, so the fallback below
            // also covers read failures.
            strNodeToken = new PersistentNodeToken().readNodeToken().toUpperCase();
        } catch (IOException e) {
            // Ignore. At this point we log only a warning where the fallback to
            // DEFAULT_STR_NODE_TOKEN is done.
        }
        if (strNodeToken.isEmpty()) {
            logger.warn("Unable to retrieve the node token. Falling back to the default one: '" +
                    ForwarderUtils.DEFAULT_STR_NODE_TOKEN + "'.");
            strNodeToken = ForwarderUtils.DEFAULT_STR_NODE_TOKEN;
        }
        // For example, token "ABC" gives the path "/api/v1/messages/ingest/ABC".
        String path = ForwarderUtils.INGESTION_PATH + strNodeToken;

        String connectionUrl = "";
        // On MalformedURLException the empty string is returned, so callers must treat "" as
        // having no usable URL.
        try {
            connectionUrl = (eventTargetDef.getSSLEnabled()) ?
                    NetUtils.httpsURL(eventTargetDef.getHost(), eventTargetDef.getPort(), path) :
                    NetUtils.httpURL(eventTargetDef.getHost(), eventTargetDef.getPort(), path);
        } catch (MalformedURLException e) {
            logger.error("Cannot construct CFAPI URL", e);
        }

        return connectionUrl;
    }

    /**
     * Generates the TCP retrial timeout interval, calculating also the adaptive backoff scheduling.
     *
     * @param retrialTimeoutMillis    the current interval in milliseconds.
     * @param maxRetrialTimeoutMillis the max value allowed for the timeout
     * @return the timeout in milliseconds, never more than maxRetrialTimeoutMillis.
     */
    protected static long getNextRetrialTimeoutMillis(long retrialTimeoutMillis, long maxRetrialTimeoutMillis) {

        // The 1 s added before doubling lets a zero interval still grow. For example, 1000 with a
        // max of 60000 gives 4000, then a random value from 2000 to 3999. The cap is applied
        // first, so the result stays between max/2 and max.
        retrialTimeoutMillis = Math.min(2 * (retrialTimeoutMillis + TimeUnit.SECONDS.toMillis(1)),
                maxRetrialTimeoutMillis);
        // Randomize the final value between 50% and 100% of the computed interval
        retrialTimeoutMillis = retrialTimeoutMillis / 2 + (long) (Math.random() * retrialTimeoutMillis / 2);

        return retrialTimeoutMillis;
    }

    /**
     * Returns the content of the first field whose name matches exactly, case included. Returns ""
     * when fields is null or nothing matches.
     */
    protected static String getLogMessageFieldValue(List<MessageField> fields, String fieldName) {
        if (fields != null) {
            for (MessageField field : fields) {
                if (field.getName().equals(fieldName)) {
                    return field.getContent();
                }
            }
        }
        return "";
    }
}
