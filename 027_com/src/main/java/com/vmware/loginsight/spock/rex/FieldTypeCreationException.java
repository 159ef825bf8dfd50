/*
 * A RexException subtype that carries only a message.
 */
package com.vmware.loginsight.spock.rex;

public class FieldTypeCreationException
    extends RexException
{
    private static final long serialVersionUID = 1L;

    public FieldTypeCreationException(String msg)
    {
        super(msg);
    }
}
