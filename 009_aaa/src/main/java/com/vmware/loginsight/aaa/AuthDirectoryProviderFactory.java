/*
 * The directory providers DirectoryManager hands out: the AD query helper, the VIDM REST provider and
 * the VIDB SSO provider, each over its own authentication config.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper;
import com.vmware.loginsight.aaa.vidb.VIDBDirectoryProvider;
import com.vmware.loginsight.aaa.vidm.VIDMDirectoryProvider;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.DirectoryProvider;

public class AuthDirectoryProviderFactory extends DirectoryManager.DirectoryProviderFactory {

    @Override
    public DirectoryProvider makeAdProvider(ADAuthenticationConfig authConfig) {
        return new ActiveDirectoryQueryHelper(authConfig);
    }

    @Override
    public DirectoryProvider makeVidmProvider(VIDMAuthenticationConfig authConfig) {
        return new VIDMDirectoryProvider(authConfig);
    }

    @Override
    public DirectoryProvider makeVidbProvider(VIDBAuthenticationConfig authConfig) {
        return new VIDBDirectoryProvider(authConfig);
    }
}
