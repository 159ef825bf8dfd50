package com.vmware.loginsight.commons.regex;

/**
 * A view of a character sequence whose charAt throws a RuntimeException caused by an
 * InterruptedException once the reading thread is interrupted, so a long regex match stops.
 */
public class InterruptibleCharSequence implements CharSequence {
    private final CharSequence inner;

    public InterruptibleCharSequence(CharSequence inner) {
        this.inner = inner;
    }

    @Override
    public char charAt(int index) {
        if (Thread.currentThread().isInterrupted()) {
            throw new RuntimeException(new InterruptedException("Interrupted while matching"));
        }
        return inner.charAt(index);
    }

    @Override
    public int length() {
        return inner.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new InterruptibleCharSequence(inner.subSequence(start, end));
    }

    @Override
    public String toString() {
        return inner.toString();
    }
}
