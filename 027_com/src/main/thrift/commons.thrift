namespace java com.vmware.loginsight.commons

// Placeholder written by thriftA with only the types its files need; the owner's (thriftB) full file replaces it.
struct BucketId {
  1: string uuid
  2: i64 createTime
}
