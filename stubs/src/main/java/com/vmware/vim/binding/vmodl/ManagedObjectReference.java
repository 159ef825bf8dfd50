// Stand-in for the vCenter single sign-on administration client (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.binding.vmodl;

/** Names a server-side object: its type, its id and the server it lives on. */
public class ManagedObjectReference {
    private final String type;
    private final String value;
    private final String serverGuid;

    public ManagedObjectReference(String type, String value, String serverGuid) {
        this.type = type;
        this.value = value;
        this.serverGuid = serverGuid;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getServerGuid() {
        return serverGuid;
    }
}
