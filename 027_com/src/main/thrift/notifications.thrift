namespace java com.vmware.loginsight.notifications

// Placeholder written by thriftA with only the types its files need; the owner's (thriftC) full file replaces it.
struct AlertNotification {
  1: string alertId
}

struct AlertNotificationResult {
  1: bool success
  2: optional string error
}
