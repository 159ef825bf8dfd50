/*
 * Converts any exception into a TServiceException by choosing a type code from the exception's
 * class, then copies the exception's message and a string form of its stack trace.
 */
package com.vmware.loginsight.commons.exceptions;

import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.commons.db.access.NoResultsInDbException;

import java.io.FileNotFoundException;

public class TServiceExceptionUtility {
    public static TServiceException toTServiceException(Exception e) {
        // An existing TServiceException is returned unchanged, so it keeps its own type and gets
        // no new stack trace string.
        if(e instanceof TServiceException) {
            return (TServiceException)e;
        }
        TServiceException ex;
        // The checks run in this order, so an exception matching several classes takes the first
        // matching branch. FileAlreadyExistsException extends IOException rather than
        // FileNotFoundException, so it reaches its own branch.
        if(e instanceof FileNotFoundException) {
            ex =  new TServiceException(TServiceExceptionType.FILE_NOT_FOUND_EXCEPTION, e.getMessage());
        } else if(e instanceof NotFoundException) {
            ex = new TServiceException(TServiceExceptionType.NOT_FOUND_EXCEPTION, e.getMessage());
        } else if(e instanceof NoResultsInDbException) {
            ex = new TServiceException(TServiceExceptionType.NO_RESULTS_IN_DB_EXCEPTION, e.getMessage());
        } else if(e instanceof DatabaseException) {
            ex = new TServiceException(TServiceExceptionType.DATABASE_EXCEPTION, e.getMessage());
        } else if(e instanceof FileAlreadyExistsException) {
            ex = new TServiceException(TServiceExceptionType.FILE_ALREADY_EXISTS_EXCEPTION, e.getMessage());
        } else if(e instanceof IllegalArgumentException) {
            ex =  new TServiceException(TServiceExceptionType.ILLEGAL_ARGUMENT_EXCEPTION, e.getMessage());
        } else if(e instanceof AuthenticationException) {
            ex =  new TServiceException(TServiceExceptionType.AUTHENTICATION_EXCEPTION, e.getMessage());
        } else {
            // Any exception not listed above falls back to the generic type, including unchecked
            // exceptions other than IllegalArgumentException.
            ex =  new TServiceException(TServiceExceptionType.EXCEPTION, e.getMessage());
        }
        ex.setStringStackTrace(ExceptionUtils.getStackTrace(e));
        return ex;
    }
}
