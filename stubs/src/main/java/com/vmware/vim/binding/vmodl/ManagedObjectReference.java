// Stand-in for com.vmware.vim.binding.vmodl.ManagedObjectReference, part of the single sign-on administration client in com.vmware.vim.binding (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.binding.vmodl;

/** Names a server-side object: its type, its id and the server it lives on. */
public class ManagedObjectReference {
    /** The stand-in administration client hands out local objects, so the reference is not kept. */
    public ManagedObjectReference(String type, String value, String serverGuid) {
    }
}
