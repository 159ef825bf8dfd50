/*
 * Resolves the OIDC discovery document for a vIDB host, port and tenant, first from a one-day
 * cache and otherwise over HTTPS. A miss builds the discovery URL from the well-known endpoint
 * template, issues a GET, turns non-OK responses into VIDBCustomException with a mapped ErrorCode,
 * then parses and caches the result. One lazily created instance serves all callers, so every
 * caller shares the cache.
 */
package com.vmware.loginsight.aaa.vidb.oidc;

import com.vmware.loginsight.aaa.vidb.cache.VIDBCache;
import com.vmware.loginsight.aaa.vidb.common.Constants;
import com.vmware.loginsight.aaa.vidb.dto.ErrorCode;
import com.vmware.loginsight.aaa.vidb.dto.OIDCConfiguration;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.aaa.vidb.util.RequestUtil;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * Retrieves OIDC configuration for the vIDB instance associated with specified hostname.
 * 
 **/
public class OIDCConfigurationProvider {
    private final VIDBCache<String, OIDCConfiguration> cache;

    private static final Logger logger = CustomLogger.getLogger(OIDCConfigurationProvider.class);

    /**
     * Created on the first getInstance call and reused afterwards, so the cache lives for the life
     * of the class.
     */
    private static OIDCConfigurationProvider instance = null;

    private OIDCConfigurationProvider() {
        this.cache = new OIDCConfigurationCache();
    }

    public static OIDCConfigurationProvider getInstance() {
        if (instance == null) {
            instance = new OIDCConfigurationProvider();
        }
        return instance;
    }

    /**
     * Retrieves OIDC configuration for the given hostname. If configuration data is available in cache, it will be returned
     * else will fetch from vIDB server.
     * 
     * @param hostname - associated with vIDB instance
     * @return - OIDC configuration data
     * @throws VIDBCustomException
     */
    public OIDCConfiguration getOIDCConfiguration(String hostname, int port, String tenant) throws VIDBCustomException,
            CustomCertificateException {

        // Empty or null hostname or tenant fails with BAD_REQUEST before any cache lookup or
        // network call; the port is not checked.
        if (StringUtils.isEmpty(hostname) || StringUtils.isEmpty(tenant)) {
            throw new VIDBCustomException(ErrorCode.BAD_REQUEST, "hostname and tenant can't be null or empty");
        }

        // The key joins all three inputs, for example "host1:443:acme". The same host on another
        // port or tenant therefore gets a separate entry.
        String cacheKey = generateCacheKey(hostname, port, tenant);
        OIDCConfiguration cachedOIDCConfig = cache.get(cacheKey);
        if (cachedOIDCConfig != null) {
            return cachedOIDCConfig;
        }

        // On a miss, the fetch and cache write happen in the helper, which may throw; nothing is
        // cached when it does.
        return retrieveAndCacheOIDCConfiguration(hostname, port, tenant);
    }

    private OIDCConfiguration retrieveAndCacheOIDCConfiguration(String hostname, int port, String tenant)
            throws CustomCertificateException,
            VIDBCustomException {

        UrlConnectionManager.HTTPResponse response = UrlConnectionManager.doHttpRequest(
                RequestUtil.formatUrl(hostname, port, tenant, Constants.OIDC_CONFIGURATION_ENDPOINT),
                UrlConnectionManager.RequestType.GET, null,
                new HashMap<>());

        // Any non-OK status stops here before parsing, so error bodies never reach the JSON parser
        // or the cache.
        if (response.isNotOk()) {
            logger.error("Invalid response received for OIDC configuration {}:{} {}",
                    hostname, port, response);
            // The status code picks the ErrorCode: 404 becomes NOT_FOUND, and an unlisted code
            // such as 502 becomes UNKNOWN. The response body becomes the exception message.
            throw new VIDBCustomException(ErrorCode.valueOf(Integer.valueOf(response.responseCode)),
                    response.responseString);
        }

        OIDCConfiguration oidcConfiguration = RequestUtil.parseResponse(response, OIDCConfiguration.class);
        // The key is rebuilt from the same arguments, so it matches the one getOIDCConfiguration
        // looked up.
        cache.put(generateCacheKey(hostname, port, tenant), oidcConfiguration);
        return oidcConfiguration;
    }

    private static String generateCacheKey(String hostname, int port, String tenant) {
        return hostname + ":" + port + ":" + tenant;
    }

}
