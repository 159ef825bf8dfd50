/*
 * Source event that differs from its siblings only by class, which toString prints as its simple
 * name.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;

public class InventorySourceConnectEvent extends InventorySourceEvent
{
    static final long serialVersionUID = -3896618410227745210L;

    public InventorySourceConnectEvent(InventorySource source)
    {
        super(source);
    }
}
