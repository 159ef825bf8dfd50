// Stand-in for com.vmware.vim.sso.client.exception.SsoException, part of the single sign-on client in com.vmware.vim.sso (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.sso.client.exception;

/** A failure reported by the sign-in service. */
public class SsoException extends Exception {
    private static final long serialVersionUID = 1L;

    public SsoException(String message) {
        super(message);
    }
}
