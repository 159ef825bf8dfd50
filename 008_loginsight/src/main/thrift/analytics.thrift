namespace java com.vmware.loginsight.analytics

// Placeholder written by thriftA with only the types its files need; the owner's (thriftB) full file replaces it.
struct QueryStatus {
  1: string token
  2: i64 elapse
}
