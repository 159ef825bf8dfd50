/*
 * Adds batching to the sender: between startBatchUpdate and endBatchUpdate, calls to updated only
 * set a pending flag, and ending the batch then triggers at most one sendUpdate. Outside a batch,
 * each updated call reaches sendUpdate at once.
 */
package com.vmware.loginsight.inventory.event;

public abstract class InventoryUpdateEventSender extends InventoryEventSender
{
    private transient boolean batchUpdate = false;
    private transient boolean sendBatchUpdate = false;

    public InventoryUpdateEventSender()
    {}

    protected abstract void sendUpdate();

    public void startBatchUpdate()
    {
        setBatchUpdate(true);
    }

    public void endBatchUpdate()
    {
        setBatchUpdate(false);
    }

    /**
     * Starts are not counted, so a second start is ignored and the first end closes the batch;
     * e.g. start, updated, updated, end sends once, and end without a start does nothing.
     */
    protected void setBatchUpdate(boolean batchUpdate)
    {
        if (batchUpdate)
        {
            if (!this.batchUpdate)
            {
                this.batchUpdate = true;
                // Clears any leftover pending flag so the new batch starts empty.
                sendBatchUpdate = false;
            }
        }
        else
        {
            if (this.batchUpdate)
            {
                this.batchUpdate = false;
                if (sendBatchUpdate)
                {
                    // batchUpdate is already false here, so updated goes straight to sendUpdate.
                    updated();
                    sendBatchUpdate = false;
                }
            }
        }
    }

    protected void updated()
    {
        if (batchUpdate)
        {
            sendBatchUpdate = true;
        }
        else
        {
            sendUpdate();
        }
    }
}
