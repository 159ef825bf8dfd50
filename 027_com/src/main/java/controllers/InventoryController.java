/*
 * Inventory (api/v1/inventory): the vSphere inventory update (ScheduledPluginService) registers a
 * vCenter's source, gives the ESXi hosts' clients an item of it, and removes the source. Each call
 * works on an inventory that loads lazily from Cassandra, as ScheduledQueryAlert assembles one; its
 * changes reach every node's ingestion inventory through the inventory event store.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventoryLogger;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.inventory.store.InventoryCassandraStore;
import com.vmware.loginsight.rbac.Capability;

import play.mvc.Result;

public class InventoryController extends ApiController {

   /**
    * Adds the source {id, indexName}, or sets the index name of the source with that id.
    */
   public Result addSource() {
      return call(() -> {
         user(request(), Capability.fromId(Capability.INVENTORY));
         JsonNode body = body(request(), JsonNode.class);
         String id = body.path("id").asText();
         String indexName = body.path("indexName").asText();
         Inventory inventory = inventory();
         InventorySource source = source(inventory, id);
         if (source == null) {
            inventory.addSource(new InventorySource(id, indexName, ""));
         } else {
            source.setIndexName(indexName);
         }
         return ok();
      });
   }

   public Result removeSource(String id) {
      return call(() -> {
         user(request(), Capability.fromId(Capability.INVENTORY));
         Inventory inventory = inventory();
         inventory.removeSource(existing(source(inventory, id)));
         return ok();
      });
   }

   /**
    * Sets the remote id {remoteId} of the client's item of the source, adding the item if the client
    * has none; an unknown client or source answers NOT_FOUND.
    */
   public Result updateItem(String clientKey, String sourceId) {
      return call(() -> {
         user(request(), Capability.fromId(Capability.INVENTORY));
         String remoteId = body(request(), JsonNode.class).path("remoteId").asText();
         Inventory inventory = inventory();
         InventoryClient client = existing(inventory.getClientByKey(clientKey));
         InventorySource source = existing(source(inventory, sourceId));
         for (InventorySourceItem item : client.getItems()) {
            if (item.getSource().getId().equals(sourceId)) {
               item.setRemoteId(remoteId);
               return ok();
            }
         }
         InventorySourceItem item = new InventorySourceItem(source, client.getId());
         item.setRemoteId(remoteId);
         client.addItem(item);
         return ok();
      });
   }

   private static Inventory inventory() {
      Inventory inventory = new Inventory();
      inventory.setLazyLoadDataStore(new InventoryCassandraStore(inventory, new CassandraClient()));
      inventory.listen(new InventoryLogger());
      return inventory;
   }

   private static InventorySource source(Inventory inventory, String id) {
      for (InventorySource source : inventory.getSources()) {
         if (source.getId().equals(id)) {
            return source;
         }
      }
      return null;
   }

   private static <T> T existing(T found) throws ApiProvidersException {
      if (found == null) {
         throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, HttpResponseCode.NOT_FOUND.getErrorMessage());
      }
      return found;
   }
}
