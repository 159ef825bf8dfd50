// Stand-in for com.vmware.vim.binding.sso.admin.ServiceInstance, part of the single sign-on administration client in com.vmware.vim.binding (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.binding.sso.admin;

/** The administration service's root object. */
public class ServiceInstance {
    public ServiceContent retrieveServiceContent() {
        return new ServiceContent();
    }
}
