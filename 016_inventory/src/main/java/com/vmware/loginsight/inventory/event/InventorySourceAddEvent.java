/*
 * Source event that differs from its siblings only by class, which toString prints as its simple
 * name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;

public class InventorySourceAddEvent extends InventorySourceEvent
{
    static final long serialVersionUID = -2352027550232364454L;

    public InventorySourceAddEvent(InventorySource source)
    {
        super(source);
    }
}
