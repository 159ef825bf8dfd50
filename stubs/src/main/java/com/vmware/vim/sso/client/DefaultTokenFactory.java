// Stand-in for com.vmware.vim.sso.client.DefaultTokenFactory, part of the single sign-on client in com.vmware.vim.sso (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads tokens from their XML form. */
public final class DefaultTokenFactory {
    private static final Pattern TOKEN = Pattern.compile(
            "<Assertion ID=\"([^\"]+)\"><Subject>([^<]*)</Subject><NotOnOrAfter>(\\d+)</NotOnOrAfter></Assertion>");
    private static final Set<String> ISSUED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private DefaultTokenFactory() {
    }

    /**
     * This stub ignores trustedRootCertificates and only matches the XML against TOKEN, so no
     * signature is checked, unlike the vendor's single sign-on client, which validates the token's
     * signature against those certificates.
     */
    public static SamlToken createToken(String tokenXml, X509Certificate... trustedRootCertificates)
            throws InvalidTokenException {
        Matcher m = tokenXml == null ? null : TOKEN.matcher(tokenXml.trim());
        if (m == null || !m.matches()) {
            throw new InvalidTokenException("Not a token");
        }
        return new Token(m.group(1), m.group(2), new Date(Long.parseLong(m.group(3))));
    }

    static SamlToken issue(String subject, Date expires) {
        Token token = new Token(UUID.randomUUID().toString(), subject, expires);
        ISSUED.add(token.toXml());
        return token;
    }

    static boolean isIssued(SamlToken token) {
        return token != null && ISSUED.contains(token.toXml());
    }

    private static final class Token implements SamlToken {
        private final String id;
        private final String subject;
        private final Date expires;

        Token(String id, String subject, Date expires) {
            this.id = id;
            this.subject = subject;
            this.expires = expires;
        }

        @Override
        public String getSubject() {
            return subject;
        }

        @Override
        public Date getExpirationTime() {
            return expires;
        }

        @Override
        public X509Certificate getConfirmationCertificate() {
            return null;
        }

        @Override
        public String toXml() {
            return "<Assertion ID=\"" + id + "\"><Subject>" + subject + "</Subject><NotOnOrAfter>"
                    + expires.getTime() + "</NotOnOrAfter></Assertion>";
        }
    }
}
