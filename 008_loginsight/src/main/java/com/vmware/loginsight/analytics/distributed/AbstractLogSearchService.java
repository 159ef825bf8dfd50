package com.vmware.loginsight.analytics.distributed;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.analytics.AggregationResultSorter;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.ErrorUtils;
import com.vmware.loginsight.analytics.ExtractorTimeoutInfo;
import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.FollowupResults;
import com.vmware.loginsight.analytics.ILogSearcher;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.MoreResultsRequest;
import com.vmware.loginsight.analytics.QueryRequest;
import com.vmware.loginsight.analytics.RetrieveMessagesRequest;
import com.vmware.loginsight.analytics.RetrieveMessagesResponse;
import com.vmware.loginsight.analytics.SampleValue;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.TFieldAggregationStatus;
import com.vmware.loginsight.analytics.TFieldAggregationStatuses;
import com.vmware.loginsight.analytics.TFieldTuple;
import com.vmware.loginsight.analytics.alias.AliasStudent;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.Range;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.SelectFieldItem;
import com.vmware.loginsight.piql.SelectItem;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * AbstractLogSearchService contains all the common logic among different top level entry of search / aggregation
 * algorithms, in order to reuse code as much as possible.
 *
 */
public abstract class AbstractLogSearchService {
    /**
     * Upper bound on the number of messages a search returns. It is the default for
     * messagesResultLimit.
     */
    public static final int DEFAULT_MESSAGES_RESULT_LIMIT = 20000;

    // Maximum number of messages whose extracted regex fields are cached
    private static final int REGEX_MSG_CACHE_SIZE = 1000;

    // Maximum time (ms) that we spend on extracting field regex per query
    private static final long DEFAULT_MAX_FIELD_EXTRACTION_TIME = TimeUnit.SECONDS.toMillis(10);
    // Timeout (ms) applied to every regex extractor
    private static final long DEFAULT_FIELD_EXTRACTION_TIMEOUT = TimeUnit.MILLISECONDS.toMillis(100);

    // Timeout counter limit to omit this field during this query
    private static final int MAX_TIMEOUT_TRIALS = 2;

    protected final ILogSearcher logSearcher;
    /**
     * This is static, so it is shared by every service instance. It drives both the truncation in
     * runSearch and the totalHits clamp in sliceMessageQueryResults.
     */
    protected static int messagesResultLimit = DEFAULT_MESSAGES_RESULT_LIMIT;
    /**
     * Keyed by makeCacheKey, so an entry is reused only for the same message and the same set of
     * field constraints. Caffeine evicts entries beyond REGEX_MSG_CACHE_SIZE.
     */
    protected final Cache<String, List<MessageField>> regexMsgCache;

    public AbstractLogSearchService(ILogSearcher logSearcher) {
        this.logSearcher = logSearcher;
        regexMsgCache = Caffeine.newBuilder()
            .maximumSize(REGEX_MSG_CACHE_SIZE)
            .build();
    }

    /**
     * Result positions are 1-based and inclusive. A window is cut down to messagesResultLimit
     * entries. For example, with from=1, to=50000 and a limit of 20000, 1+20000-1=20000 < 50000,
     * so the request becomes 1..20000 and TRUNCATED_EXPORT is added. A window of exactly the limit
     * is left as it is.
     */
    public SearchResults runSearch(QueryRequest req, long waitMillis) {
        boolean truncate = false;
        long startTime = System.currentTimeMillis();
        if (req.resultsFrom + messagesResultLimit - 1 < req.resultsTo) {
            truncate = true;
            req = new QueryRequest(req.query, req.sourceQuery, req.requestToken, req.resultsFrom,
                req.resultsFrom + messagesResultLimit - 1, req.priority, req.clientInfo);
        }
        SearchResults results = logSearcher.search(req, waitMillis);
        // Slices with the rewritten range, so a truncated request never returns more than the
        // limit.
        sliceMessageQueryResults(results, req.resultsFrom, req.resultsTo);
        long timeTaken = System.currentTimeMillis() - startTime;
        results.setTimeTakenMillis(timeTaken);
        if (truncate) {
            ErrorUtils.addError(results, ErrorCode.TRUNCATED_EXPORT, "");
        }
        return results;
    }

