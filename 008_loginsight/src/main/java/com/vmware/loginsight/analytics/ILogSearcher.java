/*
 * Contract for the search service. It covers running queries and fetching more results, field
 * auto-completion, retrieving messages and log segments, listing query statuses and indexed
 * fields, and cancelling by request token. search and getMoreResults also take a cancellerPort
 * value. NO_LOG_SEGMENT is a shared empty-list constant.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface ILogSearcher {
    public static List<LogMessage> NO_LOG_SEGMENT = new ArrayList<>();

    SearchResults search(QueryRequest request, long cancellerPort);

    FollowupResults getMoreResults(MoreResultsRequest req, long cancellerPort);

    AutoCompleteFieldResults autoCompleteField(AutoCompleteFieldRequest req) throws IOException;

    TimeRange getTimeRange();

    RetrieveMessagesResponse retrieveMessages(RetrieveMessagesRequest logUIRequest);

    RetrieveLogSegmentResponse retrieveLogSegment(RetrieveLogSegmentRequest req);

    List<QueryStatus> listQueries();

    GetIndexedFieldsResponse getIndexedFields(GetIndexedFieldsRequest request) throws IOException;

    void cancel(String requestToken);

    boolean isCancelled(String requestToken);

    void stop();
}
