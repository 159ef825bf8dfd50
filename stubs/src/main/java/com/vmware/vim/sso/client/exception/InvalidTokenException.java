// Stand-in for com.vmware.vim.sso.client.exception.InvalidTokenException, part of the single sign-on client in com.vmware.vim.sso (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.sso.client.exception;

/** A token that cannot be read or is not trusted. */
public class InvalidTokenException extends SsoException {
    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }
}
