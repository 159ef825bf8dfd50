/*
 * Decides whether a vIDB-issued JWT is acceptable by checking its claims first and its signature
 * second. isTokenValid splits the token and base64url-decodes the header and payload into small
 * DTOs. It then compares expiry and issuer against the tenant's OIDC configuration, and finally
 * verifies the signature with the public key retrieved for the header's algorithm. Every failure
 * path logs and returns false rather than throwing.
 */
package com.vmware.loginsight.aaa.vidb.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.aaa.vidb.oidc.OIDCConfigurationProvider;
import com.vmware.loginsight.aaa.vidb.publickey.VIDBJwtKeyRetriever;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.lib.CustomLogger;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.util.Base64;

import org.apache.logging.log4j.Logger;

/**
 * A class representing VIDB jwt validator
 */
public class VIDBJwtValidator {
    private static final Logger logger = CustomLogger.getLogger(VIDBJwtValidator.class);

    // JWT segments are base64url encoded
    private static final Base64.Decoder decoder = Base64.getUrlDecoder();
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    static {
        // Tokens carry many claims; ignoring unknown properties lets the DTOs map only the fields
        // they declare.
        jsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * Check the validity of given token
     * @param hostname Hostname
     * @param port Port
     * @param tenant Tenant
     * @param token jwt token
     * @return True if valid, False if invalid
     */
    public boolean isTokenValid(String hostname, int port, String tenant, String token) {
        // A compact JWT has exactly three dot-separated parts. split drops trailing empty strings,
        // so "a.b." yields two parts and is rejected.
        String[] chunks = token.split("\\.");
        if (chunks.length != 3) {
            logger.error("Token is not a valid jwt token, it could not be split by .");
            return false;
        }
        try {
            // The header is read only for its alg, which selects the public key used below.
            VIDBJwtHeader header = getHeader(chunks[0]);
            VIDBJwtPayload payload = getPayload(chunks[1]);
            // Claim checks run before the public key is requested, so expired tokens and tokens
            // from another issuer are turned away first.
            if (!isValid(payload, hostname, port, tenant)) {
                logger.error("Payload of the token is not valid");
                return false;
            }
            JwtParser jwtParser =
                    Jwts.parser()
                            .verifyWith(VIDBJwtKeyRetriever.getPublicKey(hostname, port, tenant, header.getAlg()))
                            .build();
            // parse checks the signature against that key and throws on a mismatch, which the
            // catch below turns into false.
            jwtParser.parse(token);
            return true;
        } catch (Exception e) {
            logger.error("Exception occurred while verifying token", e);
            return false;
        }
    }

    private VIDBJwtHeader getHeader(String headerEncoded) throws JsonProcessingException {
        return parse(headerEncoded, VIDBJwtHeader.class);
    }

    private VIDBJwtPayload getPayload(String payloadEncoded) throws JsonProcessingException {
        return parse(payloadEncoded, VIDBJwtPayload.class);
    }

    private <T> T parse(String decodedString, Class<T> clazz) throws JsonProcessingException {
        String payload = new String(decoder.decode(decodedString));
        return jsonMapper.readValue(payload, clazz);
    }

    private boolean isValid(VIDBJwtPayload payload, String hostname, int port, String tenant)
            throws CustomCertificateException, VIDBCustomException {
        String issuer = OIDCConfigurationProvider.getInstance().getOIDCConfiguration(hostname, port, tenant).getIssuer();
        // exp is in seconds, so the current milliseconds are divided by 1000. For example, exp
        // 1000 passes at 999500 ms (999 s) and at 1000999 ms (1000 s, since the check is
        // inclusive), but fails from 1001000 ms. The issuer must also equal the OIDC issuer,
        // ignoring case.
        return payload.getExp() >= (System.currentTimeMillis() / 1000)
                && payload.getIss().equalsIgnoreCase(issuer);
    }
}
