/*
 * Serves vSphere event data by turning caller parameters into Log Insight query strings, running
 * them through the shared QueriesProvider as the given RBAC user, and shaping the asynchronous
 * SearchResults into DTOs. The list methods start a message list query and a grouped count query
 * side by side and then combine the two futures. The inventory methods fan out one grouped count
 * query per field and merge whatever succeeds. The vMotion detail method chains two queries, where
 * the second is keyed by an operation id pulled from the first. Missing start and end times are
 * filled from the current clock before any query is built, and message rows are handed to
 * VCEventsResultsConverter.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents;

import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.query.QueriesProvider;
import com.vmware.loginsight.api.providers.query.QueryApiRequest;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.KeyValuePair;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LILogEventQueryParam;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LILogEventResultsDto;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LILogEventsInventoryCategory;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LILogEventsInventoryResult;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LIVMotionEventDto;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LIVMotionEventsResult;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LIVMotionStats;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Singleton with no instance state: every method reads only its arguments, the static constants
 * and the static queriesProvider, so concurrent calls share nothing but that provider.
 */
public class VCEventsProvider {

    private static final Logger logger = CustomLogger.getLogger(VCEventsProvider.class);

    /**
     * Per-query timeout in milliseconds (60 * 1000 = 60000), applied to every SearchRequest built
     * in this class.
     */
    private static final long QUERY_TIMEOUT = 60 * 1000L; // 1 min

    /**
     * Milliseconds in a day, 24 * 60 * 60 * 1000; the two intervals below are subtracted from
     * System.currentTimeMillis() when a caller passes a start time of 0.
     */
    private static final long ONE_DAY = 86400000L;
    private static final long VC_EVENT_RANGE_START_INTERVAL = ONE_DAY;
    /**
     * vMotion requests look back twice as far by default, 172800000 ms, so an unbounded vMotion
     * query covers the last 48 hours rather than 24.
     */
    private static final long VMOTION_EVENT_RANGE_START_INTERVAL = ONE_DAY * 2;

    /**
     * Fields for the VC event inventory; each entry becomes its own grouped count query, and the
     * two vc_event_cat_ entries are later merged into one vc_event_category result by
     * processCategoryGroupResults.
     */
    private static final List<String> VC_EVENTS_SEARCH_FIELDS = Arrays.asList(
            "vc_event_severity",
            "vc_username",
            "vmw_vcenter",
            "vc_event_cat_0",
            "vc_event_cat_1",
            "vc_event_obj_type",
            "vc_event_obj_id");

    /**
     * Fields for the vMotion inventory; none starts with vc_event_cat_, so
     * processCategoryGroupResults passes all of them through unmerged.
     */
    private static final List<String> VMOTION_EVENTS_SEARCH_FIELDS = Arrays.asList(
            "vc_vmotion_status",
            "vc_username",
            "vc_vmotion_dsthost_name",
            "vc_vmotion_srchost_name",
            "vmw_vcenter");

    /**
     * Every query in this class is submitted through this one provider together with the caller's
     * RBACUser.
     */
    private static final QueriesProvider queriesProvider = QueriesProvider.getInstance();

    /**
     * Holds the instance in a nested class, so it is created only when getInstance first touches
     * Holder; JVM class initialization guarantees a single construction.
     */
    private static final class Holder {
        private static final VCEventsProvider INSTANCE = new VCEventsProvider();
    }

    public static VCEventsProvider getInstance() {
        return VCEventsProvider.Holder.INSTANCE;
    }

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private VCEventsProvider() {
    }


