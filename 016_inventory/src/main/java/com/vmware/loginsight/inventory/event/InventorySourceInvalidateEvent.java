/*
 * Source event that differs from its siblings only by class, which toString prints as its simple
 * name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;

public class InventorySourceInvalidateEvent extends InventorySourceEvent
{
    static final long serialVersionUID = -4688263878187602357L;

    public InventorySourceInvalidateEvent(InventorySource source)
    {
        super(source);
    }
}
