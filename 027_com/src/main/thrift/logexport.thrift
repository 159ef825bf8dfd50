// Log export task queue: LogExport is served by LogExportThriftHandler (LogExportDispatcher in
// front of LogExportMaster on the leader); ExportTaskDAO stores ExportTask rows.
namespace java com.vmware.loginsight.logexport

enum ExportFormat {
  RAW = 0,
  JSON = 1,
  CSV = 2
}

enum ExportTaskStatus {
  QUEUED = 0,
  IN_PROGRESS = 1,
  FINISHED = 2,
  FAILED = 3,
  CANCELED = 4
}

struct ExportTask {
  1: string id,
  2: string owner,
  3: string ownerName,
  4: string name,
  5: string storagePath,
  6: ExportFormat exportFormat,
  7: string query,
  8: i64 createDate,
  9: i64 startDate,
  10: i64 endDate,
  11: ExportTaskStatus status,
  12: double progress,
  13: string errorString,
  14: string filePath,
  15: string nodeToken,
  16: string email,
  17: bool emailNotificationEnabled,
  18: i32 priorityInQueue
}

// "from" is a reserved word of the Thrift compiler; "From" still gives the getFrom/setFrom
// accessors that callers use.
struct ExportTaskSearchDateFilter {
  1: string columnName,
  2: i64 From,
  3: i64 to
}

struct ExportTaskSearchIntFilter {
  1: string columnName,
  2: i32 value
}

struct ExportTaskSearchStringFilter {
  1: string columnName,
  2: string value
}

struct OrderExportTaskRequest {
  1: string name,
  2: string storagePath,
  3: i32 exportFormat,
  4: string query,
  5: string owner,
  6: string email,
  7: bool emailNotificationEnabled
}

struct OrderExportTaskResponse {
  1: bool success,
  2: i32 tasksInQueue,
  3: string id,
  4: optional string error
}

struct GetExportTasksRequest {
  1: optional string userId,
  2: optional string orderByColumn,
  3: optional bool asc,
  4: optional list<ExportTaskSearchDateFilter> dateFilters,
  5: optional list<ExportTaskSearchStringFilter> stringFilters,
  6: optional list<ExportTaskSearchIntFilter> intFilters
}

struct GetExportTasksResponse {
  1: bool success,
  2: list<ExportTask> tasks,
  3: optional string error
}

struct GetExportTaskRequest {
  1: string id
}

struct GetExportTaskResponse {
  1: bool success,
  2: ExportTask task,
  3: optional string error
}

struct GetFirstQueuedExportTaskRequest {
  1: string nodeToken
}

struct GetFirstQueuedExportTaskResponse {
  1: bool success,
  2: ExportTask task,
  3: optional string error
}

struct CancelExportTaskRequest {
  1: string id
}

struct CancelExportTaskResponse {
  1: bool success,
  2: optional string error
}

struct MarkExportTaskAsFailedRequest {
  1: string id,
  2: string errorString
}

struct MarkExportTaskAsFailedResponse {
  1: bool success,
  2: optional string error
}

struct UpdateExportTaskProgressRequest {
  1: string id,
  2: double progress
}

struct UpdateExportTaskProgressResponse {
  1: bool success,
  2: optional string error
}

struct MarkExportTaskAsFinishedRequest {
  1: string id,
  2: string filePath
}

struct MarkExportTaskAsFinishedResponse {
  1: bool success,
  2: optional string error
}

struct SetCanceledTaskFilePathRequest {
  1: string id,
  2: string filePath
}

struct SetCanceledTaskFilePathResponse {
  1: bool success,
  2: optional string error
}

struct UpdateExportTaskEmailNotificationRequest {
  1: string id,
  2: string email,
  3: bool emailNotificationEnabled
}

struct UpdateExportTaskEmailNotificationResponse {
  1: bool success,
  2: optional string error
}

struct SendExportTaskEmailNotificationRequest {
  1: string taskName,
  2: string nfsPath,
  3: string email,
  4: bool isTest,
  5: ExportTaskStatus status
}

struct SendExportTaskEmailNotificationResponse {
  1: bool success,
  2: optional string error
}

service LogExport {
  OrderExportTaskResponse orderExportTask(1: OrderExportTaskRequest request),
  GetExportTasksResponse getExportTasks(1: GetExportTasksRequest request),
  GetExportTaskResponse getExportTask(1: GetExportTaskRequest request),
  GetFirstQueuedExportTaskResponse getFirstQueuedExportTask(1: GetFirstQueuedExportTaskRequest request),
  CancelExportTaskResponse cancelExportTask(1: CancelExportTaskRequest request),
  MarkExportTaskAsFailedResponse markExportTaskAsFailed(1: MarkExportTaskAsFailedRequest request),
  UpdateExportTaskProgressResponse updateExportTaskProgress(1: UpdateExportTaskProgressRequest request),
  MarkExportTaskAsFinishedResponse markExportTaskAsFinished(1: MarkExportTaskAsFinishedRequest request),
  SetCanceledTaskFilePathResponse setCanceledTaskFilePath(1: SetCanceledTaskFilePathRequest request),
  UpdateExportTaskEmailNotificationResponse updateExportTaskEmailNotification(1: UpdateExportTaskEmailNotificationRequest request),
  SendExportTaskEmailNotificationResponse sendExportTaskEmailNotification(1: SendExportTaskEmailNotificationRequest request)
}
