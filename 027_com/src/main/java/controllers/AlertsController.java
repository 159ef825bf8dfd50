/*
 * Alerts v1 (api/v1/alerts) and v2 (api/v2/alerts): list, create, change, delete, history and test,
 * each handed to its version's AlertsProvider.
 */
package controllers;

import com.vmware.loginsight.alerts.AlertHistoryRecord;
import com.vmware.loginsight.api.providers.alerts.AlertsProvider;
import com.vmware.loginsight.api.providers.alerts.AlertsRequest;
import com.vmware.loginsight.api.v2.providers.alerts.AlertBatchUpdateRequest;
import com.vmware.loginsight.rbac.Capability;

import java.util.UUID;

import play.mvc.Http;
import play.mvc.Result;

/**
 * Both API versions share the same ALERTS capabilities. v1 endpoints call AlertsProvider directly,
 * and v2 endpoints go through v2().
 */
public class AlertsController extends ApiController {

   /**
    * The number of history records requested when the query string has no limit parameter.
    */
   private static final int DEFAULT_HISTORY_LIMIT = 100;

   private static final Capability VIEW_ALERTS = Capability.fromPermission(Capability.ALERTS,
         Capability.Access.VIEW);
   private static final Capability EDIT_ALERTS = Capability.fromPermission(Capability.ALERTS,
         Capability.Access.EDIT);

   /**
    * The v2 provider has the same simple name as the imported v1 AlertsProvider, so it is written
    * fully qualified here once instead of at each v2 endpoint.
    */
   private static com.vmware.loginsight.api.v2.providers.alerts.AlertsProvider v2() {
      return com.vmware.loginsight.api.v2.providers.alerts.AlertsProvider.getInstance();
   }

   /**
    * Reads ?limit=: absent gives 100, and ?limit=20 gives 20. A non-numeric value makes parseInt
    * throw NumberFormatException, which call turns into a 500 rather than a 400.
    */
   private static int limit(Http.Request request) {
      String limit = request.getQueryString("limit");
      return limit == null ? DEFAULT_HISTORY_LIMIT : Integer.parseInt(limit);
   }

   /**
    * Reads ?from= as a long, and absent gives 0. For example, ?from=1000&limit=20 passes 1000 and
    * 20 to the provider's history query.
    */
   private static long from(Http.Request request) {
      String from = request.getQueryString("from");
      return from == null ? 0L : Long.parseLong(from);
   }

   // v1

   public Result list() {
      // The user returned by the VIEW_ALERTS check is passed to the provider; for a
      // capability-only session that user is null.
      return call(() -> json(AlertsProvider.getInstance().getAlerts(user(request(), VIEW_ALERTS))));
   }

   public Result create() {
      // The body is parsed before the EDIT_ALERTS check because Java evaluates arguments left to
      // right, so a non-JSON body gives 400 before any 403.
      return call(() -> json(AlertsProvider.getInstance().createAlert(body(request(), AlertsRequest.class), user(request(), EDIT_ALERTS))));
   }

   public Result get(String id) {
      return call(() -> {
         user(request(), VIEW_ALERTS);
         // get only checks the capability. The alert is then looked up by id alone, without the
         // user.
         return json(AlertsProvider.getInstance().getAlert(UUID.fromString(id)));
      });
   }

   public Result delete(String id) {
      return call(() -> {
         AlertsProvider.getInstance().deleteAlert(user(request(), EDIT_ALERTS), UUID.fromString(id));
         return ok();
      });
   }

   public Result history(String id) {
      return call(() -> {
         user(request(), VIEW_ALERTS);
         return json(AlertsProvider.getInstance().getAlertHistoryRecords(UUID.fromString(id), limit(request()), from(request())));
      });
   }

   public Result historyRecord(String id, String timestamp) {
      return call(() -> {
         user(request(), VIEW_ALERTS);
         // The timestamp path segment is parsed as a long and, together with the alert id, names
         // one history record. A non-numeric timestamp gives a 500 through call.
         return json(AlertsProvider.getInstance().getAlertHistoryRecord(UUID.fromString(id), Long.parseLong(timestamp)));
      });
   }

