// Stand-in for the vCenter single sign-on administration client (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.binding.sso.version;

/** Marks the version of the administration API a client speaks. */
public final class version1 {
    private version1() {
    }
}
