// Stand-in for com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory, part of the single sign-on client in com.vmware.vim.sso (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.SsoException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Gives the token service client. This stand-in signs users in itself: the accepted user names and
 * passwords are the entries of the properties file named by the system property {@code sso.users}
 * (none when it is unset); tokens are valid while they are unexpired and were issued here.
 */
public final class DefaultSecurityTokenServiceFactory {
    public static final String USERS_PROPERTY = "sso.users";

    private DefaultSecurityTokenServiceFactory() {
    }

    public static SecurityTokenService getSecurityTokenService(final SecurityTokenServiceConfig config) {
        return new SecurityTokenService() {
            @Override
            public SamlToken acquireToken(String userName, String password, TokenSpec tokenSpec)
                    throws SsoException {
                String expected = users().getProperty(userName);
                if (expected == null || password == null || !expected.equals(password)) {
                    throw new SsoException("Invalid credentials for " + userName);
                }
                Date expires = new Date(System.currentTimeMillis() + tokenSpec.getTokenLifetime() * 1000L);
                return DefaultTokenFactory.issue(userName, expires);
            }

            @Override
            public boolean validateToken(SamlToken token) {
                return DefaultTokenFactory.isIssued(token) && token.getExpirationTime().after(new Date());
            }
        };
    }

    private static Properties users() throws SsoException {
        Properties users = new Properties();
        String file = System.getProperty(USERS_PROPERTY);
        if (file == null) {
            return users;
        }
        try (InputStream in = new FileInputStream(file)) {
            users.load(in);
        } catch (IOException e) {
            throw new SsoException("Cannot read " + file + ": " + e.getMessage());
        }
        return users;
    }
}
