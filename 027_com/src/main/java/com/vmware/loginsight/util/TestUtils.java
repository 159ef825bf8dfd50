/*
 * Static shorthands for tests: P pairs two values, and L copies its varargs into a mutable
 * LinkedList.
 */
package com.vmware.loginsight.util;

import com.google.common.collect.Lists;
import com.vmware.loginsight.commons.collections.Pair;

import java.util.Arrays;
import java.util.List;

public class TestUtils {

    public static <X,Y> Pair<X,Y> P(X x, Y y) {
        return new Pair<X,Y>(x,y);
    }

    @SafeVarargs
    public static <T> List<T> L(T... ts) {
        return Lists.newLinkedList(Arrays.asList(ts));
    }
}
