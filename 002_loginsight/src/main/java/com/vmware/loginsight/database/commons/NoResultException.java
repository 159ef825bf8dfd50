/*
 * A DatabaseException subtype that carries only a message, so callers can catch this case apart
 * from other database errors.
 */
package com.vmware.loginsight.database.commons;

import com.vmware.loginsight.commons.exceptions.DatabaseException;

public class NoResultException extends DatabaseException {

    private static final long serialVersionUID = 1L;

    public NoResultException(String msg) {
        super(msg);
    }
}
