package com.vmware.loginsight.commons.rpc.cancellation;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * Tracks request tokens of cancellable RPCs on the server side.
 *
 * A token is added under the policy registered for the method's
 * {@link CancellableMethodName}, or under the default policy if none is registered.
 * The service can then check whether a request has been cancelled, and should call
 * finishRpc() once the request has completed.
 */
public class RPCCancellationManager {

    private static Logger logger = CustomLogger.getLogger(RPCCancellationManager.class);

    /**
     * cancel looks up the token once, then every 50 ms until 5000 ms of sleep, about 101 lookups
     * in all.
     */
    private static final long CANCEL_NONEXISTENT_TOKEN_MAX_RETRIAL_MILLIS = 5000;
    private static final long CANCEL_NONEXISTENT_TOKEN_RETRIAL_INTERVAL_MILLIS = 50;

    private final Map<String, RPCCancellationPolicy> customizedPolicies = new ConcurrentHashMap<>();
    private final RPCCancellationPolicy defaultPolicy = new RPCDefaultCancellationPolicy();

    public RPCCancellationManager() {
    }

    public final void registerPolicy(CancellableMethodName methodName, RPCCancellationPolicy policy) {
        customizedPolicies.put(methodName.get(), policy);
    }

    /**
     *  Returns `true` if the <code>token</code> has been cancelled or is not known to any policy,
     *  and `false` for an empty token.
    */
    public final boolean isCancelled(String token) {
        // An empty token is reported not cancelled. add returns false for it, and cancel and
        // finishRpc ignore it.
        if (StringUtils.empty(token)) {
            logger.info("received inquiry for empty cancellation token");
            return false;
        }
        RPCCancellationPolicy policy = findPolicy(token);
        if (policy != null) {
            return policy.isCancelled(token);
        } else { // default behavior
            // A token no policy holds counts as cancelled.
            return true;
        }
    }

    public final boolean add(String  token, CancellableMethodName methodName) {
        if (StringUtils.empty(token)) {
            return false;
        }
        // A token already held keeps its policy, and add returns that policy's result, which is
        // false for a duplicate in both policies here.
        RPCCancellationPolicy policy = findPolicy(token);
        if (policy == null) {
            policy = customizedPolicies.get(methodName.get());
            if (policy == null) {
                policy = defaultPolicy;
            }
        }
        return policy.add(token);
    }

    public final void cancel(String token) {
        if (StringUtils.empty(token)) {
            return;
        }
        /*
         The token may not have been added to the Manager yet.
         Retry, a maximum of 5 seconds, until the token can be resolved.
         */
        long totalWait = 0;
        long wait = 0;
        do {
            if (wait == 0) {
                wait = CANCEL_NONEXISTENT_TOKEN_RETRIAL_INTERVAL_MILLIS;
            }
            else {
                try {
                    Thread.sleep(wait);
                    totalWait += wait;
                }
                catch(InterruptedException e) {
                    // An interrupt ends the retries without cancelling; the interrupt status is kept.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // If no policy holds the token after all retries, cancel does nothing.
            RPCCancellationPolicy policy = findPolicy(token);
            if (policy != null) {
                policy.cancel(token);
                return;
            }
        }
        while (totalWait < CANCEL_NONEXISTENT_TOKEN_MAX_RETRIAL_MILLIS);
    }

    public final void finishRpc(String token) {
        if (StringUtils.empty(token)) {
            return;
        }
        RPCCancellationPolicy policy = findPolicy(token);
        if (policy != null) {
            policy.finishRpc(token);
        }
    }

    private RPCCancellationPolicy findPolicy(String token) {
        // The default policy is checked first, then registered policies in map order. The first
        // one holding the token wins.
        if (defaultPolicy.contains(token)) {
            return defaultPolicy;
        } else {
            for (RPCCancellationPolicy p : customizedPolicies.values()) {
                if (p.contains(token)) {
                    return p;
                }
            }
        }
        return null;
    }
}
