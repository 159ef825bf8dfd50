/*
 * Wraps an array so that equality and hashing follow its contents, which lets group-by value
 * arrays serve as HashMap keys. The array is stored and returned without copying, so changing it
 * after insertion changes the key's hash.
 */
package com.vmware.loginsight.compare.util;

import java.util.Arrays;

public class Tuple<T> {

    private final T[] contents;

    public Tuple(T[] contents) {
        this.contents = contents;
    }

    public T[] getContents() {
        return contents;
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(contents);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Tuple) {
            return Arrays.deepEquals(contents, ((Tuple)o).getContents());
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return Arrays.deepToString(contents);
    }
}
