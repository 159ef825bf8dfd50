package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.ApiException;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.inventory.InventoryIngestionMutator;
import com.vmware.loginsight.rbac.Capability;

import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.Test;

import play.core.server.Server;

/**
 * The vSphere inventory update's calls, as ScheduledPluginService makes them with its INVENTORY
 * session: a vCenter's source and an item on an ESXi host's client reach the ingestion inventory
 * through Cassandra, so that host's lines carry the vCenter's user tags; removing the source ends that.
 */
public class InventoryRouteTest {

   @Test
   public void vsphereSourceTagsTheEsxiHostsLines() throws Exception {
      RBACUserDAOCassandraTest.migrate();
      String host = "esx-" + UUID.randomUUID();
      String sourceId = UUID.randomUUID().toString();
      // the host's first line makes its client, which the ingestion inventory stores
      InventoryIngestionMutator first = ingestion(sourceId);
      first.start();
      tagged(first, host);
      first.stop();

      ApiServerConfig config = new ApiServerConfig();
      config.generateSessionEncryptionKey();
      config.generateSessionHmacKey();
      Server server = VersionRouteTest.startApiServer(config);
      ApiClient api = new ApiClient(config, Capability.fromId("INVENTORY"), "http://127.0.0.1:" + server.httpPort().get());
      ObjectMapper mapper = new ObjectMapper();
      try {
         api.jsonRequest("POST", "inventory/source",
               mapper.readTree("{\"id\":\"" + sourceId + "\", \"indexName\":\"user_tags_key_placeholder\"}"));
         api.jsonRequest("POST", "inventory/item/" + host + "@127.0.0.1/" + sourceId, mapper.readTree("{\"remoteId\":\"\"}"));
         try {
            api.jsonRequest("POST", "inventory/item/unknown@127.0.0.1/" + sourceId, mapper.readTree("{\"remoteId\":\"\"}"));
            fail("an item was given to a client the inventory does not hold");
         } catch (ApiException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
         }
         assertEquals("lab", tagged(ingestion(sourceId), host));

         api.request(Void.class, "DELETE", "inventory/source/" + sourceId);
         assertNull(tagged(ingestion(sourceId), host));
      } finally {
         server.stop();
      }
   }

   /** An ingestion inventory loaded from Cassandra, with the vCenter's tag site=lab in memory. */
   private static InventoryIngestionMutator ingestion(String sourceId) {
      InventoryIngestionMutator mutator = new InventoryIngestionMutator();
      mutator.enableCassandraDataStore(new CassandraClient());
      mutator.setInMemoryTags(Collections.singletonMap(sourceId, new TreeMap<>(Collections.singletonMap("site", "lab"))));
      return mutator;
   }

   /** The site field that a syslog line from host at 127.0.0.1 gets. */
   private static String tagged(InventoryIngestionMutator mutator, String host) {
      LogMessage message = new LogMessage();
      message.setFields(new HashMap<>());
      for (String[] field : new String[][] {{"hostname", host}, {"__li_source_path", "127.0.0.1"}}) {
         LogField value = new LogField();
         value.setValue(field[1]);
         message.fields.put(field[0], value);
      }
      mutator.mutate(Collections.singletonList(message), new Pair<>(0, 0));
      LogField site = message.fields.get("site");
      return site == null ? null : site.getValue();
   }
}
