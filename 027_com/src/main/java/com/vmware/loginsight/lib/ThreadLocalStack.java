package com.vmware.loginsight.lib;

import java.util.Deque;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A separate stack is kept for each thread. A child thread starts with a copy of its parent's
 * stack as it was when the child was created.
 */
public class ThreadLocalStack<T> {
    public class Key {
        final T value;
        public Key(T value) {
            this.value = value;
        }
    }

    private class ThreadLocalStackImpl extends InheritableThreadLocal<Deque<Key>> {
        /**
         * This runs in the creating thread only, so only that thread gets the null marker; other
         * threads start with an empty stack from get().
         */
        ThreadLocalStackImpl() {
            //  set an empty non-null stack to save going to
            //  initialValue() for the common case
            set(new LinkedList<Key>());
            // always place a null value on the stack, to make every stack
            // non-empty, so the peek() method doesn't have to worry about
            // walking up the stack
            get().push(new Key(null));
        }

        // Ensure parent stack is inherited
        // The normal behavior of InheritableThreadLocal is overridden here
        // Create a new stack based on the parent stack, preserving the null
        // value marker at the bottom
        protected Deque<Key> childValue(Deque<Key> parentValue) {
            if (parentValue != null) {
                // The copy lets child pushes and pops leave the parent untouched; the Key objects
                // are shared.
                return new LinkedList<Key>(parentValue);
            }
            // the parent must not have initialized a stack yet,
            // so just return a blank one
            return new LinkedList<Key>();
        }

        //  get the stack; create if not present and remember it if it
        //  was requested
        public Deque<Key> get() {
            Deque<Key> stack = super.get();
            // The default initial value is null, so the first access on a thread creates an empty
            // stack without the marker.
            if (stack == null) {
                stack = new LinkedList<Key>();
                set(stack);
            }
            return stack;
        }
    }

    private final ThreadLocalStackImpl threadLocal = new ThreadLocalStackImpl();

    // return the current top of the stack, or null if the stack is empty
    public T peek() {
        Deque<Key> threadLocalStack = threadLocal.get();
        // The stack can be empty on threads other than the creator.
        if (threadLocalStack.size() > 0)
            return threadLocalStack.peek().value;
        return null;
    }

    public Key push(T value) {
        Key key = new Key(value);
        threadLocal.get().push(key);
        return key;
    }

    public void pop(Key key) throws NoSuchElementException {
        Deque<Key> threadLocalStack = threadLocal.get();
        // Compared by identity, so pops must be strictly LIFO with the key that push returned; on
        // mismatch the stack is left unchanged.
        if (threadLocalStack.peek() == key)
            threadLocalStack.pop();
        else
            throw new NoSuchElementException();
    }
}
