/*
 * Base event holding one source reference, possibly null, that the add, update, remove, connect,
 * disconnect and invalidate subclasses inherit unchanged.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;

public class InventorySourceEvent extends InventoryEvent
{
    static final long serialVersionUID = 5282009595327274116L;

    /**
     * Protected, so subclasses read it directly, and final, so the constructor sets it once.
     */
    protected final InventorySource source;

    public InventorySourceEvent(InventorySource source)
    {
        this.source = source;
    }

    public InventorySource getSource()
    {
        return source;
    }

    @Override
    public String toString()
    {
        return String.format("%s [source: %s]", getClass().getSimpleName(), source == null ? null : source.toString());
    }
}
