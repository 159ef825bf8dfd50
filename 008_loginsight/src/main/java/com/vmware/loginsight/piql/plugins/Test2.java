/*
 * Adds one to a numeric argument, returning a Long.
 */
package com.vmware.loginsight.piql.plugins;

public final class Test2
{
    public Long onePlus(Object n)
    {
        // Fractions truncate first; null or non-Number arguments throw.
        return 1 + ((Number) n).longValue();
    }
}