    public Pair<SearchResults, SearchRequest> retrieveMoreResults(MoreResultsRequest request, long waitMillis) {

        long startTime = System.currentTimeMillis();

        FollowupResults entry = logSearcher.getMoreResults(request, waitMillis);

        // A null request means the searcher holds no follow-up for this token. Cancelled tokens
        // get ALREADY_CANCELLED and all others get REQUEST_TOKEN_UNKNOWN. The returned pair then
        // has a null second element.
        if (entry.request == null) {
            SearchResults r;
            if (logSearcher.isCancelled(request.getToken())) {
                r = ErrorUtils.newErroredResult(request.getToken(), ErrorCode.ALREADY_CANCELLED);
            } else {
                r = ErrorUtils.newErroredResult(request.getToken(), ErrorCode.REQUEST_TOKEN_UNKNOWN);
            }
            r.setTimeTakenMillis(System.currentTimeMillis() - startTime);

            return new Pair<>(r, null);
        }

        SearchResults results = entry.results;

        // Slices with the range stored in the original request, not anything carried by the
        // MoreResultsRequest.
        sliceMessageQueryResults(results, entry.request.getResultsFrom(), entry.request.getResultsTo());

        results.setTimeTakenMillis(System.currentTimeMillis() - startTime);

        return new Pair<>(results, entry.request);
    }

    /**
     * Slice message query results from [resultsFrom .. resultsTo] to
     * get rid of returning messages more than requested. The caller
     * expects the returned message array to start from index 1.
     * <p>
     * Messages after {@link #messagesResultLimit} should not be
     * returned by default.
     *
     * @param results
     * @param resultsFrom
     * @param resultsTo
     */
    protected void sliceMessageQueryResults(SearchResults results, int resultsFrom, int resultsTo) {
        if (results.isSetMessageResults()) {
            MessageSearchResults msr = results.getMessageResults();
            List<MessageIdTimestamp> msgs = results.getMessageResults().getMsgIds();
            // resultsFrom is 1-based and expected to be at least 1. For example, from=3, to=10
            // with 5 messages gives subList(2, 5), which is 3 messages. A start past the end
            // yields an empty list.
            if (msgs != null && resultsFrom <= msgs.size()) {
                msr.setMsgIds(msgs.subList(resultsFrom - 1, Math.min(resultsTo, msgs.size())));
            } else {
                msr.setMsgIds(new ArrayList<>());
            }
            // Keeps the reported hit count within what can be paged. For example, 50000 hits are
            // reported as 20000.
            msr.setTotalHits(Math.min(messagesResultLimit, msr.getTotalHits()));
        }
    }

    protected void finalize(SearchRequest request, SearchResults results) {
        // Finalization reparses the query with PIQLParser.mustParse, so it runs only when no
        // syntax error was recorded.
        if (!ErrorUtils.containsError(results, ErrorCode.QUERY_SYNTAX_ERROR)) {
            finalize(
                results,
                request.getQuery(),
                request.getFieldsToExtract(),
                request.clientInfo != null ? request.getClientInfo().getOrigin() : null);
        }
    }

    /**
     * Right before returning the results lets do some finalization, such as
     * <ul>
     * <li> extract regex fields
     * <li> aggregations
     * <li> sampling
     * </ul>
     *
     * @param results
     * @param query
     * @param fieldConstraints
     * @param origin
     */
    private void finalize(
        SearchResults results,
        String query,
        List<FieldConstraint> fieldConstraints,
        ClientOrigin origin) {

        // The same ExtractorTimeoutInfo instances, with their timeout counters, serve both the
        // message pass and the sample pass. Messages are extracted before aggregations are
        // finalized.
        Pair<Long, List<ExtractorTimeoutInfo>> regexesInfo = computeRegexesInfo(fieldConstraints);
        extractRegexFields(results, regexesInfo, origin);
        finalizeAggregations(results, query, regexesInfo);
    }