    /**
     * Get a list of VC events and count of all events
     * Events List is limited by the pageSize parameter of the API request, paging is handled by the appropriate query parameters
     * All event data is fetched from the Log Insight analytics backend
     *
     * @param qParam - Query Parameters for filtering and paging of events
     * @param user - RBAC user the queries are run as
     * @return - {@link CompletableFuture<LILogEventResultsDto>} - A future object, once resolved holding the list of VC Events matching supplied query parameters
     */
    public CompletableFuture<LILogEventResultsDto> getVCEventsWithCount(LILogEventQueryParam qParam, RBACUser user) throws ApiProvidersException {
        // One clock reading feeds both defaults, so with neither time given the range is exactly
        // now - 86400000 to now. The defaults are written into qParam itself, and that same object
        // is echoed back in the DTO, so the caller sees the resolved range.
        long currentTime = System.currentTimeMillis();

        // if no endTime is specified default it to now
        if ( qParam.getEndTime() == 0 )
            qParam.setEndTime(currentTime);

        // if no start time, default to 24 hours earlier
        if ( qParam.getStartTime() == 0 )
            qParam.setStartTime(currentTime - VC_EVENT_RANGE_START_INTERVAL);

        // Both queries are submitted before either is awaited, so the page of events and the total
        // count run concurrently; both request builders read qParam after the defaults above are
        // set.
        CompletableFuture<SearchResults> searchListResults = queriesProvider.query(user,
                getEventsListSearchRequest(qParam, LogsAsEventsQuery.EventType.GeneralEvents));
        CompletableFuture<SearchResults> countResults = queriesProvider.query(user,
                getEventsCountSearchRequest(qParam, LogsAsEventsQuery.EventType.GeneralEvents));

        // thenCombine completes only after both futures; if either query fails the returned future
        // fails too, since no exceptionally stage is attached here. moreToFollow comes from the
        // list query, while totalCount sums the grouped counts over every match, not just the
        // current page.
        return searchListResults.thenCombine(countResults, (listResult, countResult) -> {
            LILogEventResultsDto dto = new LILogEventResultsDto();
            dto.setLogEvents(VCEventsResultsConverter.searchResultsToEvents(listResult));
            dto.setMoreToFollow(listResult.isMoreToFollow());
            dto.setTotalCount(countFromResults(countResult));
            dto.setRequestQueryParam(qParam);
            return dto;
        });
    }

    /**
     * Get a list of VMotion and count of VMotion Events
     * Events List is limited by the pageSize parameter of the API request, paging is handled by the appropriate query parameters
     * All event data is fetched from the Log Insight analytics backend
     *
     * @param user - RBAC user the queries are run as
     * @param queryParam - Query Parameters for filtering and paging of events
     * @return - {@link CompletableFuture<LIVMotionEventsResult>} - A future object, once resolved holding the list of VMotion Events matching supplied query parameters
     */
    public CompletableFuture<LIVMotionEventsResult> getVMotionListWithCount(RBACUser user, LILogEventQueryParam queryParam) throws ApiProvidersException {
        // Same defaulting as getVCEventsWithCount but with a 48-hour look-back; for example, now =
        // 200000000 gives startTime 27200000 when none is passed.
        long currentTime = System.currentTimeMillis();

        // if no endTime is specified default it to now
        if ( queryParam.getEndTime() == 0 )
            queryParam.setEndTime(currentTime);

        // if no start time, default to 48 hours earlier
        if ( queryParam.getStartTime() == 0 )
            queryParam.setStartTime(currentTime - VMOTION_EVENT_RANGE_START_INTERVAL);

        // Count is submitted first here, but the order does not matter: both run concurrently and
        // thenCombine waits for both.
        CompletableFuture<SearchResults> searchCountResults = queriesProvider.query(user,
                getEventsCountSearchRequest(queryParam, LogsAsEventsQuery.EventType.VMotionEvents));
        CompletableFuture<SearchResults> searchListResults = queriesProvider.query(user,
                getEventsListSearchRequest(queryParam, LogsAsEventsQuery.EventType.VMotionEvents));

        // Unlike the VC events result, no moreToFollow flag is copied from the list query.
        return searchListResults.thenCombine(searchCountResults, (list, count) -> {
            LIVMotionEventsResult result = new LIVMotionEventsResult();
            result.setVmotionEvents(VCEventsResultsConverter.vMotionEventResultsToDto(list));
            result.setTotalCount(countFromResults(count));
            result.setRequestQueryParam(queryParam);
            return result;
        });
    }

