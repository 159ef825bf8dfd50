// Stand-in for the vCenter single sign-on administration client (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.binding.sso.admin;

/** The administration service's root object. */
public class ServiceInstance {
    public ServiceContent retrieveServiceContent() {
        return new ServiceContent();
    }
}
