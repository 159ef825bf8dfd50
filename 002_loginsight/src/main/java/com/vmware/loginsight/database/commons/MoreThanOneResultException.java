/*
 * A DatabaseException subtype that carries only a message, so callers can catch this case apart
 * from other database errors.
 */
package com.vmware.loginsight.database.commons;

import com.vmware.loginsight.commons.exceptions.DatabaseException;

public class MoreThanOneResultException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public MoreThanOneResultException(String msg) {
        super(msg);
    }
}
