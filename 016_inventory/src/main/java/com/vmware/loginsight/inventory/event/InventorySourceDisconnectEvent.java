/*
 * Source event that differs from its siblings only by class, which toString prints as its simple
 * name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;

public class InventorySourceDisconnectEvent extends InventorySourceEvent
{
    static final long serialVersionUID = 1244705194299217235L;

    public InventorySourceDisconnectEvent(InventorySource source)
    {
        super(source);
    }
}
