/*
 * Writes usage records to the "com.vmware.loginsight.usage" logger at INFO. Search records go out
 * only after the static configure call supplies a Log4JConfig that enables SEARCH_EVENT, while
 * log(String) writes straight through. For a search, the protected logQuery pulls the first
 * timestamp range out of the query text, computes its inclusive span, and masks every range as
 * [TIME_RANGE]. It also URL-encodes the user name and drops queries whose origin is in the ignore
 * set. The config is static, so one configure call governs all instances.
 */
package com.vmware.loginsight.commons.logging;

import com.google.common.collect.Sets;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.UsageEventType;
import com.vmware.loginsight.config.Log4JConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/*
 *   Writes usage events to the usage logger
 */
public class Log4JUsageLogger implements IUsageLogger {
	private static Logger logger = CustomLogger.getLogger("com.vmware.loginsight.usage");
	private static Log4JConfig logConfig;
    /**
     * Matches text such as "(timestamp >= 100 & timestamp <= 199)"; the parentheses are optional,
     * each operator allows at most one whitespace on either side, and " & " must appear exactly.
     */
    private static Pattern timeRangePattern = Pattern.compile("\\(?timestamp\\s?>=\\s?(-?\\d+) & timestamp\\s?<=\\s?(-?\\d+)\\)?");
    /**
     * Origin names whose searches are never written, compared against the origin string built in
     * logQuery.
     */
    private static Set<String> ignoreQuerySet = Sets.newHashSet(ClientOrigin.MACHINE_LEARNING_SCHEMA_DISCOVERY.name(),ClientOrigin.CACHE_PRIMER.name(),ClientOrigin.OSI_CHECK.name());

    /**
     * Static, so it sets the config for every instance; until it is called, the public logQuery
     * writes nothing.
     */
    public static void configure(Log4JConfig lConfig){
		logConfig = lConfig;
	}
	@Override
	public void logQuery(SearchRequest req, ClientInfo clientInfo, Exception exception, long timeElapsedMs) {
		UsageEventType eventType = UsageEventType.SEARCH_EVENT;
		// A null config or a disabled SEARCH_EVENT drops the search silently.
		if ((logConfig != null) && logConfig.checkEvent(eventType)) {
			logQuery(clientInfo, req, exception, timeElapsedMs );
		}
	}
	@Override
	public void log(String line) {
		writeToLog(line);
	}

	/**
	 * Every field starts as "-", so absent data still leaves a key=value token in the line.
	 */
	protected void logQuery(ClientInfo clientInfo, SearchRequest req, Exception exception, long timeElapsedMs) {
		String elapsed = Long.toString(timeElapsedMs);
		String userName = "-";
		String userHost = "-";
		String origin = "-";
		String from = "-";
		String to = "-";
		String span = "-";
		String query = req.getQuery();
		String normalized_query = query;
		String error = "-";
        // The query must be non-null because it is fed straight to the matcher.
        Matcher m = timeRangePattern.matcher(query);
        // Only the first match supplies from and to, but replaceAll masks every match; e.g.
        // from=100, to=199 gives span 100, because both ends are counted.
        if (m.find()) {
            try {
                from = m.group(1);
                to = m.group(2);
                Long t1 = Long.parseLong(from);
                Long t2 = Long.parseLong(to);
                span = Long.toString(t2-t1+1);
            }
            catch (Exception e) {

            }
            normalized_query = m.replaceAll("[TIME_RANGE]");
        }


        if (clientInfo != null) {
			if (StringUtils.notEmpty(clientInfo.getUserName()))
				try {
					// Encoding keeps the space-separated key=value layout intact; for example,
					// "john doe" becomes "john+doe".
					userName = URLEncoder.encode(clientInfo.getUserName(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			if (StringUtils.notEmpty(clientInfo.getUserHost()))
				userHost = clientInfo.getUserHost();
			if(clientInfo.isSetOrigin())
				origin = clientInfo.getOrigin().toString();
        }
		if (exception != null) {
			// Only the exception's class name is recorded, not its message.
			error = exception.getClass().getName();
		}
		// A search with no origin keeps "-", which is not in the set, so it is written.
		if (!ignoreQuerySet.contains(origin)) {
            // One header line with the bracketed fields, then the raw and the normalized query on
            // indented lines.
            writeToLog(UsageEventType.SEARCH_EVENT.getEventString() +
                " [[duration=" + elapsed
                + " username=" + userName
                + " user_host=" + userHost
                + " origin=" + origin
                + " time_from=" + from
                + " time_to=" + to
                + " time_span=" + span
                + " error=" + error + "]]\n" +
                "  query=" + query + "\n" +
                "  normalized_query=" + normalized_query);
        }
	}

	/*
	 * Write Log entry
	 */
	protected void writeToLog(String line) {
		// INFO level; whether the line is emitted depends on how the usage logger is configured.
		logger.info(line);
	}
}
