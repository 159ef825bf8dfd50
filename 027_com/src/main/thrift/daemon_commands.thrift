namespace java com.vmware.loginsight.daemon.protocol.commands

include "daemon_shared_commands.thrift"
include "daemon_shared_status.thrift"
include "services_logging.thrift"
include "stats.thrift"
include "health.thrift"
include "vsphere_config.thrift"
include "event_types.thrift"
include "notifications.thrift"
include "daemon_upgrade.thrift"

// ---- commands run by the daemon's command queue ----

enum CommandType {
  REPO_IMPORT_COMMAND = 1
  SHUTDOWN_COMMAND = 2
  RESTART_COMMAND = 3
  PHONE_HOME_FEEDBACK_COMMAND = 4
  HOST_SYNC_COMMAND = 5
  NTP_SYNC_COMMAND = 6
  SUPPORT_BUNDLE_COMMAND = 7
  PAK_UPGRADE_COMMAND = 8
  REMOTE_PAK_DOWNLOAD_COMMAND = 9
  CONFIG_LOL_COMMAND = 10
}

struct RepoImportCommand {
  1: string path
  2: optional string parserName
  3: optional string inclusion
  4: optional string exclusion
  5: bool monitor
  6: optional i64 interval
}

struct ShutdownCommand {
  1: bool force
  2: bool waitForQueued
}

struct RestartCommand {
  1: bool waitForQueued
}

struct PhoneHomeFeedbackCommand {
}

struct HostSyncCommand {
  1: string ntpModeAttributeString
}

struct NtpSyncCommand {
  1: list<string> ntpServers
  2: bool test
}

struct SupportBundleCommand {
}

struct PakUpgradeCommand {
  1: string fileName
  2: bool eulaOnly
  3: bool forceInstall
  4: optional string outputFile
  5: optional string locale
  6: bool outputOnly
}

struct RemotePakDownloadCommand {
  1: string fileName
  2: string requestUrl
  3: string sourceNodeToken
}

struct ConfigLolCommand {
}

// Hand-kept Java: 027_com daemon/protocol/commands/Command.java
struct Command {
  1: CommandType commandType
  2: optional RepoImportCommand repoImportCommand
  3: optional ShutdownCommand shutdownCommand
  4: optional RestartCommand restartCommand
  5: optional PhoneHomeFeedbackCommand phoneHomeFeedbackCommand
  6: optional HostSyncCommand hostSyncCommand
  7: optional NtpSyncCommand ntpSyncCommand
  8: optional SupportBundleCommand supportBundleCommand
  9: optional PakUpgradeCommand pakUpgradeCommand
  10: optional RemotePakDownloadCommand remotePakDownloadCommand
  11: optional ConfigLolCommand configLolCommand
}

struct CommandWithTimeout {
  1: Command command
  2: optional i64 timeout
}

struct QueuedCommandStatus {
  1: Command command
  2: daemon_shared_status.Timestamp timeRequested
}

struct RunningCommandStatus {
  1: Command command
  2: daemon_shared_status.Timestamp timeRequested
  3: daemon_shared_status.Timestamp timeStartedRunning
  4: daemon_shared_status.StatusUpdate lastStatusUpdate
}

struct ExitedCommandStatus {
  1: Command command
  2: daemon_shared_status.Timestamp timeRequested
  3: daemon_shared_status.Timestamp timeStartedRunning
  4: daemon_shared_status.StatusUpdate lastStatusUpdate
  5: daemon_shared_status.Timestamp exitTime
  6: bool wasCancelled
}

struct CommandStatus {
  1: daemon_shared_commands.CommandStatusType commandStatusType
  2: optional QueuedCommandStatus queuedCommandStatus
  3: optional RunningCommandStatus runningCommandStatus
  4: optional ExitedCommandStatus exitedCommandStatus
}

struct CommandStatusWithHandle {
  1: CommandStatus commandStatus
  2: daemon_shared_commands.CommandHandle commandHandle
}

struct WaitDaemonStartedResult {
  1: bool bootstrapped
}

// ---- cluster membership ----

enum StrataNodeType {
  UNKNOWN = 0
  STANDALONE = 1
  WORKER = 2
}

enum StrataNodeStatus {
  CONNECTED = 0
  DISCONNECTED = 1
  MAINTENANCE = 2
  MEMBERSHIP_PENDING = 3
  NON_MEMBER = 4
}

struct StrataNodeInfo {
  1: string host
  2: i32 port
  3: optional string token
  4: optional StrataNodeStatus status
  5: optional string version
  6: optional bool fips
}

// Hand-kept Java: 027_com daemon/protocol/commands/SetConfigRequest.java
struct SetConfigRequest {
  1: string clusterGuid
  2: string masterToken
  3: i32 configGeneration
  4: string configBlob
  5: optional services_logging.ClientInfo clientInfo
  6: optional binary keystoreBlob
}

struct SetConfigResult {
  1: bool succeed
  2: optional string error
  3: optional list<string> failedWorkers
  4: optional i32 appliedConfigGeneration
  5: optional i32 lastKnownConfigGeneration
  6: optional string configBlob
  7: optional i32 configGeneration
  8: optional bool restartRequired
}

