namespace java com.vmware.loginsight.services.logging

enum ClientOrigin {
  UNKNOWN = 0
  UI_MAIN_CHART = 1
  UI_MESSAGE_LIST = 2
  UI_FACET = 3
  UI_DASHBOARD = 4
  UI_EVENT_TYPES = 5
  UI_SNAPSHOT = 6
  UI_PIQL = 7
  API_QUERY = 8
  VAPI_MESSAGE_QUERY = 9
  VAPI_PIQL_QUERY = 10
  CACHE_PRIMER = 11
  LOG_EXPORT = 12
  SCHEDULED_QUERY_SERVICE = 13
  SCHEDULED_REPORTS_SERVICE = 19
  MACHINE_LEARNING_SCHEMA_DISCOVERY = 14
  MACHINE_LEARNING_ALIASES = 15
  EVENT_TRENDS = 16
  OSI_CHECK = 17
  TESTING = 18
}

struct ClientInfo {
  1: ClientOrigin origin
  2: optional string userName
  3: optional string userHost
  4: optional map<string, string> userData
}
