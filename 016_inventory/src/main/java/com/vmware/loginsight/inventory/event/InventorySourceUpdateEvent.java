/*
 * Source event that differs from its siblings only by class, which toString prints as its simple
 * name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;

public class InventorySourceUpdateEvent extends InventorySourceEvent
{
    static final long serialVersionUID = -6246229374659272575L;

    public InventorySourceUpdateEvent(InventorySource source)
    {
        super(source);
    }
}
