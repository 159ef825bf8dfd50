/*
 * Finds the inventory client for a log message from its "hostname" and "__li_source_path" fields.
 * The ingestion mutator holds an instance of this class, while the results mutator extends it.
 */
package com.vmware.loginsight.inventory;

import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.inventory.item.InventoryClient;

import java.util.List;
import java.util.Map;

public class InventoryLogMessageInspector {
   protected final Inventory inventory;

   public InventoryLogMessageInspector(Inventory inventory) {
      this.inventory = inventory;
   }

   public Inventory getInventory() {
      return inventory;
   }
   
   /**
    * Gives an empty string when the map is null, the field is absent, or its value is null, so
    * callers get no null from this overload.
    */
   private String getFieldValue(Map<String, LogField> fields, String fieldName) {
      String data = "";
      if(fields != null) {
          LogField lf = fields.get(fieldName);
          if(lf!=null && lf.getValue() != null){
             data = lf.getValue();  
          }
      }
      return data;
   }
   
   /**
    * Scans the list in order and returns the content of the first field with a matching name, as
    * it is; only a missing list or a missing name gives an empty string.
    */
   private String getFieldValue(List<MessageField> fields, String fieldName) {
      String data = "";
      if(fields != null) {
          for(MessageField field : fields){
             if(field.getName().equals(fieldName)){
                return field.getContent();
             }
          }
      }
       
      return data;
   }
   
   public InventoryClient clientForMessage(LogMessage message) {
      String hostname = null;
      String agentId = null;
      String address = null;
      
     Map<String, LogField> fields = message.getFields();
     List<MessageField> nonIndexedFields = message.getNonIndexedFields();
    
     hostname = getFieldValue(fields, "hostname");
     address = getFieldValue(fields, "__li_source_path");
    
     // The indexed source path takes precedence, and the non-indexed fields are searched only when
     // it is empty.
     if(address == null || address.isEmpty()){
         address= getFieldValue(nonIndexedFields, "__li_source_path");
     } 
    
     // The agent id is always passed as an empty string, so the lookup depends only on address and
     // hostname.
     agentId = "";
     
      return inventory.getClient(agentId, address, hostname);
   }
}
