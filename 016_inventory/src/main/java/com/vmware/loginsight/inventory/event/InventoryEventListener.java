/*
 * Callback that a sender invokes once for each fired event.
 */
package com.vmware.loginsight.inventory.event;

public interface InventoryEventListener
{
    public void onInventoryEvent(InventoryEvent event);
}
