/*
 * Stand-in for the i18n client library's MessageCache: keeps messages already looked up, by
 * bundle, locale and key.
 */
package com.vmware.vipclient.i18n.base.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageCache {
    private final Map<String, String> messages = new ConcurrentHashMap<>();

    public String get(String cacheKey) {
        return messages.get(cacheKey);
    }

    public void put(String cacheKey, String message) {
        messages.put(cacheKey, message);
    }
}
