// Stand-in for the vCenter management client runtime (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.vmomi.core.types;

/** Loads the type information of the named binding packages. */
public final class VmodlContext {
    private VmodlContext() {
    }

    public static void initContext(String[] packages) {
    }
}