    /**
     * Finish aggregations for groups in {@link SearchResults#aggregationMap}.
     * For SAMPLE aggregations, we extract the sample message including
     * additional fields.
     * <p>
     * Group keys are sorted and only those inside the LIMIT range of the
     * query are kept in the final group results.
     *
     * @param results
     * @param query
     * @return List of {@link TFieldTuple} kept in the result. This list might
     *         be a subset of {@link TAggregationMap#groupMap#keySet()}
     *         because of paging params.
     */

    private List<TFieldTuple> finalizeAggregations(
        SearchResults results,
        String query,
        Pair<Long, List<ExtractorTimeoutInfo>> regexesInfo) {

        PIQLQuery piql = PIQLParser.mustParse(query);

        // Returns null and leaves the aggregation map untouched when the query has no GROUP BY or
        // no groups were produced.
        if (piql.groupByClause == null || results.getAggregationMap() == null || results.getAggregationMap().getGroupMap() == null) {
            return null;
        }

        Map<TFieldTuple, TFieldAggregationStatuses> groups = results.getAggregationMap().getGroupMap();
        AggregationResultSorter sorter = new AggregationResultSorter(piql);
        // Without a LIMIT clause, every group is kept.
        Range range = new Range(1, groups.size());
        if (piql.limitClause != null) {
            range = piql.limitClause.range;
        }

        // Take the top keys up to the end of the range, then drop those before its start
        List<TFieldTuple> keys = sorter.collectTopKeys(groups, range.end, false);

        // For example, a range of 11..20 collects up to 20 top keys and keeps keys from index 10
        // on, so at most 10 remain. With only 8 keys the page is empty.
        if (range.start > 1) {
            int start_index = range.start - 1;
            if (start_index >= keys.size()) {
                keys = new ArrayList<>();
            } else {
                keys = keys.subList(start_index, keys.size());
            }
        }

        // Samples are fetched only for groups kept on this page, not for those dropped by paging.
        fillInSampleMessagesIfNecessary(results, keys, piql, regexesInfo);

        results.setGroupResults(sorter.collectGroupSearchResults(keys, groups));

        // Overflow takes precedence. At most one of TRUNCATED_GROUPS and ESTIMATED_RESULT is
        // added.
        if (results.getAggregationMap().isOverflowed()) {
            ErrorUtils.addError(results, ErrorCode.TRUNCATED_GROUPS, "");
        } else if (results.getAggregationMap().isEstimated()) {
            ErrorUtils.addError(results, ErrorCode.ESTIMATED_RESULT, "");
        }

        // The aggregation map is cleared only after sampling and group collection, since both read
        // it.
        results.setAggregationMap(null);
        return keys;
    }

