/*
 * Session reply data holding a user UUID, a session id, a key and a ttl; toString formats all four
 * fields into one labelled line.
 */
package com.vmware.loginsight.api;

import java.util.UUID;

public class SessionResponse {
    public UUID userId;
    public String sessionId;
    public String apiKey;
    public long ttl;

    @Override
    public String toString() {
        return String.format(
                "Session response: {userId: %s, sessionId: %s, apiKey: %s, ttl: %s}",
                userId,
                sessionId,
                apiKey,
                ttl);
    }
}