    /**
     * Fetch the VC events inventory. Provide distinct categories and frequencies for certain
     * events fields such as VC Username, Host, Severity.
     * All event data is fetched from the Log Insight analytics backend.
     *
     * @param user RBAC user the queries are run as
     * @param startTime start of the time range, 0 for 24 hours before now
     * @param endTime end of the time range, 0 for now
     * @param categorizedEventsOnly whether only categorized events are counted
     * @return {@link CompletableFuture<LILogEventsInventoryResult>} when resolved contains a struct containing the results for the searched categories.
     */
    public CompletableFuture<LILogEventsInventoryResult> getVCEventsInventory(
            RBACUser user,
            long startTime, long endTime, boolean categorizedEventsOnly) {
        // Unlike the list methods, the defaults go into local copies and leave the arguments
        // untouched; the resolved values are reported back through RequestParams in
        // getEventsInventory.
        long currentTime = System.currentTimeMillis();
        long endTimeF = endTime != 0 ? endTime : currentTime;
        long startTimeF = startTime != 0 ? startTime : currentTime - VC_EVENT_RANGE_START_INTERVAL;
        return getEventsInventory(user, startTimeF, endTimeF, categorizedEventsOnly, VC_EVENTS_SEARCH_FIELDS, LogsAsEventsQuery.EventType.GeneralEvents);
    }


    /**
     * Fetch the VM Motion events inventory. Provide distinct categories and frequencies for certain
     * events fields such as VC Username, Host details
     * All event data is fetched from the Log Insight analytics backend.
     *
     * @param user RBAC user the queries are run as
     * @param startTime start of the time range, 0 for 48 hours before now
     * @param endTime end of the time range, 0 for now
     * @return {@link CompletableFuture<LILogEventsInventoryResult>} when resolved contains a struct containing the results for the searched categories.
     */
    public CompletableFuture<LILogEventsInventoryResult> getVMotionEventsInventory(
            RBACUser user,
            long startTime, long endTime) {
        long currentTime = System.currentTimeMillis();
        long endTimeF = endTime != 0 ? endTime : currentTime;
        long startTimeF = startTime != 0 ? startTime : currentTime - VMOTION_EVENT_RANGE_START_INTERVAL;
        // categorizedEventsOnly is always false for the vMotion inventory.
        return getEventsInventory(user, startTimeF, endTimeF, false, VMOTION_EVENTS_SEARCH_FIELDS, LogsAsEventsQuery.EventType.VMotionEvents);
    }

    /**
     * Fetch details and stats for a specific VMotion event.
     *
     * @param user RBAC user the queries are run as
     * @param requestParam vMotion event details for query
     * @return {@link CompletableFuture<LIVMotionStats>} when resolved contains a struct containing encompassing stats
     *                                                  for the provided VM Motion event
     */
    @SuppressWarnings("unchecked")
    public CompletableFuture<LIVMotionStats> getVMotionDetails(RBACUser user, LIVMotionEventDto requestParam) throws ApiProvidersException {
        // A failed vMotion gets empty stats at once, with no query issued.
        if ( requestParam.getStatus() == LIVMotionEventDto.VMotionStatus.FAILURE) {
            return CompletableFuture.completedFuture(new LIVMotionStats());
        }

        // Two dependent queries. Part 1 finds the log line matching this vMotion, and
        // extractIdsUsingRegex returns a pair whose first element is the operation id. Part 2
        // searches near the event timestamp for that id. The id pair and the part 2 results travel
        // together so extractVMotionDetails can use both.
        return queriesProvider.query(user, getVMotionDetailsPart1SearchRequest(requestParam))
                .thenApply(VMotionDetailQueryResultsProcessor::extractIdsUsingRegex)
                .thenCompose(idPair -> {
                    logger.debug("Retrieved opId result {} {}", idPair.first, idPair.second);
                    try {
                        // Pair is built raw, hence the unchecked cast in the next stage; checked
                        // exceptions from building or submitting the query are rethrown unchecked
                        // so they surface as a failed stage.
                        return queriesProvider.query(user, getVMotionDetailsPart2SearchRequest(requestParam.getTimestamp(), idPair.first)).thenApply(sr -> new Pair(idPair, sr));
                    } catch (Exception e) {
                        throw new RuntimeException("Exception while querying part2 "+ e.getMessage());
                    }
                }).thenApply(resultPair -> {
                    logger.debug("Retrieved final result");
                    return VMotionDetailQueryResultsProcessor.extractVMotionDetails((Pair<Pair<String, String>, SearchResults>) resultPair);
                })
                .exceptionally((e) -> {
                    // Failures from either query, the id extraction or the detail extraction all
                    // end here, and only the cause's message is kept, in the error log.
                    logger.error("Failed to fetch vMotionDetail failed with exception {}", e.getMessage());
                    return new LIVMotionStats(); // any failure yields empty stats
                });

    }


