/*
 * Base event holding one source item, possibly null, shared by the add, update and remove item
 * events; toString prints its class name and the item.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.item.InventorySourceItem;

public class InventorySourceItemEvent extends InventoryEvent
{
    static final long serialVersionUID = 7250920601269442354L;

    /**
     * Package-private and not final, so code in this package can reach or replace it.
     */
    InventorySourceItem item;

    public InventorySourceItemEvent(InventorySourceItem item)
    {
        this.item = item;
    }

    public InventorySourceItem getItem()
    {
        return item;
    }

    @Override
    public String toString()
    {
        return String.format("%s [item: %s]", getClass().getSimpleName(), item == null ? null : item.toString());
    }
}