struct GetConfigRequest {
  1: optional i32 lastKnownConfigGeneration
  2: optional bool includeBlobInResponseIFFNewerVersion
  3: optional string workerToken
}

struct GetConfigResult {
  1: optional string error
  2: optional i32 configGeneration
  3: optional string configBlob
  4: optional string masterToken
  5: optional i32 lastKnownConfigGeneration
}

struct SetNodeTypeRequest {
  1: StrataNodeType nodeType
  2: optional StrataNodeInfo masterInfo
  3: optional string joinToken
}

struct SetNodeTypeResult {
  1: bool succeed
  2: optional string error
  3: optional StrataNodeInfo workerInfo
  4: optional i32 masterWebuiPort
}

struct SetTokenRequest {
  1: string token
}

struct SetTokenResult {
  1: bool succeed
  2: optional string error
  3: optional StrataNodeInfo workerInfo
  4: optional i32 masterWebuiPort
}

struct UnbootstrapRequest {
  1: optional string masterToken
  2: optional string workerToken
}

struct UnbootstrapResult {
  1: bool succeed
  2: optional string error
}

struct JoinRequest {
  1: StrataNodeInfo masterInfo
  2: StrataNodeInfo workerInfo
  3: optional string joinToken
}

struct JoinResult {
  1: bool succeed
  2: optional string error
  3: optional string masterToken
  4: optional StrataNodeInfo master
  5: optional i32 masterWebuiPort
  6: optional SetConfigRequest seedConfig
}

struct ApplyMembershipRequest {
  1: StrataNodeInfo masterInfo
  2: StrataNodeInfo workerInfo
  3: optional string joinToken
}

struct ApplyMembershipResult {
  1: bool succeed
  2: optional string error
  3: optional string masterToken
  4: optional StrataNodeInfo master
  5: optional i32 masterWebuiPort
  6: optional SetConfigRequest seedConfig
}

struct ApproveMembershipRequest {
  1: StrataNodeInfo workerInfo
  2: bool approved
}

struct ApproveMembershipResult {
  1: bool succeed
  2: optional string error
  3: optional StrataNodeInfo workerInfo
  4: optional i32 masterWebuiPort
  5: optional list<string> failedWorkers
}

struct RemoveMembershipRequest {
  1: string token
}

struct RemoveMembershipResult {
  1: bool succeed
  2: optional string error
  3: optional list<string> failedWorkers
}

struct SetMaintenanceModeRequest {
  1: string token
  2: bool on
}

struct SetMaintenanceModeResult {
  1: bool succeed
  2: optional string error
  3: optional list<string> failedWorkers
}

struct GetMaintenanceNodesRequest {
  1: optional list<string> nodeTokens
}

struct GetMaintenanceNodesResult {
  1: bool succeed
  2: optional string error
  3: optional list<StrataNodeInfo> maintenanceNodes
}

struct GetMembersResult {
  1: bool succeed
  2: optional string error
  3: optional StrataNodeInfo master
  4: optional list<StrataNodeInfo> workers
}

struct GetNodeStatusRequest {
  1: string nodeToken
}

struct GetNodeStatusResult {
  1: bool succeed
  2: optional string error
  3: optional StrataNodeStatus status
}

struct GetNodeIPsResult {
  1: optional string ipv4
  2: optional string ipv6
}

struct RepairRequest {
  1: list<string> keyspaces
}

// ---- certificates ----

struct CertValidationPeriod {
  1: string fromDate
  2: string untilDate
}

struct CertOrganizationInfo {
  1: optional string commonName
  2: optional string organization
  3: optional string organizationUnit
  4: optional string locality
  5: optional string stateProvince
  6: optional string country
}

struct CertificateInfo {
  1: CertOrganizationInfo owner
  2: CertOrganizationInfo issuer
  3: string serialNum
  4: CertValidationPeriod validityPeriod
}

struct SetClusterSslCertRequest {
}

struct SetClusterSslCertResponse {
  1: bool succeed
  2: optional string error
  3: optional i32 exitCode
  4: optional list<CertificateInfo> certificates
}

struct GetClusterCertificateResponse {
  1: bool succeed
  2: optional string error
  3: optional i32 exitCode
  4: optional list<CertificateInfo> certificates
}

// "alias" is a reserved word of the Thrift IDL, so the alias travels as certAlias.
struct AddCACertRequest {
  1: string certAlias
  2: binary certBlob
}

struct AddCACertResponse {
  1: bool succeed
  2: optional string error
  3: optional i32 exitCode
}

struct RemoveCACertRequest {
  1: string thumbprint
}

struct RemoveCACertResponse {
  1: bool succeed
  2: optional string error
  3: optional i32 exitCode
}

