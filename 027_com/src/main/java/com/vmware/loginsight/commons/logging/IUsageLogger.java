/*
 * Contract for usage recording: a search with its client details, any failure and elapsed
 * milliseconds, or a ready-made line.
 */
package com.vmware.loginsight.commons.logging;

import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.services.logging.ClientInfo;

public interface IUsageLogger {
	public void logQuery(SearchRequest req, ClientInfo clientInfo, Exception exception, long timeElapsedMs);
	public void log(String line);
}