    /**
     * Runs one grouped count query per field concurrently and completes with every category that
     * succeeded. A failed query is logged and dropped rather than failing the whole inventory, so
     * the result may hold fewer categories than searchFields, or none if all fail.
     */
    private CompletableFuture<LILogEventsInventoryResult> getEventsInventory(
            RBACUser user,
            long startTime,
            long endTime,
            boolean categorizedEventsOnly,
            List<String> searchFields,
            LogsAsEventsQuery.EventType eventType) {
        List<CompletableFuture<LILogEventsInventoryCategory>> futures = searchFields.stream()
                .map(item -> {
                    try {
                        // An ApiProvidersException from submitting a query is rethrown unchecked
                        // from inside the stream, so it leaves this method as a thrown exception
                        // rather than as a failed future.
                        return executeCountedQueryToLI(user, categorizedEventsOnly, item, eventType, startTime, endTime);
                    } catch (ApiProvidersException e) {
                        throw new RuntimeException(e);
                    }
                }).collect(Collectors.toList());

        List<CompletableFuture<LILogEventsInventoryCategory>> handledFutures = futures.stream()
                .map(f -> f.handle((result, ex) -> {
                    if (ex != null) {
                        logger.error("retrieveLogEventsInventoryResults: Future ended exceptionally: {}", ex.getMessage());
                        return null;
                    }
                    return result;
                }))
                .collect(Collectors.toList());

        CompletableFuture<Void> allFutures = CompletableFuture.allOf(handledFutures.toArray(new CompletableFuture[0]));
        // Runs only after allOf, so each join returns at once without blocking or throwing.
        CompletableFuture<ArrayList<LILogEventsInventoryCategory>> successfulResultsFuture = allFutures.thenApply(v ->
                (ArrayList<LILogEventsInventoryCategory>) handledFutures.stream()
                        .map(CompletableFuture::join)
                        .filter(Objects::nonNull) // Filter out exception results (null placeholders)
                        .collect(Collectors.toList())); // Collect the valid (non-exceptional) results

        return successfulResultsFuture.thenApply(r -> {
            logger.debug("retrieveLogEventsInventoryResults: successful results: {}", r);
            LILogEventsInventoryResult resultOut = new LILogEventsInventoryResult();
            resultOut.setCategories(processCategoryGroupResults(r));
            // Reports the resolved start and end times, including any defaults filled in by the
            // public callers.
            resultOut.setRequestParams(new LILogEventsInventoryResult.RequestParams(startTime, endTime));
            return resultOut;
        });
    }

    /**
     * Builds the paged message list request for the given event type from every filter in qParam.
     */
    private QueryApiRequest.SearchRequest getEventsListSearchRequest(LILogEventQueryParam qParam, LogsAsEventsQuery.EventType type) {
        String queryList = LogsAsEventsQuery.builder()
                .eventType(type)
                .queryType(LogsAsEventsQuery.QueryType.LIST)
                .timeRange(qParam.getStartTime(), qParam.getEndTime())
                .categorizedEventsOnly(qParam.isCategorizedEventsOnly())
                .tree(qParam.getSearchByTree())
                .filters(qParam.getSearchByFields())
                .textSearch(qParam.getSearchText())
                .sortOrder(qParam.getSortOrder())
                .build();

        logger.debug("Using LI Message Query  [{}]" , queryList);

        QueryApiRequest.SearchRequest sr = new QueryApiRequest.SearchRequest();
        sr.setQuery(queryList);
        sr.setLimit(qParam.getPageSize());
        // Offsets count from 1, as the detail requests' offset of 1 for the first row also shows:
        // pageNumber 1 gives offset 1, and pageNumber 3 with pageSize 20 gives limit 20 and offset
        // (2 * 20) + 1 = 41.
        sr.setOffset(((qParam.getPageNumber()-1) * qParam.getPageSize()) + 1);
        sr.setTimeout(QUERY_TIMEOUT);

        return sr;
    }