    /**
     * For a SAMPLE aggregation, there must be a sample message if the group is
     * non-empty. However the message is not fully retrieved, then
     * {@link MessageIdTimestamp#getMsgContent()} and
     * {@link LogMessage#additionalExtractedFields} are null. This function
     * will go ahead fetch the message, extract additional fields and fill in
     * {@link LogMessage#additionalExtractedFields}. It will also set the
     * value of each {@link SampleValue} to <code>null</code> as it is
     * useless after this function.
     *
     * @param results
     *            The search results containing the aggregations
     * @param keys
     *            The keys of groups that are shown in the final result.
     * @param piql
     *            The PIQL query
     * @param regexesInfo
     */
    private void fillInSampleMessagesIfNecessary(
        final SearchResults results,
        final List<TFieldTuple> keys,
        final PIQLQuery piql,
        final Pair<Long, List<ExtractorTimeoutInfo>> regexesInfo) {

        // No groups are shown on this page.
        if (keys.isEmpty()) {
            return;
        }

        // Test SELECT fields
        boolean necessary = false;
        // Every select item is cast to SelectFieldItem. A SAMPLE with no field or with "text"
        // needs the full message.
        for (SelectItem s : piql.selectClause.items) {
            SelectFieldItem f = (SelectFieldItem) s;
            if (f.aggrFunc.equals(AggregationFunctions.Function.SAMPLE)) {
                if (f.field == null || "text".equals(f.field)) {
                    necessary = true;
                    break;
                }
            }
        }

        // There is no need to fetch message in order to pick up additional extracted fields.
        if (!necessary) {
            return;
        }

        // Unroll everything into the request.
        RetrieveMessagesRequest req = new RetrieveMessagesRequest();
        List<SampleValue> samples = new ArrayList<>();

        // Get the position of the text field.
        int pos = -1;
        // The index of "text" in the aggregation fields selects that field's status in every
        // group.
        for (int i = 0; i < results.getAggregationMap().getFieldsSize(); i++) {
            if (results.getAggregationMap().getFields().get(i).equals("text")) {
                pos = i;
                break;
            }
        }
        // Returning here leaves the samples with their values and without message content.
        if (pos < 0) {
            logger.error("Aggregation map is inconsistent with SELECT clause");
            return;
        }

        for (TFieldTuple k : keys) {
            TFieldAggregationStatuses status = results.getAggregationMap().getGroupMap().get(k);
            TFieldAggregationStatus s = status.getStatuses().get(pos);
            // Groups without a sample are skipped. samples and the request's message ids stay in
            // the same order, because responses are matched back by index.
            if (s.getSample() != null) {
                req.addToMessageIds(s.getSample().getMessage());
                samples.add(s.getSample());
            }
        }
        // Actually retrieve messages.
        RetrieveMessagesResponse resp = logSearcher.retrieveMessages(req);
        // Responses are matched to samples by position, so on a count mismatch nothing is filled
        // in.
        if (resp.getMessagesSize() != samples.size()) {
            logger.error("Unexpected number of messages retrieved: expected=" + samples.size() +
                " actual=" + resp.getMessagesSize());
            return;
        }

        // Do regex processing.
        long deadline = System.currentTimeMillis() + DEFAULT_MAX_FIELD_EXTRACTION_TIME;
        // All samples share one DEFAULT_MAX_FIELD_EXTRACTION_TIME budget. Once it has passed, the
        // remaining timeout is negative and extraction for later samples is skipped.
        for (int i = 0; i < samples.size(); i++) {
            MessageIdTimestamp msgId = samples.get(i).getMessage();
            LogMessage msg = resp.getMessages().get(i);
            msgId.setMsgContent(msg);
            if (regexesInfo != null) {
                tryLoadRegexFieldsFromCache(msgId, regexesInfo, results, deadline - System.currentTimeMillis());
            }
            // The sample value is cleared only after the message content has been attached.
            samples.get(i).setValue(null);
        }
    }

    private String makeCacheKey(
        BucketId bucket,
        long segment,
        int msgId,
        long regexHash) {

        // Combines the message location with the constraint hash, so changed field constraints
        // never hit older entries.
        return bucket.getUuid() + "/" + segment + "/" + msgId + "/" + regexHash;
    }

