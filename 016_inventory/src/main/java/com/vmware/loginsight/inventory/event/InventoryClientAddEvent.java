/*
 * Event carrying a client; it differs from the update event only in its class, which toString
 * prints.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.item.InventoryClient;

public class InventoryClientAddEvent extends InventoryClientEvent
{
    static final long serialVersionUID = -2813915034211754618L;

    public InventoryClientAddEvent(InventoryClient client)
    {
        super(client);
    }
}
