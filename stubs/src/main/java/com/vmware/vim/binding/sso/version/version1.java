// Stand-in for com.vmware.vim.binding.sso.version.version1, part of the single sign-on administration client in com.vmware.vim.binding (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.binding.sso.version;

/** Marks the version of the administration API a client speaks. */
public final class version1 {
    private version1() {
    }
}
