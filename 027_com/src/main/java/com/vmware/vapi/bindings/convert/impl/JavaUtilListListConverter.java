/*
 * Adapts java.util.List as a list binding. The builder appends elements to a fresh ArrayList and
 * build returns that list. The browser narrows an existing binding to List and iterates over it
 * read-only.
 */
package com.vmware.vapi.bindings.convert.impl;

import com.vmware.vapi.bindings.convert.ListConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * {@link ListConverter} implementation converting between {@link ListType}
 * and {@link List}.
 */
public final class JavaUtilListListConverter implements ListConverter {

    private static class BindingBuilderImpl implements BindingBuilder {

        /**
         * Each builder owns one list, and build hands out that same instance rather than a copy,
         * so later addElement calls still show in it.
         */
        private List<Object> listBinding = new ArrayList<Object>();

        @Override
        public void addElement(Object elementBinding) {
            listBinding.add(elementBinding);
        }

        @Override
        public Object build() {
            return this.listBinding;
        }

    }

    @Override
    public BindingBuilder getBindingBuilder() {
        return new BindingBuilderImpl();
    }

    @Override
    public BindingBrowser getBindingBrowser(Object listBinding) {
        // Narrow binding type to java.util.List
        final List<Object> bind = ConvertUtil.narrowType(listBinding, List.class);
        return new BindingBrowser() {

            @Override
            public Iterator<Object> iterator() {
                // The unmodifiable view makes the iterator's remove throw
                // UnsupportedOperationException, so browsing cannot change the caller's list.
                return Collections.unmodifiableList(bind).iterator();
            }
        };
    }

}
