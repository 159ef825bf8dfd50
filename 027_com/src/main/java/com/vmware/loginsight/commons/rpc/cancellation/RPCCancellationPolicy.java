package com.vmware.loginsight.commons.rpc.cancellation;

/**
 * Provides an interface for implementing a cancellation policy for any given
 * RPC.  The policy should manage all of the incoming tokens.
 */
public interface RPCCancellationPolicy {

    /**
     * Check if the token is recorded in this policy.
     */
    public boolean contains(String token);

    /**
     * Check if the token is cancelled or if it was never added.
     */
    public boolean isCancelled(String token);

    /**
     * Record the token for this policy.  Returning false if this policy finds
     * that the token already exists.
     */
    public boolean add(String token);

    /**
     * Cancel the given token
     */
    public void cancel(String token);

    /**
     * This tells the policy that the RPC for the token has finished.
     */
    public void finishRpc(String token);
}