service DaemonCommands {
  void waitUntilStarted() throws (1: daemon_shared_commands.StartupException startupException)
  WaitDaemonStartedResult waitUntilDaemonStarted() throws (1: daemon_shared_commands.StartupException startupException)
  daemon_shared_commands.CommandHandle requestCommand(1: Command command)
  CommandStatusWithHandle runCommand(1: CommandWithTimeout commandWithTimeout)
  CommandStatus getCommandStatus(1: daemon_shared_commands.CommandHandle commandHandle) throws (1: daemon_shared_commands.UnknownCommandHandleException unknownCommandHandle)
  void cancelQueuedCommand(1: daemon_shared_commands.CommandHandle commandHandle) throws (1: daemon_shared_commands.UnknownCommandHandleException unknownCommandHandle, 2: daemon_shared_commands.IllegalStateCommandHandleException illegalStateCommandHandleException)
  void cancelRunningCommand(1: daemon_shared_commands.CommandHandle commandHandle) throws (1: daemon_shared_commands.UnknownCommandHandleException unknownCommandHandle, 2: daemon_shared_commands.IllegalStateCommandHandleException illegalStateCommandHandleException)
  list<CommandStatusWithHandle> getQueuedCommands()
  list<CommandStatusWithHandle> getRunningCommands()
  list<CommandStatusWithHandle> getExitedCommands()
  string showInstrumentationStats()
  void resetInstrumentationStats()
  void resetStats(1: stats.ResetStatsRequest request)
  health.HealthStatus getHealthStatus()
  health.RecentHealthStatus getRecentHealthStatus()
  health.ArchivePartitionInfo getArchiveStatus()
  list<health.ArchivePartitionInfo> getArchiveStatuses()
  health.LiveHealthMeter getLiveHealthMeter()
  void serviceStartResult(1: string serviceName, 2: bool started)
  vsphere_config.GetVsphereHostsResponse getVsphereHosts(1: vsphere_config.GetVsphereHostsRequest request)
  vsphere_config.ConfigureVsphereHostsResponse configureVsphereHosts(1: vsphere_config.ConfigureVsphereHostsRequest request)
  event_types.EventTypeSampleResponse sampleEventType(1: event_types.EventTypeSampleRequest request)
  event_types.ExpandEventTypeResponse expandEventType(1: event_types.ExpandEventTypeRequest request)
  event_types.ExpandEventTypeResponse expandPattern(1: event_types.ExpandPatternRequest request)
  stats.NodeStatsResponse getLocalStats(1: stats.NodeStatsRequest statsRequest)
  stats.ClusterStatsResponse getClusterStats(1: stats.ClusterStatsRequest statsRequest)
  stats.ClusterHealthResponse getClusterHealthStatus(1: stats.ClusterHealthRequest healthRequest)
  stats.ClusterLiveHealthMeterResponse getClusterLiveHealthMeter(1: stats.ClusterLiveHealthMeterRequest healthRequest)
  GetConfigResult getConfig(1: GetConfigRequest request)
  SetConfigResult setConfig(1: SetConfigRequest request)
  void waitUntilBootstrapped(1: i64 maxWait) throws (1: daemon_shared_commands.StartupException bootstrapException)
  StrataNodeType getNodeType()
  SetNodeTypeResult setNodeType(1: SetNodeTypeRequest request)
  SetTokenResult setTokenOnWorker(1: SetTokenRequest request)
  bool validateToken(1: string token)
  bool isBootstrapped()
  bool isRestartRequired()
  SetConfigResult setBootstrapped(1: SetConfigRequest seedConfig)
  UnbootstrapResult unbootstrap(1: UnbootstrapRequest request)
  JoinResult join(1: JoinRequest request)
  ApplyMembershipResult applyMembership(1: ApplyMembershipRequest request)
  ApproveMembershipResult approveMembership(1: ApproveMembershipRequest request)
  RemoveMembershipResult removeMembership(1: RemoveMembershipRequest request)
  SetMaintenanceModeResult setMaintenanceMode(1: SetMaintenanceModeRequest request)
  GetMaintenanceNodesResult getMaintenanceNodes(1: GetMaintenanceNodesRequest request)
  GetMembersResult getMembers()
  GetMembersResult getMembershipPendingWorkers()
  GetNodeStatusResult getNodeStatus(1: GetNodeStatusRequest request)
  GetNodeIPsResult getNodeIPs()
  notifications.AlertNotificationResult sendAlertNotification(1: notifications.AlertNotification alertNotification)
  daemon_upgrade.RemoteUpgradeResult runRemoteUpgradeCommand(1: daemon_upgrade.RemoteUpgradeCommand remoteUpgradeCommand)
  SetClusterSslCertResponse updateClusterSslCertificate(1: SetClusterSslCertRequest request)
  GetClusterCertificateResponse getClusterCertificate()
  SetClusterSslCertResponse restoreDefaultClusterSslCertificate()
  bool isCustomCertificateUsed()
  AddCACertResponse addClusterCACertificate(1: AddCACertRequest request)
  RemoveCACertResponse removeClusterCACertificate(1: RemoveCACertRequest request)
  SetConfigResult repairCassandra(1: RepairRequest request)
  daemon_upgrade.PostUpgradeMigrationResult runPostUpgradeMigrations(1: daemon_upgrade.PostUpgradeMigrationRequest request)
}
