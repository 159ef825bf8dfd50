package com.vmware.loginsight.commons.rpc.cancellation;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This policy keeps a token until it is cancelled or its RPC finishes;
 * a token that is no longer kept counts as cancelled.
 */
public class RPCDefaultCancellationPolicy implements RPCCancellationPolicy {

    // Active tokens; the value is not used.
    private final ConcurrentHashMap<String, Boolean> tokens = new ConcurrentHashMap<>();

    @Override
    public boolean contains(String token) {
        return tokens.containsKey(token);
    }

    @Override
    public boolean add(String token) {
        // putIfAbsent is atomic, so among concurrent adds of one token only one returns true.
        if (tokens.putIfAbsent(token, Boolean.FALSE) != null) {
            return false;
        }
        return true;
    }

    @Override
    public void cancel(String token) {
        // Cancel and finish both drop the token, so afterwards it counts as cancelled and can be
        // added again.
        tokens.remove(token);
    }

    @Override
    public boolean isCancelled(String token) {
        return !tokens.containsKey(token);
    }

    @Override
    public void finishRpc(String token){
        tokens.remove(token);
    }
}
