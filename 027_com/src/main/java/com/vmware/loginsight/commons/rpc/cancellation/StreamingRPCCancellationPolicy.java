package com.vmware.loginsight.commons.rpc.cancellation;

import com.vmware.loginsight.lib.CustomLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * Cancellation policy that keeps tokens after cancellation or completion, and
 * renews a token each time it is added again, cancelled or finished. A token is
 * removed once it has not been accessed for the expiration time in milliseconds.
 */
public class StreamingRPCCancellationPolicy implements RPCCancellationPolicy {

    private static final Logger logger = CustomLogger.getLogger(StreamingRPCCancellationPolicy.class);

    private static class TokenInfo {
        volatile boolean cancelled = false;
        volatile long lastAccessTime = System.currentTimeMillis();
    }

    // token -> cancellation state and last access time
    private final ConcurrentHashMap<String, TokenInfo> tokens =
            new ConcurrentHashMap<>();

    // How long after its last access a token is removed.
    private final long expiration;

    public StreamingRPCCancellationPolicy(long expiration) {
        logger.info("Streaming RPC expiration time %d = " + expiration);
        this.expiration = expiration;
        // Periodically remove expired tokens.
        Timer timer = new Timer("Streaming RPC Cancellation Manager Timer", true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                checkExpiration();
            }
        };
        // run at half the expiration time, but at least once a minute
        long period = 60000L;
        long doubleTxSessionRPCExpirationDate = expiration / 2;
        if (doubleTxSessionRPCExpirationDate < period) {
            period = doubleTxSessionRPCExpirationDate;
        }
        timer.schedule(task, expiration, period);
    }

    /**
     * Check if the token is recorded in this policy.
     */
    @Override
    public boolean contains(String token) {
        return tokens.containsKey(token);
    }

    /**
     * Record the token for this policy.  Returning false if this policy finds
     * that the token already exists.
     */
    @Override
    public boolean add(String token) {
        // putIfAbsent keeps an existing entry and its cancelled state. A re-add only renews the
        // access time.
        TokenInfo existing = tokens.putIfAbsent(token, new TokenInfo());
        if (existing != null) {
            existing.lastAccessTime = System.currentTimeMillis(); // renew the timer...
            return false;
        }
        return true;
    }

    @Override
    public void cancel(String token) {
        TokenInfo existing = tokens.get(token);
        // A cancel for an unknown token is ignored.
        if (existing != null) {
            existing.lastAccessTime = System.currentTimeMillis(); // renew the timer...
            existing.cancelled = true;
        }
    }

    @Override
    public boolean isCancelled(String token) {
        TokenInfo info = tokens.get(token);
        // An unknown or expired token counts as cancelled.
        return info == null || info.cancelled;
    }

    @Override
    public void finishRpc(String token) {
        TokenInfo info = tokens.get(token);
        if (info != null) {
            // Finishing only renews the access time. The token and its state stay until expiry, so
            // the manager keeps routing it here.
            info.lastAccessTime = System.currentTimeMillis();
        }
    }

    private void checkExpiration() {
      if (tokens.isEmpty()) {
          return;
      }
      // For example, with expiration 60000 at time T, tokens last touched at or before T - 60000
      // are removed.
      long latestTimeToExpire = System.currentTimeMillis() - expiration;
      tokens.entrySet().stream()
            .filter(tokenEntry -> tokenEntry.getValue().lastAccessTime <= latestTimeToExpire)
            .map(tokenEntry -> tokenEntry.getKey())
            .forEach(token -> {
                logger.warn("Q-Token expired: " + token);
                // Removing during the stream is allowed, since ConcurrentHashMap views are weakly
                // consistent.
                tokens.remove(token);
            });
    }
}
