/*
 * Supplies the public key for verifying vIDB-signed JWTs, keyed by host, port, tenant and signing
 * algorithm. On a cache hit it returns immediately. On a miss it resets the process-wide default
 * HTTPS socket factory, then asks VIDBPublicKeyRetriever to resolve the JWKS endpoint and pick the
 * key matching the algorithm. The key is then cached for a day.
 */
package com.vmware.loginsight.aaa.vidb.publickey;

import com.vmware.loginsight.aaa.vidb.cache.VIDBCache;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.security.PublicKey;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.Logger;

/**
 * Retrieves public key from vIDB to validate the JWT token signature.
 * 
 **/
public class VIDBJwtKeyRetriever {
    private static final Logger logger = CustomLogger.getLogger(VIDBJwtKeyRetriever.class);

    /**
     * A static cache, so all callers in the JVM share up to five keys.
     */
    private static final VIDBCache<String, PublicKey> cache = new VIDBPublicKeyCache();

    public static PublicKey getPublicKey(String hostname, int port, String tenant, String algo) throws Exception {
        String cacheKey = generateCacheKey(hostname, port, tenant, algo);
        PublicKey cachedPublicKey = cache.get(cacheKey);
        if (cachedPublicKey != null) {
            logger.info("Returning cached key for {}", cacheKey);
            return cachedPublicKey;
        }

        // The trust store is reloaded only on a miss, before any HTTPS call for the key. This
        // affects every later HttpsURLConnection in the process, not just this fetch.
        refreshSSLContext();
        return fetchAndCachePublicKey(hostname, port, tenant, algo, cacheKey);
    }

    private static PublicKey fetchAndCachePublicKey(String hostname, int port, String tenant, String algo, String cacheKey)
            throws Exception {
        logger.info("Fetching public key from vIDB");
        VIDBPublicKeyRetriever retriever = new VIDBPublicKeyRetriever(hostname, port, tenant);
        PublicKey publicKey = retriever.retrieve(algo);
        // Reached only if retrieve returned normally. A missing algorithm throws, so no null or
        // failure is ever cached.
        cache.put(cacheKey, publicKey);
        return publicKey;
    }

    private static void refreshSSLContext() throws Exception {
        logger.info("Reloading trust store for obtaining new certificates");
        HttpsURLConnection.setDefaultSSLSocketFactory(UrlConnectionManager.getSocketFactory(true));
    }

    /**
     * Adds the algorithm to the OIDC cache key shape, for example "host1:443:acme:RS256", so
     * different algorithms on one tenant get separate entries.
     */
    private static String generateCacheKey(String hostname, int port, String tenant, String algo) {
        return hostname + ":" + port + ":" + tenant + ":" + algo;
    }

}
