/*
 * Checked exception for layer 4 load balancer failures. exitCode is set only by the constructor
 * taking one, which execute uses when a command fails, and is otherwise null. The critical flag
 * starts false and changes only through setCritical.
 */
package com.vmware.loginsight.loadbalancer;

/**
 * Exception class for Layer 4 Load Balancer
 */
public class Layer4LoadBalancerException extends Exception {

	private static final long serialVersionUID = 1L;

	public final Integer exitCode;
	
	private boolean critical = false;

	public Layer4LoadBalancerException(String message) {
		super(message);
		this.exitCode = null;
	}

	public Layer4LoadBalancerException(String message, int exitCode) {
		super(message);
		this.exitCode = Integer.valueOf(exitCode);
	}

	public Layer4LoadBalancerException(String message, Throwable t) {
		super(message, t);
		this.exitCode = null;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	public boolean isCritical() {
		return this.critical;
	}
}
