/*
 * Base for SimSet implementations whose iterator always throws UnsupportedOperationException, so
 * inherited iteration-based set methods fail unless a subclass overrides them.
 */
package com.vmware.loginsight.commons.collections;

import java.util.AbstractSet;
import java.util.Iterator;

public abstract class AbstractSimSet<E extends SimSet.Entry> extends AbstractSet<E> implements SimSet<E> {

    @Override
    public Iterator<E> iterator() {
        throw new UnsupportedOperationException();
    }

}
