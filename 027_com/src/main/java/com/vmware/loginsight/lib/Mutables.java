package com.vmware.loginsight.lib;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.mutable.MutableBoolean;

/** Operations on classes in {@link org.apache.commons.lang3.mutable} */
public class Mutables {
    /**
     * Returns a callable object that returns what the passed {@code mutable} holds.
     */
    public static Callable<Boolean> getCallable(final MutableBoolean mutable) {
        // The mutable is read on every call, so later changes are seen rather than a snapshot.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mutable.booleanValue();
            }
        };
    }
}
