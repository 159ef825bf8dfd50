/*
 * Wraps an exception as an inventory event, so a failure reaches listeners through the same event
 * type as other inventory events.
 */
package com.vmware.loginsight.inventory.event;

/**
 * Carries an exception raised while handling inventory events.
 */
public class InventoryExceptionEvent extends InventoryEvent
{
    private static final long serialVersionUID = 1L;

    protected final Exception exception;

    public InventoryExceptionEvent(Exception exception)
    {
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
    }

    @Override
    public String toString()
    {
        // Uses the runtime class name, so a subclass reports its own name, followed by the
        // exception's string form or null.
        return String.format("%s [exception: %s]", getClass().getSimpleName(), exception);
    }
}
