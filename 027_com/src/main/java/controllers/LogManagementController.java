/*
 * Log management: filters, masks, index partitions (with the archive test) and log export tasks,
 * each handed to its provider.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.logExport.LogExportProvider;
import com.vmware.loginsight.api.providers.logExport.LogExportRequest;
import com.vmware.loginsight.api.providers.logFilter.LogFilterProvider;
import com.vmware.loginsight.api.providers.logFilter.LogFilterRequest;
import com.vmware.loginsight.api.providers.logFilter.LogFilterRequestBatch;
import com.vmware.loginsight.api.providers.logMask.LogMaskBatchRequest;
import com.vmware.loginsight.api.providers.logMask.LogMaskProvider;
import com.vmware.loginsight.api.providers.logMask.LogMaskRequest;
import com.vmware.loginsight.api.providers.partitioning.LogPartitioningProvider;
import com.vmware.loginsight.api.providers.partitioning.LogPartitioningRequestResponse;
import com.vmware.loginsight.rbac.Capability;

import play.libs.Json;
import play.mvc.Result;

public class LogManagementController extends ApiController {

   /**
    * Each capability pairs one permission with one access level and is built once when the class
    * loads. The VIEW_ ones guard the reads below and the EDIT_ ones guard the changes; testArchive
    * is the one read-style call that asks for EDIT_PARTITIONS.
    */
   private static final Capability VIEW_FILTER = Capability.fromPermission(Capability.LOG_FILTER,
         Capability.Access.VIEW);
   private static final Capability EDIT_FILTER = Capability.fromPermission(Capability.LOG_FILTER,
         Capability.Access.EDIT);
   private static final Capability VIEW_MASK = Capability.fromPermission(Capability.LOG_MASK,
         Capability.Access.VIEW);
   private static final Capability EDIT_MASK = Capability.fromPermission(Capability.LOG_MASK,
         Capability.Access.EDIT);
   private static final Capability VIEW_PARTITIONS = Capability.fromPermission(Capability.PARTITIONS,
         Capability.Access.VIEW);
   private static final Capability EDIT_PARTITIONS = Capability.fromPermission(Capability.PARTITIONS,
         Capability.Access.EDIT);
   private static final Capability VIEW_EXPORT = Capability.fromPermission(Capability.EXPORT,
         Capability.Access.VIEW);
   private static final Capability EDIT_EXPORT = Capability.fromPermission(Capability.EXPORT,
         Capability.Access.EDIT);

   public Result filters() {
      return call(() -> {
         // The session is resolved with VIEW_FILTER before the provider is asked, and its result
         // is not passed on, so the provider reads filters without knowing the caller.
         user(request(), VIEW_FILTER);
         return json(LogFilterProvider.getInstance().getAll());
      });
   }

   public Result filter(String id) {
      return call(() -> {
         user(request(), VIEW_FILTER);
         return json(LogFilterProvider.getInstance().getById(id));
      });
   }

   public Result addFilter() {
      // Java evaluates arguments left to right, so the body is parsed as a LogFilterRequest before
      // user resolves EDIT_FILTER. Only the new filter's id comes back, wrapped in an object under
      // the key id.
      return call(() -> ok(Json.newObject().put("id",
            LogFilterProvider.getInstance().add(body(request(), LogFilterRequest.class), user(request(), EDIT_FILTER)))));
   }

   public Result addFilters() {
      // Unlike addFilter, the whole batch result is serialised by json rather than wrapped in an
      // id object.
      return call(() -> json(LogFilterProvider.getInstance().addBatch(body(request(), LogFilterRequestBatch.class),
            user(request(), EDIT_FILTER))));
   }

   public Result editFilter(String id) {
      return call(() -> {
         // The id comes from the route, not from the body, and is passed beside the parsed request
         // and the session.
         LogFilterProvider.getInstance().edit(body(request(), LogFilterRequest.class), id, user(request(), EDIT_FILTER));
         return ok();
      });
   }

   public Result deleteFilter(String id) {
      return call(() -> {
         LogFilterProvider.getInstance().delete(id, user(request(), EDIT_FILTER));
         return ok();
      });
   }

   public Result masks() {
      return call(() -> {
         user(request(), VIEW_MASK);
         return json(LogMaskProvider.getInstance().getAll());
      });
   }

   public Result mask(String id) {
      return call(() -> {
         user(request(), VIEW_MASK);
         return json(LogMaskProvider.getInstance().getById(id));
      });
   }

   public Result addMask() {
      // Same shape as addFilter: the body is parsed first, then user resolves EDIT_MASK, and only
      // the new id is returned under the key id.
      return call(() -> ok(Json.newObject().put("id",
            LogMaskProvider.getInstance().add(body(request(), LogMaskRequest.class), user(request(), EDIT_MASK)))));
   }

   public Result addMasks() {
      return call(() -> json(LogMaskProvider.getInstance().addBatch(body(request(), LogMaskBatchRequest.class),
            user(request(), EDIT_MASK))));
   }

   public Result editMask(String id) {
      return call(() -> {
         LogMaskProvider.getInstance().edit(body(request(), LogMaskRequest.class), id, user(request(), EDIT_MASK));
         return ok();
      });
   }

   public Result deleteMask(String id) {
      return call(() -> {
         LogMaskProvider.getInstance().delete(id, user(request(), EDIT_MASK));
         return ok();
      });
   }

   public Result partitions() {
      return call(() -> {
         user(request(), VIEW_PARTITIONS);
         return json(LogPartitioningProvider.getInstance().getAll());
      });
   }

   public Result partition(String id) {
      return call(() -> {
         user(request(), VIEW_PARTITIONS);
         // Config and status of one partition come from two provider calls, getConfigById here and
         // getStatusById in partitionStatus, under the same VIEW_PARTITIONS check.
         return json(LogPartitioningProvider.getInstance().getConfigById(id));
      });
   }

   public Result partitionStatus(String id) {
      return call(() -> {
         user(request(), VIEW_PARTITIONS);
         return json(LogPartitioningProvider.getInstance().getStatusById(id));
      });
   }

   public Result addPartition() {
      // The same LogPartitioningRequestResponse type serves as the body here, in editPartition and
      // in testArchive, and the provider's return is sent back as JSON.
      return call(() -> json(LogPartitioningProvider.getInstance().add(
            body(request(), LogPartitioningRequestResponse.class), user(request(), EDIT_PARTITIONS))));
   }

   public Result editPartition() {
      // No path id is taken, so the partition to change must be named inside the body.
      return call(() -> json(LogPartitioningProvider.getInstance().edit(
            body(request(), LogPartitioningRequestResponse.class), user(request(), EDIT_PARTITIONS))));
   }

   public Result deletePartition(String id) {
      return call(() -> {
         LogPartitioningProvider.getInstance().delete(id, user(request(), EDIT_PARTITIONS));
         return ok();
      });
   }

   public Result testArchive() {
      return call(() -> {
         // The check runs before the body is parsed, and the session is not handed to testArchive,
         // unlike add and edit.
         user(request(), EDIT_PARTITIONS);
         return json(LogPartitioningProvider.getInstance().testArchive(body(request(), LogPartitioningRequestResponse.class)));
      });
   }

   public Result exportTasks() {
      // Export results skip json and go through FIELDS.valueToTree; the cast fixes its generic
      // return type to JsonNode so ok receives a tree. user sits inside the provider's arguments,
      // so VIEW_EXPORT is resolved before the tasks are fetched.
      return call(() -> ok((JsonNode) FIELDS.valueToTree(LogExportProvider.getInstance().getExportTasks(user(request(), VIEW_EXPORT)))));
   }

   public Result exportTask(String id) {
      return call(() -> ok((JsonNode) FIELDS.valueToTree(LogExportProvider.getInstance().getExportTaskById(id, user(request(), VIEW_EXPORT)))));
   }

   public Result addExportTask() {
      // The body is read as a raw JsonNode and then bound to LogExportRequest by
      // FIELDS.treeToValue, so this binding follows FIELDS rather than the direct class binding
      // other endpoints use.
      return call(() -> ok((JsonNode) FIELDS.valueToTree(LogExportProvider.getInstance().createExportTask(FIELDS.treeToValue(body(request(), JsonNode.class), LogExportRequest.class),
            user(request(), EDIT_EXPORT)))));
   }

   public Result editExportTask(String id) {
      // Only the task's email notification is updated, through the same
      // JsonNode-to-LogExportRequest binding as addExportTask.
      return call(() -> ok((JsonNode) FIELDS.valueToTree(LogExportProvider.getInstance().updateTaskEmailNotification(id,
            FIELDS.treeToValue(body(request(), JsonNode.class), LogExportRequest.class), user(request(), EDIT_EXPORT)))));
   }

   public Result cancelExportTask(String id) {
      return call(() -> {
         // Cancelling answers with an empty ok rather than the task's state.
         LogExportProvider.getInstance().cancelExportTask(id, user(request(), EDIT_EXPORT));
         return ok();
      });
   }
}
