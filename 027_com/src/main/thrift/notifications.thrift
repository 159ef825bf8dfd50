// Alert notifications relayed between nodes: AlertNotifier sends AlertNotification to the
// leader's DaemonCommands.sendAlertNotification, which answers with AlertNotificationResult.
namespace java com.vmware.loginsight.notifications

struct AlertNotification {
  1: string alertId,
  2: i64 alertTriggerTimestamp,
  3: list<string> notificationData,
  4: i64 duplicateSuppressionPeriod
}

struct AlertNotificationResult {
  1: bool queued,
  2: optional string error
}

exception InvalidNotificationDataException {
  1: string description
}
