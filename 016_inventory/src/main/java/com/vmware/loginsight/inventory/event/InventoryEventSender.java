/*
 * Keeps listeners and delivers each fired event to them synchronously, on the caller's thread, in
 * registration order.
 */
package com.vmware.loginsight.inventory.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InventoryEventSender
{
    /**
     * A copy-on-write list lets listeners register or unregister during fire, because the loop
     * walks a snapshot; duplicates are kept, so a listener added twice is called twice.
     */
    private transient List<InventoryEventListener> listeners = new CopyOnWriteArrayList<InventoryEventListener>();

    public InventoryEventSender()
    {}

    public void listen(InventoryEventListener listener)
    {
        listeners.add(listener);
    }

    public void ignore(InventoryEventListener listener)
    {
        listeners.remove(listener);
    }

    public void fire(InventoryEvent event)
    {
        // An exception thrown by one listener stops delivery to the listeners after it.
        for (InventoryEventListener listener : listeners)
        {
            listener.onInventoryEvent(event);
        }
    }

    public void ignoreAll()
    {
        listeners.clear();
    }
}
