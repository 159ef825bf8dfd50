/*
 * Pairs a source with an exception, passing the exception to the parent constructor and keeping
 * the source in this class.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;

import org.apache.commons.lang.exception.ExceptionUtils;

public class InventorySourceExceptionEvent extends InventoryExceptionEvent
{
    static final long serialVersionUID = 6103118678612612842L;

    protected final InventorySource source;

    public InventorySourceExceptionEvent(InventorySource source, Exception exception)
    {
        super(exception);
        this.source = source;
    }

    public InventorySource getSource()
    {
        return source;
    }

    @Override
    public String toString()
    {
        // Prints the source, the exception message and the full stack trace from ExceptionUtils;
        // each part becomes null when absent, so a missing exception or message never throws here.
        return String.format("%s [source: %s, exception: %s %s]", getClass().getSimpleName(),
                getSource() == null ? null : getSource().toString(), getException() == null ? null : getException().getMessage() == null ? null : getException()
                        .getMessage().toString(), getException() == null ? null : ExceptionUtils.getStackTrace(getException()));
    }
}
