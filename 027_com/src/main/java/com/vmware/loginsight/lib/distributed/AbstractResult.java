/*
 * Base for results merged across workers. It carries a completion flag that starts false, and the
 * two finished methods set or clear it.
 */
package com.vmware.loginsight.lib.distributed;

public abstract class AbstractResult<R extends AbstractResult<R>>
{
    private boolean complete = false;
    
    public abstract void merge(R otherResult);

    public void finishedWithCompleteResults()
    {
        complete = true;
    }
    
    public void finishedWithIncompleteResults()
    {
        complete = false;
    }
    
    public boolean isComplete()
    {
        return complete;
    }
}
