package com.vmware.loginsight.spock.util;

/**
 * This only reports a request; nothing here stops work, so callers must check it themselves.
 */
public interface Cancellable {
   /** Returns true if a cancel request has been received. */
   boolean wasCancelled();
}
