/*
 * Fetches the JSON Web Key Set for a vIDB tenant and returns the first key whose algorithm matches
 * the request. The constructor finds the JWKS URL through the cached OIDC discovery document.
 * retrieve then lists all keys from that URL and filters them by algorithm.
 */
package com.vmware.loginsight.aaa.vidb.publickey;

import com.auth0.jwk.InvalidPublicKeyException;
import com.auth0.jwk.Jwk;
import com.auth0.jwk.UrlJwkProvider;
import com.vmware.loginsight.aaa.vidb.oidc.OIDCConfigurationProvider;

import java.net.URL;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches public key from vIDB for the specified algorithm
 * 
 */

class VIDBPublicKeyRetriever {

    private final UrlJwkProvider provider;

    VIDBPublicKeyRetriever(String hostname, int port, String tenant) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");

        // This may trigger an HTTPS call for the discovery document and throw VIDBCustomException
        // or CustomCertificateException from the constructor.
        String jwksUrl = OIDCConfigurationProvider.getInstance().getOIDCConfiguration(hostname, port, tenant).getJwksUri();
        provider = new UrlJwkProvider(new URL(jwksUrl), 5*1000, 5*1000, null, headers);
    }

    /**
     * Retrieves public key used to verify the signed JWT
     * 
     * @param algo
     * @return key
     * @throws Exception
     */
    PublicKey retrieve(String algo) throws Exception {

        for (Jwk jwk : provider.getAll()) {
            // The first key whose "alg" equals the requested algorithm wins. Keys without an "alg"
            // never match, because equals against null is false.
            if (algo.equals(jwk.getAlgorithm())) {
                return jwk.getPublicKey();
            }
        }

        // Reached when the set is empty or no key lists this algorithm. The caller then caches
        // nothing.
        throw new InvalidPublicKeyException("Public key not found with algorithm " + algo);
    }

}
