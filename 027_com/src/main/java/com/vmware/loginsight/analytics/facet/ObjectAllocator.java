package com.vmware.loginsight.analytics.facet;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out objects for the sparse arrays' chunks and keeps up to maxPooled freed ones for
 * reuse. A reused chunk keeps its old content; the sparse arrays fill it before use.
 */
public abstract class ObjectAllocator<T>
{
    private final ConcurrentLinkedQueue<T> pool = new ConcurrentLinkedQueue<T>();
    private final AtomicInteger pooled = new AtomicInteger();
    private final int maxPooled;

    protected ObjectAllocator(int maxPooled)
    {
        this.maxPooled = maxPooled;
    }

    protected abstract T create();

    public T allocate()
    {
        T object = pool.poll();
        if (object == null)
        {
            return create();
        }
        pooled.decrementAndGet();
        return object;
    }

    public void free(T object)
    {
        if (pooled.incrementAndGet() <= maxPooled)
        {
            pool.offer(object);
        }
        else
        {
            pooled.decrementAndGet();
        }
    }
}
