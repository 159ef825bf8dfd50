/*
 * Base event holding one client reference, which is fixed at construction and may be null; the add
 * and update subclasses add nothing but their type.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.item.InventoryClient;

public class InventoryClientEvent extends InventoryEvent
{
    static final long serialVersionUID = -4332079336141197615L;

    private final InventoryClient client;

    public InventoryClientEvent(InventoryClient client)
    {
        this.client = client;
    }

    public InventoryClient getClient()
    {
        return client;
    }

    @Override
    public String toString()
    {
        // A null client prints as the word null instead of throwing.
        return String.format("%s [client: %s]", getClass().getSimpleName(), client == null ? null : client.toString());
    }
}