    /**
     * Builds a list of ExtractorTimeoutInfo containing the instances of extractors
     * and their respective timeout counters.
     *
     * This method also provides an MD5 hash computed from the concatenated field
     * constraints, which is used as part of the regex results cache key.
     *
     * @param fieldConstraints list of FieldConstraint instances
     * @return null if there are no constraints, otherwise the MD5 hash (as long) of
     * the concatenated constraints plus a list of ExtractorTimeoutInfo, one per constraint
     */
    protected Pair<Long, List<ExtractorTimeoutInfo>> computeRegexesInfo(List<FieldConstraint> fieldConstraints) {
        // Input data null/empty
        if (fieldConstraints == null || fieldConstraints.isEmpty()) {
            // A null result disables regex extraction for both messages and samples.
            return null;
        }

        StringBuilder sb = new StringBuilder();
        List<ExtractorTimeoutInfo> extractors = new ArrayList<>(fieldConstraints.size());
        for (FieldConstraint fieldConstraint : fieldConstraints) {
            // The hash depends on each constraint's toString and their order. The same constraints
            // in a different order give a different cache key.
            sb.append(fieldConstraint);
            // New ExtractorTimeoutInfo objects are created on every call, so timeout counting is
            // per finalization.
            extractors.add(new ExtractorTimeoutInfo(fieldConstraint, DEFAULT_FIELD_EXTRACTION_TIMEOUT));
        }

        // Resolve hash
        HashFunction hf = Hashing.md5();
        HashCode hc = hf.newHasher()
            .putUnencodedChars(sb.toString())
            .hash();

        // Guava's asLong keeps only the first 8 bytes of the 128-bit MD5.
        return new Pair<>(hc.asLong(), extractors);
    }

    private boolean tryLoadRegexFieldsFromCache(
            MessageIdTimestamp msgId,
            Pair<Long, List<ExtractorTimeoutInfo>> regexesInfo,
            SearchResults results,
            long timeout
    ) {
        long regexHash = regexesInfo.getFirst();
        LogMessage msg = msgId.getMsgContent();
        String cacheKey = makeCacheKey(
            msgId.getBucketId(),
            msgId.getSegOffset(),
            msgId.getMsgId(),
            regexHash);

        boolean foundInCache = true;
        List<MessageField> extractedFields = regexMsgCache.getIfPresent(cacheKey);

        // An empty cached list is treated as a miss, so messages yielding no fields are extracted
        // again.
        if (extractedFields == null || extractedFields.isEmpty()) {
            foundInCache = false;
            extractedFields = new ArrayList<>();
            long expireTime = System.currentTimeMillis() + timeout;
            boolean regexTimeout = false;
            boolean skipped = false;
            for (ExtractorTimeoutInfo extractor : regexesInfo.getSecond()) {
                // The per-message budget is checked before each extractor. When it has run out,
                // the rest are skipped and the result is not cached.
                if (System.currentTimeMillis() > expireTime) {
                    skipped = true;
                    break;
                }

                // A false return is recorded as a timeout for reporting.
                if (!extractor.extractFieldsWithAdditionalConstraints(msg, extractedFields)) {
                    regexTimeout = true;
                }

                // An extractor at MAX_TIMEOUT_TRIALS or more marks this result incomplete: it is
                // not cached and a timeout is reported.
                if (extractor.getTimeoutCounter().intValue() >= MAX_TIMEOUT_TRIALS) {
                    skipped = true;
                }
            }

            // A timeout below the trial limit still lets the result be cached. Only skipped
            // results are left for a later retry.
            if (!skipped) {
                regexMsgCache.put(cacheKey, extractedFields);
            }
            if (regexTimeout || skipped) {
                Set<String> timeoutFields = new TinySet<>();
                for (ExtractorTimeoutInfo info : regexesInfo.getSecond()) {
                    // Reports every extractor of the query with a nonzero timeout counter, not
                    // only those that failed on this message.
                    if (info.getTimeoutCounter().intValue() > 0) {
                        timeoutFields.addAll(info.getExtractor().getAllRegexFields());
                    }
                }

                // No specific field is known to have timed out, so report a generic timeout.
                if (timeoutFields.isEmpty()) {
                    logger.info("Timed out while extracting regex fields");
                    ErrorUtils.addError(results, ErrorCode.FIELD_EXTRACTION_TIMEOUT, "");
                } else {
                    Set<String> unencodedFields = new TinySet<>();
                    for (String f : timeoutFields) {
                        // A field with a non-empty prefix is shown as "prefix.name", otherwise as
                        // its bare name.
                        Pair<String, String> u = LogStructUtility.internalNameToDisplayName(f);
                        if (StringUtils.notEmpty(u.getFirst())) {
                            unencodedFields.add(u.getFirst() + "." + u.getSecond());
                        } else {
                            unencodedFields.add(u.getSecond());
                        }
                    }
                    logger.info("Timed out while extracting regex fields " + unencodedFields.toString());
                    ErrorUtils.addError(results, ErrorCode.FIELD_EXTRACTION_TIMEOUT,
                            ErrorCode.FIELD_EXTRACTION_TIMEOUT.getDefaultMessage() + ": " + StringUtils.join(unencodedFields, ", "));
                }

            }
        }

        // Fields are attached even when the result was not cached, so partial extraction is still
        // returned.
        if (extractedFields != null && !extractedFields.isEmpty()) {
            msgId.getMsgContent().setAdditionalExtractedFields(extractedFields);
            setAliasFields(msgId);
        }
        // True only for a non-empty cache hit.
        return foundInCache;
    }

