/*
 * Item event that differs from the update event only by class, which toString prints as its simple
 * name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.item.InventorySourceItem;

public class InventorySourceItemRemoveEvent extends InventorySourceItemEvent
{
    static final long serialVersionUID = 1398434146314940088L;

    public InventorySourceItemRemoveEvent(InventorySourceItem item)
    {
        super(item);
    }
}