   public Result updateHistoryRecord(String id, String timestamp) {
      return call(() -> {
         // Here the capability is checked before the body is parsed, so a caller without
         // EDIT_ALERTS gets 403 even when the body is not JSON.
         user(request(), EDIT_ALERTS);
         AlertsProvider.getInstance().updateAlertHistoryRecord(UUID.fromString(id), Long.parseLong(timestamp),
               body(request(), AlertHistoryRecord.class));
         return ok();
      });
   }

   public Result deleteHistoryRecord(String id, String timestamp) {
      return call(() -> {
         user(request(), EDIT_ALERTS);
         AlertsProvider.getInstance().deleteAlertHistoryRecord(UUID.fromString(id), Long.parseLong(timestamp));
         return ok();
      });
   }

   public Result webhooks(String id) {
      return call(() -> {
         user(request(), VIEW_ALERTS);
         return json(AlertsProvider.getInstance().getAlertWebhooks(UUID.fromString(id)));
      });
   }

   public Result addWebhook(String id, String webhookId) {
      return call(() -> {
         user(request(), EDIT_ALERTS);
         // Both the alert id and the webhook id must be UUIDs; if either is malformed, the call
         // fails before the provider is reached.
         AlertsProvider.getInstance().addWebhookToAlert(UUID.fromString(id), UUID.fromString(webhookId));
         return ok();
      });
   }

   // v2

   public Result listV2() {
      return call(() -> json(v2().getAlerts(user(request(), VIEW_ALERTS))));
   }

   public Result getV2(String id) {
      // Unlike v1 get, getV2 passes the user along with the id to the provider.
      return call(() -> json(v2().getAlert(user(request(), VIEW_ALERTS), UUID.fromString(id))));
   }

   public Result createV2() {
      return call(() -> json(v2().createAlert(
            body(request(), com.vmware.loginsight.api.v2.providers.alerts.AlertsRequest.class), user(request(), EDIT_ALERTS))));
   }

   public Result updateV2(String id) {
      return call(() -> json(v2().updateAlert(UUID.fromString(id),
            body(request(), com.vmware.loginsight.api.v2.providers.alerts.AlertsRequest.class), user(request(), EDIT_ALERTS))));
   }

   public Result deleteV2(String id) {
      return call(() -> {
         v2().deleteAlert(user(request(), EDIT_ALERTS), UUID.fromString(id));
         return ok();
      });
   }

   public Result subscribeV2() {
      // Batch subscription takes one AlertBatchUpdateRequest body and needs EDIT_ALERTS, and the
      // provider's answer comes back as JSON.
      return call(() -> json(v2().batchSubscribe(body(request(), AlertBatchUpdateRequest.class), user(request(), EDIT_ALERTS))));
   }

   public Result testV2() {
      // Testing an alert takes a full v2 alert request and requires EDIT_ALERTS, the same as
      // creating one.
      return call(() -> json(v2().testAlert(
            body(request(), com.vmware.loginsight.api.v2.providers.alerts.AlertsRequest.class), user(request(), EDIT_ALERTS))));
   }

   public Result historyV2(String id) {
      return call(() -> {
         user(request(), VIEW_ALERTS);
         // v2 history uses the same limit and from defaults as v1, 100 records from 0.
         return json(v2().getAlertHistoryRecords(UUID.fromString(id), limit(request()), from(request())));
      });
   }

   public Result historyRecordV2(String id, String timestamp) {
      return call(() -> {
         user(request(), VIEW_ALERTS);
         return json(v2().getAlertHistoryRecord(UUID.fromString(id), Long.parseLong(timestamp)));
      });
   }

   public Result updateHistoryRecordV2(String id, String timestamp) {
      return call(() -> {
         user(request(), EDIT_ALERTS);
         v2().updateAlertHistoryRecord(UUID.fromString(id), Long.parseLong(timestamp), body(request(), AlertHistoryRecord.class));
         return ok();
      });
   }

   public Result deleteHistoryRecordV2(String id, String timestamp) {
      return call(() -> {
         user(request(), EDIT_ALERTS);
         v2().deleteAlertHistoryRecord(UUID.fromString(id), Long.parseLong(timestamp));
         return ok();
      });
   }
}
