/*
 * Delivers either a token or a non-null error through the callback.
 */
package com.vmware.lemans.client.gateway;

import java.util.function.BiConsumer;

public interface CspTokenGenerator {
    void acquireToken(BiConsumer<String, Throwable> callback);
}
