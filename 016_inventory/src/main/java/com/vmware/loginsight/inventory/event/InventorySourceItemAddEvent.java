/*
 * Item event that also records the client for the added item; the item goes to the parent while
 * the client is kept here, and the inherited toString does not print the client.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;

public class InventorySourceItemAddEvent extends InventorySourceItemEvent
{
    static final long serialVersionUID = 146707698423125708L;

    private final InventoryClient client;

    public InventorySourceItemAddEvent(InventoryClient client, InventorySourceItem item)
    {
        super(item);
        this.client = client;
    }

    public InventoryClient getClient()
    {
        return client;
    }
}
