// Stand-in for the vCenter single sign-on administration client (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.binding.sso.admin;

/** The administration service's configuration; this stand-in sign-in service signs with no certificates. */
public class ConfigurationManagementService {
    public String[] getTrustedCertificates() {
        return new String[0];
    }
}
