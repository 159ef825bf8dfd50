/*
 * Checked exception for leader election failures; it carries a message and, optionally, the
 * exception that caused it.
 */
package com.vmware.loginsight.election;

public class LeaderElectionException extends Exception {
    
	private static final long serialVersionUID = 1L;

	public LeaderElectionException(String msg) {
        super(msg);
    }
    
    public LeaderElectionException(String msg, Exception exp) {
        super(msg, exp);
    }
}
