/*
 * Adds related detail URLs to messages in search results. mutate visits every message in the plain
 * message results and in each grouped select-result list. For each message, it uses the inherited
 * clientForMessage to find the inventory client, then fills relatedUrls with each item's source
 * label mapped to its detail URL.
 */
package com.vmware.loginsight.inventory;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.ISearchResultsMutator;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.source.InventorySource;

import java.util.HashMap;
import java.util.List;

public class InventoryResultsMutator extends InventoryLogMessageInspector implements ISearchResultsMutator {

  public InventoryResultsMutator(Inventory inventory) {
    super(inventory);
  }

  @Override
  public SearchResults mutate(SearchResults results) {
    MessageSearchResults messageResults = results.getMessageResults();
    // Either part of the results may be null, and each one is handled only when present.
    if (messageResults != null) {
      for (MessageIdTimestamp messageIdTimestamp : messageResults.getMsgIds()) {
        mutateMessage(messageIdTimestamp.getMsgContent());
      }
    }
    GroupSearchResults groupResults = results.getGroupResults();
    if (groupResults != null) {
      for (List<SelectResult> selectResultlist : groupResults.getGroupSelectResults()) {
        // Null inner lists are skipped here, and null messages are skipped in mutateMessage.
        if (selectResultlist != null) {
          for (SelectResult result : selectResultlist) {
            mutateMessage(result.getMessageValue());
          }
        }
      }
    }
    return results;
  }

  public void mutateMessage(LogMessage message) {
    if (message != null) {
      InventoryClient client = clientForMessage(message);
      // Any existing relatedUrls is replaced with a new map, even when no item qualifies, so the
      // message ends up with at most these inventory links.
      message.relatedUrls = new HashMap<>();
      for (InventorySourceItem item : client.getItems()) {
        if (!item.getDetailUrl().isEmpty()) {
          addDetailUrlField(item, message);
        }
      }
    }
  }

  public void addDetailUrlField(InventorySourceItem item, LogMessage message) {
    InventorySource source = item.getSource();
    String label = source.getLabel();
    // Items with an empty label are dropped, and when two items share a label the later one's URL
    // overwrites the earlier one.
    if (!label.isEmpty()) {
      message.relatedUrls.put(label, item.getDetailUrl());
    }
  }


}
