/*
 * Item event that differs from the remove event only by class, which toString prints as its simple
 * name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.item.InventorySourceItem;

public class InventorySourceItemUpdateEvent extends InventorySourceItemEvent
{
    static final long serialVersionUID = 6237035602972471093L;

    public InventorySourceItemUpdateEvent(InventorySourceItem item)
    {
        super(item);
    }
}