    /**
     * Part 1 request: matches the vMotion by timestamp, host ids and names, VM id and vCenter
     * name, and takes only the first hit (limit 1 at offset 1).
     */
    private QueryApiRequest.SearchRequest getVMotionDetailsPart1SearchRequest(LIVMotionEventDto qParam) {
        String queryList = LIVMotionDetailQuery.OpIdRetriever.builder()
                .timestamp(qParam.getTimestamp())
                .destHostId(qParam.getDestHostId())
                .destHostName(qParam.getDestHostName())
                .srcHostId(qParam.getSourceHostId())
                .srcHostName(qParam.getSourceHostName())
                .vmId(qParam.getVmId())
                .vcName(qParam.getVcName())
                .build();

        logger.debug("VMotionDetails: Using LI Message Query  [{}]" , queryList);

        QueryApiRequest.SearchRequest sr = new QueryApiRequest.SearchRequest();
        sr.setQuery(queryList);
        sr.setLimit(1);
        sr.setOffset(1);
        sr.setTimeout(QUERY_TIMEOUT);
        return sr;
    }

    /**
     * Part 2 request: looks up messages carrying opId near the given timestamp.
     */
    private QueryApiRequest.SearchRequest getVMotionDetailsPart2SearchRequest(long timestamp, String opId) {
        String queryList = LIVMotionDetailQuery.VMotionDetailRetriever.builder()
                .timestamp(timestamp)
                .opId(opId)
                .build();
        logger.debug("VMotionDetails: Using LI Message Query  [{}]" , queryList);

        QueryApiRequest.SearchRequest sr = new QueryApiRequest.SearchRequest();
        sr.setQuery(queryList);
        sr.setLimit(2); // Get the two results one for the selected vmotion event one for the paired event
        sr.setOffset(1);
        sr.setTimeout(QUERY_TIMEOUT);
        return sr;
    }

    /**
     * Carries the same type, range, filters, tree and text search as getEventsListSearchRequest,
     * but groups by appname instead of listing messages and sets no limit or offset.
     */
    private QueryApiRequest.SearchRequest getEventsCountSearchRequest(LILogEventQueryParam qParam, LogsAsEventsQuery.EventType type) {
        String queryCount = LogsAsEventsQuery.builder()
                .eventType(type)
                .queryType(LogsAsEventsQuery.QueryType.COUNT_BY_FIELD)
                .timeRange(qParam.getStartTime(), qParam.getEndTime())
                .categorizedEventsOnly(qParam.isCategorizedEventsOnly())
                .filters(qParam.getSearchByFields())
                .tree(qParam.getSearchByTree())
                .textSearch(qParam.getSearchText())
                .sortOrder(qParam.getSortOrder())
                .countByField("appname") // the total is the sum of the counts over all groups of this field
                .build();

        logger.debug("Using LI Counted Query  [{}]" , queryCount);
        QueryApiRequest.SearchRequest sr = new QueryApiRequest.SearchRequest();
        sr.setTimeout(QUERY_TIMEOUT);
        sr.setQuery(queryCount);

        return sr;
    }

