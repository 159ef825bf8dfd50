namespace java com.vmware.loginsight.daemon.upgrade

enum RemoteUpgradeCommandType {
  DOWNLOAD_PAK = 0
  UPGRADE = 1
  STATUS = 2
}

enum RemoteUpgradeStatus {
  RUNNING = 0
  FINISHED = 1
  ERROR = 2
  OFFLINE = 3
}

struct RemoteUpgradeCommand {
  1: RemoteUpgradeCommandType commandType
  2: string nodeToken
  3: optional string fileName
  4: optional string requestPath
}

struct RemoteUpgradeResult {
  1: string nodeToken
  2: RemoteUpgradeCommandType commandType
  3: bool success
  4: RemoteUpgradeStatus status
  5: optional string message
}

struct PostUpgradeMigrationRequest {
  1: string version
}

struct PostUpgradeMigrationResult {
}
