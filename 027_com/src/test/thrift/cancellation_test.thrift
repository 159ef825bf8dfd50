// The cancellable test service that CancellableRPCTestBase serves and calls.
namespace java com.vmware.loginsight.commons.rpc.cancellation

struct SomeRequest {
  1: i32 arg1,
  2: string requestToken
}

struct SomeResult {
  1: i32 arg1,
  2: string s
}

struct CheckCancelRequest {
  1: string requestToken,
  2: i64 maxWait
}

service DummyCancellableService {
  SomeResult someMethod(1: SomeRequest req),
  SomeResult anotherMethod(1: i32 arg1, 2: i64 arg2),
  bool checkCancel(1: CheckCancelRequest req),
  void cancel(1: string requestToken),
  bool testIsCancelled(1: string requestToken)
}
