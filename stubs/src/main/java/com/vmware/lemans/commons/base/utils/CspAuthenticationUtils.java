// Stand-in for the gateway client library's CspAuthenticationUtils (not on Maven Central): reads the
// claims of a JWT without checking its signature.
package com.vmware.lemans.commons.base.utils;

import com.vmware.lemans.commons.base.model.CspAuthHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CspAuthenticationUtils {

    public static CspAuthHelper.CspTokenData decodeCspJwtToken(String token) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Not a JWT");
        }
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        return Utils.fromJson(claims, CspAuthHelper.CspTokenData.class);
    }
}
