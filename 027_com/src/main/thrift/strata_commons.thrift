// Strata commons service: api.StrataServiceImpl serves it on the daemon. The structs and enums
// carry the fields of the nested StrataService.* classes.
namespace java com.vmware.loginsight.api

enum StrataType {
  NUMERIC = 1,
  STRING = 2
}

enum StrataConstraintOperator {
  EQUALS = 1,
  NOT_EQUALS = 2,
  GREATER_THAN = 3,
  LESS_THAN = 4,
  GREATER_OR_EQUAL = 5,
  LESS_OR_EQUAL = 6,
  CONTAINS_TOKENS = 7,
  NOT_CONTAINS_TOKENS = 8,
  MATCHES_REGEX = 9,
  STARTS_WITH = 10,
  NOT_STARTS_WITH = 11
}

enum StrataGroupByType {
  EACH_VALUE = 1,
  FIXED_BUCKET = 2,
  CUSTOM_BUCKET = 3
}

enum StrataAggregationFunction {
  COUNT = 1,
  UNIQUE_COUNT = 2,
  AVERAGE = 3,
  MIN = 4,
  MAX = 5,
  SUM = 6,
  STD_DEV = 7,
  VARIANCE = 8
}

struct StrataMatchingTerm {
  1: i64 startOffset,
  2: string value
}

struct StrataValue {
  1: StrataType type,
  2: optional string value,
  3: optional double numericValue
}

struct StrataField {
  1: string name,
  2: StrataValue value,
  3: optional bool isExtracted,
  4: optional i64 startOffset
}

struct StrataFacetingField {
  1: string name,
  2: bool isNumber,
  3: bool isExtracted
}

struct StrataQueryConstraint {
  1: string fieldName,
  2: string fieldVal,
  3: StrataConstraintOperator operator
}

struct StrataQueryConstraints {
  1: list<list<StrataQueryConstraint>> constraints
}

struct StrataQueryId {
  1: string id
}

struct StrataQueryRoutingId {
  1: string id
}

struct StrataQueryStatus {
  1: StrataQueryId id,
  2: i64 elapse,
  3: bool pending
}

struct StrataMessageId {
  1: i64 bucketHigh,
  2: i64 bucketLow,
  3: i64 segmentOffset,
  4: i32 messageIndex
}

struct StrataMessage {
  1: string messageText,
  2: optional StrataMessageId messageId,
  3: optional i64 messageTimestamp,
  4: optional i64 arrivalTimestamp,
  5: optional list<StrataMatchingTerm> matchingTerms,
  6: optional list<StrataField> fields
}

struct StrataTable {
  1: list<string> headers,
  2: list<list<StrataValue>> values
}

struct StrataQueryResult {
  1: StrataQueryId queryId,
  2: list<StrataMessage> messages,
  3: list<StrataFacetingField> facetingFields,
  4: optional StrataTable table,
  5: bool moreIncrementalResults,
  6: optional i64 total,
  7: optional StrataQueryRoutingId routingId
}

struct StrataVersionInfo {
  1: string version,
  2: i64 major,
  3: i64 minor,
  4: i64 revision,
  5: string build,
  6: string packager,
  7: i64 timestamp
}

struct StrataGroupByField {
  1: string fieldName,
  2: StrataGroupByType groupByType,
  3: optional string groupByValue
}

exception InternalServerError {
  1: string message
}

exception InvalidRequest {
  1: string message
}

exception TimedOut {
  1: string message
}

service StrataCommonsService {
  StrataQueryResult piqlQuery(1: string piql, 2: i64 waitMillis, 3: i64 resultsFrom, 4: i64 count,
      5: StrataQueryId queryId) throws (1: InternalServerError ise, 2: TimedOut timedOut, 3: InvalidRequest ir),
  StrataQueryResult messageQuery(1: string filter, 2: i64 waitMillis, 3: i64 resultsFrom, 4: i64 count,
      5: i64 startTimeMillis, 6: i64 endTimeMillis, 7: StrataQueryConstraints constraints, 8: StrataQueryId queryId)
      throws (1: InternalServerError ise, 2: TimedOut timedOut, 3: InvalidRequest ir),
  StrataQueryResult incrementalMessageQuery(1: StrataQueryRoutingId routingId, 2: i64 waitMillis)
      throws (1: InternalServerError ise, 2: TimedOut timedOut, 3: InvalidRequest ir),
  StrataQueryResult aggregationQuery(1: string filter, 2: i64 waitMillis, 3: i64 startTimeMillis,
      4: i64 endTimeMillis, 5: StrataQueryConstraints constraints, 6: list<StrataGroupByField> groupByFields,
      7: bool timeSeries, 8: i64 timeWindowGrouping, 9: StrataAggregationFunction aggregationFunction,
      10: string aggregationField, 11: i64 limit, 12: StrataQueryId queryId)
      throws (1: InternalServerError ise, 2: TimedOut timedOut, 3: InvalidRequest ir),
  StrataQueryResult incrementalAggregationQuery(1: StrataQueryRoutingId routingId, 2: i64 waitMillis)
      throws (1: InternalServerError ise, 2: TimedOut timedOut, 3: InvalidRequest ir),
  void indexMessages(1: list<StrataMessage> messages, 2: string parserName)
      throws (1: InvalidRequest ir, 2: TimedOut timedOut, 3: InternalServerError ise),
  StrataMessage getMessage(1: StrataMessageId id) throws (1: InvalidRequest ir, 2: InternalServerError ise),
  bool flushIndex(1: i64 timeoutMillis) throws (1: TimedOut timedOut, 2: InternalServerError ise),
  StrataQueryId generateQueryId() throws (1: InternalServerError ise),
  list<StrataQueryStatus> listQueries() throws (1: InternalServerError ise),
  void cancelQuery(1: StrataQueryId queryId) throws (1: InternalServerError ise, 2: TimedOut timedOut, 3: InvalidRequest ir),
  void setConfig(1: string configXml) throws (1: InternalServerError ise, 2: InvalidRequest ir),
  string getConfig() throws (1: InternalServerError ise),
  string getDefaultConfig() throws (1: InternalServerError ise),
  StrataVersionInfo getVersion() throws (1: InternalServerError ise)
}
