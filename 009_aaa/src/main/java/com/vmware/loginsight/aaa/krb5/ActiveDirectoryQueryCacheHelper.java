/*
 * Refreshes the process-wide ActiveDirectoryQueryCache. It gathers every Active Directory domain
 * known locally, from stored users and from imported groups, then asks the directory for each
 * domain's NetBIOS name and alternate UPN suffixes and writes them into the cache. A storage error
 * while collecting domains stops the whole refresh, while a query error for one domain only skips
 * that domain.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.aaa.ad.ActiveDirectoryAuthenticator;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Set;

import org.apache.logging.log4j.Logger;

public class ActiveDirectoryQueryCacheHelper {

    private final DirectoryManager directoryManager;
    private final ADAuthenticationConfig authConfig;

    public ActiveDirectoryQueryCacheHelper(DirectoryManager directoryManager, ADAuthenticationConfig authConfig) {
        this.directoryManager = directoryManager;
        this.authConfig = authConfig;
    }

    /**
     * Registered under ActiveDirectoryAuthenticator's class, so these messages appear under that
     * logger's name rather than this class's.
     */
    private static final Logger logger = CustomLogger.getLogger(ActiveDirectoryAuthenticator.class);

    public void updateDomainCache() {
        logger.info("updating domain cache");

        ActiveDirectoryQueryCache cache = ActiveDirectoryQueryCache.getInstance();

        RBACUserDAO userDAO = new RBACUserDAO(directoryManager.makeAdProvider(authConfig));
        RBACADGroupDAO rbacAdGroupDAO = new RBACADGroupDAO(userDAO);

        Set<String> allDomains;
        try {
            allDomains = userDAO.getAllDomains(AuthenticationMethod.ACTIVE_DIRECTORY);
            // Domains from imported groups are merged into the user-domain set, and since it is a
            // Set a domain known from both sources is queried once.
            allDomains.addAll(rbacAdGroupDAO.getAllLocalDomains(DirectoryType.AD));
        } catch (CassandraException e) {
            logger.error("Error retrieving local AD domains.", e);
            // Returning here leaves every cache entry exactly as it was before the call.
            return;
        }

        // Built once, outside the loop, and reused for every domain.
        ActiveDirectoryQueryHelper queryHelper = makeQueryHelper();

        for (String adDomain : allDomains) {
            try {
                ActiveDirectoryQueryCache.DomainAttributes domainAttributes = queryHelper.getActiveDirectoryConfigurationAttributes(adDomain);
                cache.updateCache(adDomain, domainAttributes.getNetBiosDomain(), domainAttributes.getAlternateUpns());
            } catch (AuthenticationException e) {
                logger.warn("Cannot query for alternate upn suffixes or netbios name for domain " +
                            adDomain, e);
            }
        }
    }

    private ActiveDirectoryQueryHelper makeQueryHelper() {
        // Each call asks the manager for a new provider, separate from the one given to the DAO
        // above. The cast throws ClassCastException if the provider made for this config is not an
        // ActiveDirectoryQueryHelper.
        return (ActiveDirectoryQueryHelper) directoryManager.makeAdProvider(authConfig);
    }

}
