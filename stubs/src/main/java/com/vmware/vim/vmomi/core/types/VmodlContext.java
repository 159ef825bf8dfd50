// Stand-in for com.vmware.vim.vmomi.core.types.VmodlContext, part of the management client runtime in com.vmware.vim.vmomi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.vmomi.core.types;

/** Loads the type information of the named binding packages. */
public final class VmodlContext {
    private VmodlContext() {
    }

    public static void initContext(String[] packages) {
    }
}
