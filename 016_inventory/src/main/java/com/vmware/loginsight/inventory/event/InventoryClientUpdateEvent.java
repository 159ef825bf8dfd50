/*
 * Client event that differs from the add event only in its class, which toString reports by its
 * simple name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.item.InventoryClient;

public class InventoryClientUpdateEvent extends InventoryClientEvent
{
    static final long serialVersionUID = -4299797516316995651L;

    public InventoryClientUpdateEvent(InventoryClient client)
    {
        super(client);
    }
}
