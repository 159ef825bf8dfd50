// Stand-in for com.vmware.vim.sso.client.SecurityTokenService, part of the single sign-on client in com.vmware.vim.sso (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.SsoException;

/** Issues tokens for user credentials and checks tokens it issued. */
public interface SecurityTokenService {
    SamlToken acquireToken(String userName, String password, TokenSpec tokenSpec) throws SsoException;

    boolean validateToken(SamlToken token) throws SsoException;
}
