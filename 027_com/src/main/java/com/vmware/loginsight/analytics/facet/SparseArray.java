/*
 * Splits a logical array of length elements into chunks of 1 << subArraySizeBits slots. An index's
 * chunk is i >> subArraySizeBits and its slot within that chunk is i & subArrayOffsetMask.
 * Subclasses own the chunk type, the allocation and what counts as the default value. This class
 * keeps the chunk table and checks bounds. It also walks the non-default indexes, through
 * IndexIterator and through visit, skipping null chunks entirely.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.facet.search.params.IFieldSet;

/**
 * Generic base class for implementation of sparse arrays.
 */
public abstract class SparseArray implements IFieldSet
{
    protected static final int DEFAULT_SUB_ARRAY_SIZE_BITS = 8;
    public static final int DEFAULT_SUB_ARRAY_SIZE = 1<<DEFAULT_SUB_ARRAY_SIZE_BITS;

    protected final int length;
    protected final int subArraySizeBits;
    protected final int subArrayOffsetMask;
    protected final Object[] subArrays;

    protected SparseArray(int length, int subArraySizeBits)
    {
        this.length = length;
        this.subArraySizeBits = subArraySizeBits;
        this.subArrayOffsetMask = (1<<subArraySizeBits)-1;
        // The chunk count rounds up: length 1000 with 8 bits gives (999 >> 8) + 1 = 4 chunks, and
        // length 0 gives (-1 >> 8) + 1 = 0.
        this.subArrays = new Object[((length-1)>>subArraySizeBits)+1];
        Arrays.fill(subArrays, null);
    }

    public int offsetMaximum()
    {
        return 1<<subArraySizeBits;
    }

    public int offsetShiftBits()
    {
        return subArraySizeBits;
    }

    public int length()
    {
        return length;
    }

    public abstract void clear();

    public IndexIterator valueIterator()
    {
        return new IndexIterator(this);
    }

    /**
     * Reports whether a position holds the default. A null chunk always counts as default, and
     * walking only asks about positions below length.
     */
    protected abstract boolean isDefaultValue(int subArrayIdx, int subArrayOffset);

    /**
     * Walks the non-default indexes in ascending order. consumed stays false until next returns
     * the current index, so repeated hasNext calls do not move forward. Setting currentIdx to
     * length marks the end.
     */
    public static class IndexIterator implements Iterator<Integer>
    {
        private final SparseArray array;
        private int currentIdx;
        private int currentSubArrayIdx;
        private int currentSubArrayOffset;
        private boolean consumed;

        public IndexIterator(SparseArray array)
        {
            this.array = array;
            this.currentIdx = -1;
            this.consumed = true;
            this.currentSubArrayIdx = -1;
            this.currentSubArrayOffset = -1;
        }

        @Override
        public boolean hasNext()
        {
            if (currentIdx >= array.length())
            {
                return false;
            }
            else if (!consumed)
            {
                return true;
            }
            else
            {
                int maxOffset = array.offsetMaximum();
                // The search moves to the next allocated chunk on the first call or when the
                // previous chunk was read to its end.
                if (currentSubArrayIdx == -1 || currentSubArrayOffset >= maxOffset)
                {
                    currentSubArrayIdx = nextNonNullSubArray(currentSubArrayIdx);
                }

                while (currentSubArrayIdx < array.subArrays.length)
                {
                    ++currentSubArrayOffset;
                    while (currentSubArrayOffset < maxOffset)
                    {
                        int offsetShiftBits = array.offsetShiftBits();
                        // Example with 8 shift bits: chunk 2, offset 5 gives 2 * 256 + 5 = 517.
                        currentIdx = (currentSubArrayIdx << offsetShiftBits) + currentSubArrayOffset;
                        if (currentIdx >= array.length())
                        {
                            // Indexes past length only occur in the last chunk, so nothing further
                            // can be found.
                            return false;
                        }
                        else if (!array.isDefaultValue(currentSubArrayIdx, currentSubArrayOffset))
                        {
                            consumed = false;
                            return true;
                        }
                        ++currentSubArrayOffset;
                    }
                    currentSubArrayIdx = nextNonNullSubArray(currentSubArrayIdx);
                    currentSubArrayOffset = -1;
                }
                currentIdx = array.length();
                return false;
            }
        }

        @Override
        public Integer next()
        {
            // When the current index was already returned, next searches on its own; otherwise it
            // returns the index found by the latest hasNext.
            if (consumed)
            {
                hasNext();
            }
            if (currentIdx >= array.length())
            {
                throw new NoSuchElementException("iteration has no more elements");
            }
            consumed = true;
            return new Integer(currentIdx);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("SparseArray.IndexIterator does not support remove()");
        }

        /**
         * Returns subArrays.length when no later chunk is allocated, which ends the outer search
         * loop.
         */
        private int nextNonNullSubArray(int subIdx)
        {
            if (subIdx < 0)
            {
                subIdx = 0;
            }
            else
            {
                ++subIdx;
            }
            while (subIdx < array.subArrays.length)
            {
                if (array.subArrays[subIdx] != null)
                {
                    return subIdx;
                }
                ++subIdx;
            }
            return array.subArrays.length;
        }
    }

    protected int subArrayPosition(int i)
    {
        return i >> subArraySizeBits;
    }

    protected int subArrayOffset(int i)
    {
        return i & subArrayOffsetMask;
    }

    protected void checkIndex(int i)
    {
        if (i < 0 || i >= length)
        {
            throw new IndexOutOfBoundsException("sparse array length is "
                    + length + " but index is " + i);
        }
    }

    public interface ISparseArrayVisitor
    {

        boolean visit(int index);

    }

    /**
     * Calls the visitor for each non-default index in ascending order, skipping null chunks. A
     * false return from the visitor stops the walk.
     */
    public void visit(ISparseArrayVisitor visitor)
    {
        int max = offsetMaximum();
        int offsetShiftBits = offsetShiftBits();
        for (int arrayIndex = 0; arrayIndex < subArrays.length; ++ arrayIndex)
        {
            if (subArrays[arrayIndex] != null)
            {
                for (int arrayOffset = 0; arrayOffset < max; ++arrayOffset)
                {
                    int currentIdx = (arrayIndex << offsetShiftBits) + arrayOffset;
                    if (currentIdx >= length())
                    {
                        return;
                    }
                    else
                    {
                        if (!isDefaultValue(arrayIndex, arrayOffset))
                        {
                            if (!visitor.visit(currentIdx))
                            {
                                return;
                            }
                        }
                    }
                    ++currentIdx;

                }
            }
        }
    }

}
