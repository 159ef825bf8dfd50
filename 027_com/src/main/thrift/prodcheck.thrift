// In-production checks service: InProductionChecksThriftHandler serves it. TMbenchOpts is kept
// as Java in the repo and declared here as that file defines it.
namespace java com.vmware.loginsight.prodcheck.service

struct TCheckResult {
  1: string name,
  2: string result,
  3: string status,
  4: string suggestion,
  5: i64 start,
  6: i64 finish,
  7: string nodeToken
}

struct TDisabledStatus {
  1: string checkName,
  2: bool disabled,
  3: optional string whoDisabled,
  4: optional i64 timeDisabled
}

struct TMbenchOpts {
  1: i32 nMessages,
  2: optional i32 nConcurrentClients,
  3: optional i64 replyDelay,
  4: optional string targetHost
}

service InProductionChecks {
  bool isEnabled(),
  i32 getPeriod(),
  i32 getHardCheckTimeout(),
  list<string> availableCheckNames(),
  list<string> getClusterCheckResultsAsJson(),
  list<TCheckResult> getClusterCheckResults(),
  void disableCheck(1: string checkName, 2: string whoDisables),
  void enableCheck(1: string checkName),
  TDisabledStatus getCheckDisabledStatus(1: string checkName),
  string echo(1: string msg, 2: i64 t),
  string mbench(1: TMbenchOpts opts)
}
