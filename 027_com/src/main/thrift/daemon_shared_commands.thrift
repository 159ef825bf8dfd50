namespace java com.vmware.loginsight.daemon.shared.protocol.commands

struct CommandHandle {
  1: i64 commandHandle
  2: optional string error
}

enum CommandStatusType {
  QUEUED_COMMAND_STATUS = 0
  RUNNING_COMMAND_STATUS = 1
  EXITED_COMMAND_STATUS = 2
}

exception UnknownCommandHandleException {
  1: CommandHandle commandHandle
}

exception IllegalStateCommandHandleException {
  1: CommandHandle commandHandle
}

exception StartupException {
  1: string message
}
