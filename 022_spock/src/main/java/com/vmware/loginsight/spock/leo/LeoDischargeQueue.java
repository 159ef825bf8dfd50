/*
 * Keeps a size-bounded collection of global leaders ordered by LeoGlobalLeader.compareTo, which
 * ranks first by count and, on equal counts, by how long a leader has been idle relative to its
 * active span. Guava's MinMaxPriorityQueue gives poll and peekFirst the least element and peekLast
 * the greatest. Once maxSize is reached, adding an element drops the greatest one.
 */
package com.vmware.loginsight.spock.leo;

import com.google.common.collect.MinMaxPriorityQueue;

public class LeoDischargeQueue
{

    private final MinMaxPriorityQueue<LeoGlobalLeader> boundedPriorityQueue;
    private final int maxSize;

    public LeoDischargeQueue(final int maxSize)
    {
        this.maxSize = maxSize;
        boundedPriorityQueue = MinMaxPriorityQueue.maximumSize(maxSize).create();
    }

    public boolean add(final LeoGlobalLeader leader)
    {
        // When the size would exceed maxSize, Guava removes the greatest element by compareTo,
        // which may be the one just added.
        return boundedPriorityQueue.add(leader);
    }

    public boolean isEmpty()
    {
        return boundedPriorityQueue.isEmpty();
    }

    public int size()
    {
        return boundedPriorityQueue.size();
    }

    public LeoGlobalLeader poll()
    {
        return boundedPriorityQueue.poll();
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    protected LeoGlobalLeader peekLast()
    {
        return boundedPriorityQueue.peekLast();
    }

    protected LeoGlobalLeader peekFirst()
    {
        return boundedPriorityQueue.peekFirst();
    }

    public static class LeoGlobalLeader implements Comparable<LeoGlobalLeader>
    {
		private final LeoGuid guid;
		private final long count;
		private final long firstTime;
		private final long lastTime;

		public LeoGlobalLeader(final LeoGuid guid, final long count, final long firstTime, final long lastTime)
		{
			this.guid = guid;
			this.count = count;
			this.firstTime = firstTime;
			this.lastTime = lastTime;
		}

        public LeoGlobalLeader(final LeoLeader<Long> localLeader, final long count)
        {
            this.guid = new LeoGuid((short) 4, localLeader.getGuid());
            this.firstTime = localLeader.getFirstTime();
            this.lastTime = localLeader.getLastTime();
            this.count = count;
        }

		public LeoGuid getGuid()
		{
			return guid;
		}

		public long getCount()
		{
			return count;
		}

		public long getFirstTime()
		{
			return firstTime;
		}

		public long getLastTime()
		{
			return lastTime;
		}

		@Override
		public int compareTo(final LeoGlobalLeader that)
		{
            if (this.count > that.count)
            {
              return 1;
            }
            else if (this.count < that.count)
            {
              return -1;
            }
            // A span that is zero or negative counts as 1, so the division below is always
            // defined.
            final long thisRange = this.lastTime > this.firstTime ? this.lastTime - this.firstTime : 1; // To prevent division by zero.
            final long thatRange = that.lastTime > that.firstTime ? that.lastTime - that.firstTime : 1;

            final long currentTime = getCurrentTime();
            // Equal counts are ordered by idle time divided by span, and the leader idle longest
            // relative to its span is smaller. Example at now=1100: this spans 0..100 (ratio
            // 1000/100=10), that spans 0..1000 (ratio 100/1000=0.1); 0.1-10 is negative, so this
            // sorts first. The clock is read on every call, so the order of two equal-count
            // leaders can change over time.
            return (int) Math.signum( ((double) (currentTime - that.lastTime) / thatRange) - ((double) (currentTime - this.lastTime) / thisRange));
        }

		@Override
		public String toString() {
			return "<guid: " + guid + " count: " + count + " firstTime: " + firstTime + " lastTime: " + lastTime + ">";
		}


        /**
         * Public and non-final, so a subclass can supply a fixed clock to compareTo.
         */
        public long getCurrentTime()
        {
            return System.currentTimeMillis();
        }
    }


}
