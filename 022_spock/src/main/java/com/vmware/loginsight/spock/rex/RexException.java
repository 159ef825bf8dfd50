/*
 * Error type of the learner: the worker passes it on as is and wraps every other failure in it;
 * the constructors delegate to SpockException.
 */
package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.spock.util.SpockException;

public class RexException extends SpockException {

    private static final long serialVersionUID = 1L;

    public RexException() {
        super();
    }

    public RexException(String msg) {
        super(msg);
    }

    public RexException(Throwable cause) {
        super(cause);
    }

    public RexException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
