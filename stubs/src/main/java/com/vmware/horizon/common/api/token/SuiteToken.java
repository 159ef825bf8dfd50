/*
 * Stand-in for the suite token library's SuiteToken: decodes a signed access token (JWT, RS256),
 * verifies its signature with the public key (PEM) fetched from the key URL of the current
 * SuiteTokenConfiguration, and reads its expiry ("exp", seconds) and scopes ("scp"). A token that
 * is malformed, unsigned or signed by another key is rejected.
 */
package com.vmware.horizon.common.api.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SuiteToken {
    private final long expiresAtMillis;
    private final Set<String> scopes;

    private SuiteToken(long expiresAtMillis, Set<String> scopes) {
        this.expiresAtMillis = expiresAtMillis;
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public static SuiteToken decodeSuiteToken(String token) throws SuiteTokenException {
        if (token == null || token.isEmpty()) {
            throw new SuiteTokenException("No token given");
        }
        String[] parts = token.split("\\.");
        SuiteTokenConfiguration config = SuiteTokenConfiguration.current();
        if (parts.length != 3 || config == null || config.getPublicKeyUrl() == null) {
            throw new SuiteTokenException("Token cannot be verified");
        }
        try {
            String pem;
            try (InputStream in = new URL(config.getPublicKeyUrl()).openStream()) {
                pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                throw new SuiteTokenException("Token signature does not match");
            }
            JsonNode payload = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[1]));
            Set<String> scopes = new HashSet<>();
            payload.path("scp").forEach(scope -> scopes.add(scope.asText()));
            return new SuiteToken(payload.path("exp").asLong() * 1000L, scopes);
        } catch (SuiteTokenException e) {
            throw e;
        } catch (Exception e) {
            throw new SuiteTokenException("Token cannot be verified: " + e);
        }
    }

    public boolean isValid(boolean checkExpiration) {
        return !checkExpiration || System.currentTimeMillis() < expiresAtMillis;
    }

    public boolean hasScope(String scope) {
        return scopes.contains(scope);
    }
}