    private void setAliasFields(MessageIdTimestamp msgId) {
        // Alias failures are logged and swallowed, so the message keeps its extracted fields.
        try {
            ((AliasStudent) AliasStudent.getServiceInstance()).getQueryMutator()
                .rewriteAdditionalExtractedFields(msgId.getMsgContent());
        } catch (Exception ex) {
            logger.error("error while setting message alias field for " + msgId.getMsgContent(), ex);
        }
    }

    /**
     * Apply regex field extractors. It also returns the number of messages
     * whose regex fields were found in cache.
     *
     * @param results
     * @param regexesInfo
     * @param origin
     * @return
     */
    protected int extractRegexFields(
        final SearchResults results,
        final Pair<Long, List<ExtractorTimeoutInfo>> regexesInfo,
        final ClientOrigin origin) {

        int cacheHits = 0;
        // Returns 0 hits when there are no constraints or no message ids.
        if (regexesInfo == null || !results.isSetMessageResults()
            || !results.getMessageResults().isSetMsgIds() || results.getMessageResults().getMsgIdsSize() == 0) {
            return cacheHits;
        }

        // Time allocated for field extraction
        long deadline = System.currentTimeMillis() + DEFAULT_MAX_FIELD_EXTRACTION_TIME;
        // Apply if API was called from export
        if (origin != null && origin == ClientOrigin.LOG_EXPORT) {
            try {
                // For exports, the configured time replaces the default budget. If the config
                // lookup throws, the default deadline stays.
                deadline = System.currentTimeMillis() + APIConfigManager.getInstance().getSearcherConfig()
                    .getMaxFieldExtractionTimeOnExport();
            } catch (Exception e) {
                // Do nothing
            }
        }

        // Try to load regex fields from the cache
        MessageIdTimestamp problematicMsgId = null;
        try {
            for (MessageIdTimestamp msgId : results.getMessageResults().getMsgIds()) {
                // Remembered so that the stack overflow log can name the message being processed.
                problematicMsgId = msgId;
                // Do regexes only on messages whose content is present.
                if (!msgId.isSetMsgContent()) {
                    continue;
                }
                // Every message gets the remaining share of one deadline. Once it has passed, each
                // remaining message is skipped and reports a timeout.
                if (tryLoadRegexFieldsFromCache(msgId, regexesInfo, results,
                        deadline - System.currentTimeMillis())) {
                    cacheHits++;
                }
            }
        } catch (StackOverflowError e) {
            // Later messages are left unprocessed, and the hits counted so far are returned.
            logger.warn(String.format("Stack overflow while extracting fields for 'msgId': %s, 'regexesInfo': %s",
                problematicMsgId.toString(), regexesInfo.toString()));
        }

        return cacheHits;
    }

    // ------------------------------------------------------------------------
    // Logging
    // ------------------------------------------------------------------------
	private static final Logger logger = CustomLogger.getLogger(AbstractLogSearchService.class);
}
