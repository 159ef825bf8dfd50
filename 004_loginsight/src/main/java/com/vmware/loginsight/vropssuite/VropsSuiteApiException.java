package com.vmware.loginsight.vropssuite;

import com.vmware.ops.api.client.exceptions.ServerException;

/**
 * Checked exception for vROps suite API calls. It keeps the underlying cause so callers can tell
 * server errors apart.
 */
public class VropsSuiteApiException extends Exception {
	
	private static final long serialVersionUID = -6452143347368085419L;

	public VropsSuiteApiException (String msg, Throwable cause) {
		super(msg, cause);
	}
	
	
	/**
	 * Check if the cause of the exception is a ServerException
	 * @return true if the cause is a ServerException
	 */
	public boolean isServerException() {
		// False when there is no cause, since instanceof on null is false.
		return (this.getCause() instanceof ServerException);
	}

}
