/*
 * Checked exception thrown by the validateAndFill methods and decodeCancelToken, carrying a
 * localized message that names the missing or invalid field.
 */
package com.vmware.loginsight.api.providers.query;

public class QueryRequestException extends Exception {

    /**
     * default serial version UID
     */
    private static final long serialVersionUID = 1L;

    
    public QueryRequestException() {
        super();
    }

    public QueryRequestException(String msg) {
        super(msg);
    }

    public QueryRequestException(Throwable cause) {
        super(cause);
    }

    public QueryRequestException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
