/*
 * Serializable root type that listeners receive; toString prints just the runtime simple name,
 * e.g. InventorySourceAddEvent.
 */
package com.vmware.loginsight.inventory.event;

import java.io.Serializable;

public class InventoryEvent implements Serializable
{
    private static final long serialVersionUID = -3536996891107878366L;

    public InventoryEvent()
    {}

    @Override
    public String toString()
    {
        return String.format("%s", getClass().getSimpleName());
    }
}
