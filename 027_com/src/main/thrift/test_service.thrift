namespace java com.vmware.loginsight.lib.thrift

// Receiver of the lib.thrift.TestService dev tool.
service TestReceiver {
  i32 add(1: i32 num1, 2: i32 num2)
  i32 slowAdd(1: i32 num1, 2: i32 num2, 3: i64 time)
  i32 length(1: string msg)
}
