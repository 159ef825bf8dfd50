// Stand-in for com.vmware.vim.binding.sso.admin.ServiceContent, part of the single sign-on administration client in com.vmware.vim.binding (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** The administration service's entry points. */
public class ServiceContent {
    public ManagedObjectReference getConfigurationManagementService() {
        return new ManagedObjectReference("SsoAdminConfigurationManagementService",
                "configurationManagementService", null);
    }
}