    /**
     * Keeps every category not named vc_event_cat_* as it is, and folds all vc_event_cat_*
     * breakdowns into one vc_event_category entry appended at the end, summing values per key. For
     * example, vc_event_cat_0 {A=3, B=2} and vc_event_cat_1 {A=1, C=4} become vc_event_category
     * {A=4, B=2, C=4}.
     */
    private ArrayList<LILogEventsInventoryCategory> processCategoryGroupResults(ArrayList<LILogEventsInventoryCategory> successfulResults) {

        ArrayList<LILogEventsInventoryCategory> finalResult = successfulResults.stream()
                .filter(p -> !p.getCategoryName().startsWith("vc_event_cat_")) // Filter out categories that start with 'vc_event_cat_'
                .collect(Collectors.toCollection(ArrayList::new));

        // Find all categories with category name that starts with 'vc_event_cat_'
        Map<String, Long> vcEventCategories = successfulResults.stream()
                .filter(p -> p.getCategoryName().startsWith("vc_event_cat_"))
                .flatMap(p -> p.getBreakdown().stream()) // Flatten the breakdown lists of these categories
                .collect(Collectors.groupingBy(
                        KeyValuePair::getKey,
                        Collectors.summingLong(KeyValuePair::getValue)
                )); // Group by key and sum the values

        // Skipped when no vc_event_cat_ query succeeded or all returned empty breakdowns, so the
        // vMotion inventory never gets a vc_event_category entry.
        if (!vcEventCategories.isEmpty()) {
            // Entries come out in the map's iteration order, which groupingBy does not define, so
            // the merged breakdown is not sorted.
            ArrayList<KeyValuePair<Long>> allCategoriesPairs = vcEventCategories.entrySet().stream()
                    .map(entry -> new KeyValuePair<>(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toCollection(ArrayList::new));
            finalResult.add(new LILogEventsInventoryCategory("vc_event_category", allCategoriesPairs));
        }
        return finalResult;
    }


    /**
     * Counts events in the range grouped by fieldName and completes with a category named after
     * that field, holding one key/value pair per distinct value.
     */
    private CompletableFuture<LILogEventsInventoryCategory> executeCountedQueryToLI(RBACUser user, boolean categorizedEventsOnly, String fieldName, LogsAsEventsQuery.EventType type, long startTime, long endTime) throws ApiProvidersException {
        String query = LogsAsEventsQuery.builder()
                .eventType(type)
                .queryType(LogsAsEventsQuery.QueryType.COUNT_BY_FIELD)
                .categorizedEventsOnly(categorizedEventsOnly)
                .timeRange(startTime, endTime)
                .countByField(fieldName)
                .build();

        logger.debug("Using LI Counted Query  [{}]" , query);
        QueryApiRequest.SearchRequest sr = new QueryApiRequest.SearchRequest();
        sr.setQuery(query);
        sr.setTimeout(QUERY_TIMEOUT);

        return queriesProvider.query(user, sr)
                .thenApply( r -> {

                    // pair the group by values with their corresponding count value
                    ArrayList<KeyValuePair<Long>> pairedResults = new ArrayList<>();
                    // With no group results the category is still returned, with an empty
                    // breakdown, rather than failing.
                    if ( r.getGroupResults() != null && r.getGroupResults().getGroupByValues() != null )
                    {
                        // Group value i pairs with select result i, and only the first column of
                        // each is read; for example, groupByValues [[root],[admin]] with select
                        // results [[5],[2]] gives root=5 and admin=2.
                        for(int i=0; i < r.getGroupResults().getGroupByValues().size(); i++)
                        {
                            KeyValuePair<Long> out = new KeyValuePair<>(r.getGroupResults().getGroupByValues().get(i).get(0), r.getGroupResults().getGroupSelectResults().get(i).get(0).getIntValue());
                            pairedResults.add(out);
                        }
                    }
                    return new LILogEventsInventoryCategory(fieldName, pairedResults);
                });
    }


    /**
     * Sums every select value in every group, so grouping by appname with counts a=10 and b=5
     * gives a total of 15; with no group results the total is 0.
     */
    private long countFromResults(SearchResults results){
        return Optional.ofNullable(results.groupResults)
                .map( gR -> gR.getGroupSelectResults().stream().mapToLong(g -> g.stream().mapToLong(gV -> gV.intValue).sum()).sum()).orElse(0L);
    }


}
