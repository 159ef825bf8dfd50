/*
 * Source event that differs from its siblings only by class, which toString prints as its simple
 * name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;

public class InventorySourceRemoveEvent extends InventorySourceEvent
{
    static final long serialVersionUID = 5188486845306546517L;

    public InventorySourceRemoveEvent(InventorySource source)
    {
        super(source);
    }
}
