include "commons.thrift"
include "parsedlog.thrift"
include "services_logging.thrift"
include "importer.thrift"

namespace java com.vmware.loginsight.analytics

enum QueryStatusCode {
  PENDING = 0
  RUNNING = 1
  COMPLETED = 2
}

enum EnabledFieldBit {
  COUNT = 0
  SUM = 1
  SQ_SUM = 2
  MIN_FIELD = 3
  MAX_FIELD = 4
  SAMPLE = 5
  FIELD_SET = 6
}

struct Errors {
  1: map<i32, string> errors
}

struct FieldConstraint {
  1: string constraintClause
  2: string regexToExtract
}

struct MessageIdTimestamp {
  1: commons.BucketId bucketId
  2: i64 segOffset
  3: i32 msgId
  4: i64 timestamp
  5: optional parsedlog.LogMessage msgContent
}

struct MessageSearchResults {
  1: list<MessageIdTimestamp> msgIds
  2: i64 totalHits
  3: set<string> matchingTerms
}

struct SampleValue {
  1: string value
  2: MessageIdTimestamp message
}

struct CountingEstimator {
  1: binary bitmap
  2: i32 rsum
  3: i32 be
}

struct ApproximateFieldSet {
  1: set<string> hashSet
  2: CountingEstimator estimator
}

struct TFieldTuple {
  1: list<string> values
}

struct TFieldAggregationStatus {
  1: i8 enabledFields
  2: i32 count
  3: double sum
  4: double sqSum
  5: double min
  6: double max
  7: optional SampleValue sample
  8: optional ApproximateFieldSet fieldSet
}

struct TFieldAggregationStatuses {
  1: list<TFieldAggregationStatus> statuses
}

struct TAggregationStatusMap {
  1: list<string> fields
  2: map<TFieldTuple, TFieldAggregationStatuses> groupMap
  3: bool estimated
  4: bool overflowed
}

struct SelectResult {
  1: optional i64 intValue
  2: optional double floatValue
  3: optional string stringValue
  4: optional parsedlog.LogMessage messageValue
}

struct GroupSearchResults {
  // "from" is a reserved word of the IDL; the capital F keeps getFrom/setFrom.
  1: i32 From
  2: i32 totalGroups
  3: list<string> groupByFields
  4: list<string> selectFields
  5: list<list<string>> groupByValues
  6: list<list<SelectResult>> groupSelectResults
}

struct Progress {
  1: double percentage
  2: optional commons.TimeRange finalizedTimeRange
}

struct SearchResults {
  1: string requestToken
  2: bool moreToFollow
  3: i64 timeTakenMillis
  4: optional Errors errors
  5: optional MessageSearchResults messageResults
  6: optional GroupSearchResults groupResults
  7: optional TAggregationStatusMap aggregationMap
  8: optional Progress progress
  9: optional string routingToken
  10: optional string piql
}

struct SearchRequest {
  1: string requestToken
  2: string version
  3: string query
  4: i32 resultsFrom
  5: i32 resultsTo
  6: optional list<FieldConstraint> fieldsToExtract
  7: i32 priority
  8: optional services_logging.ClientInfo clientInfo
  9: optional string sourceQuery
  10: optional bool finalize
}

struct MoreResultsRequest {
  1: string token
  2: bool terminate
}

struct MasterSearchRequest {
  1: string requestToken
  2: string version
  3: string query
  4: i32 resultsFrom
  5: i32 resultsTo
  6: optional list<FieldConstraint> fieldsToExtract
  7: i32 priority
  8: optional services_logging.ClientInfo clientInfo
  9: optional map<string, string> constraints
}

struct MasterMoreResultsRequest {
  1: string routingToken
  2: bool terminate
}

struct AutoCompleteFieldRequest {
  1: string fieldName
  2: string substr
  3: bool prefix
  4: i32 limit
  5: i64 timeOut
}

struct AutoCompleteFieldResult {
  1: string match
  2: i32 freq
}

struct AutoCompleteFieldResults {
  1: list<AutoCompleteFieldResult> results
  2: bool incompleteResults
}

struct MasterAutoCompleteFieldRequest {
  1: string fieldName
  2: string substr
  3: bool prefix
  4: i32 limit
  5: i64 timeOut
}

struct MasterGetTimeRangeRequest {
}

struct RetrieveMessagesRequest {
  1: list<MessageIdTimestamp> messageIds
}

struct RetrieveMessagesResponse {
  1: list<parsedlog.LogMessage> messages
  2: optional string error
}

struct MasterRetrieveMessagesRequest {
  1: list<MessageIdTimestamp> messageIds
}

struct RetrieveLogSegmentRequest {
  1: commons.BucketId bucketId
  2: i64 segmentOffset
}

struct RetrieveLogSegmentResponse {
  1: list<parsedlog.LogMessage> segment
  2: optional string error
}

struct MasterRetrieveLogSegmentRequest {
  1: commons.BucketId bucketId
  2: i64 segmentOffset
}

struct QueryStatus {
  1: string token
  2: SearchRequest request
  3: QueryStatusCode status
  4: i64 elapse
  5: optional services_logging.ClientInfo clientInfo
}

struct MasterListQueriesRequest {
  1: bool localOnly
}

struct IndexedField {
  1: string name
  2: bool numeric
}

struct GetIndexedFieldsRequest {
  1: string prefix
  2: i32 limit
  3: i64 timeoutMillis
}

struct GetIndexedFieldsResponse {
  1: list<IndexedField> fields
  2: optional string error
}

struct MasterGetIndexedFieldsRequest {
  1: optional string prefix
  2: i32 limit
  3: i64 timeoutMillis
}

struct IngestionHostInfoRequest {
  1: string query
}

struct IngestionHostInfoResponse {
  1: list<importer.IngestionHostInfo> hosts
  2: i32 total
  3: optional string error
}

service LogSearchWorker {
  SearchResults search(1: SearchRequest request, 2: i64 waitMillis)
  SearchResults getMoreResults(1: MoreResultsRequest request, 2: i64 waitMillis)
  AutoCompleteFieldResults autoCompleteField(1: AutoCompleteFieldRequest request)
  commons.TimeRange getTimeRange()
  RetrieveMessagesResponse retrieveMessages(1: RetrieveMessagesRequest request)
  RetrieveLogSegmentResponse retrieveLogSegment(1: RetrieveLogSegmentRequest request)
  list<QueryStatus> listQueries()
  GetIndexedFieldsResponse getIndexedFields(1: GetIndexedFieldsRequest request)
  void cancel(1: string requestToken)
}

service LogSearchMaster {
  SearchResults search(1: MasterSearchRequest request, 2: i64 waitMillis)
  SearchResults getMoreResults(1: MasterMoreResultsRequest request, 2: i64 waitMillis)
  AutoCompleteFieldResults autoCompleteField(1: MasterAutoCompleteFieldRequest request)
  commons.TimeRange getTimeRange(1: MasterGetTimeRangeRequest request)
  RetrieveMessagesResponse retrieveMessages(1: MasterRetrieveMessagesRequest request)
  RetrieveLogSegmentResponse retrieveLogSegment(1: MasterRetrieveLogSegmentRequest request)
  list<QueryStatus> listQueries(1: MasterListQueriesRequest request)
  GetIndexedFieldsResponse getIndexedFields(1: MasterGetIndexedFieldsRequest request)
  void cancel(1: string requestOrRoutingToken)
  void cancelLocal(1: string requestToken)
  IngestionHostInfoResponse getIngestionHostInfo(1: IngestionHostInfoRequest request)
}
