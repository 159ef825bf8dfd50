/*
 * Makes worker request tokens: each call hashes this JVM's random client ID with the next sequence
 * number, starting at 1.
 */
package com.vmware.loginsight.commons.rpc.cancellation;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Request token generator used by the log search worker.
 */
public class LogSearchWorkerTokenGenerator {
    private static final AtomicLong seq = new AtomicLong(0);
    private static final String cid = RPCCancellationToken.generateClientID();

    public static String next() {
        RPCCancellationToken t = new RPCCancellationToken(cid, seq.incrementAndGet());
        return t.value;
    }
}
