// Stand-in for com.vmware.vim.binding.sso.admin.ConfigurationManagementService, part of the single sign-on administration client in com.vmware.vim.binding (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.binding.sso.admin;

/** The administration service's configuration; this stand-in sign-in service signs with no certificates. */
public class ConfigurationManagementService {
    public String[] getTrustedCertificates() {
        return new String[0];
    }
}
