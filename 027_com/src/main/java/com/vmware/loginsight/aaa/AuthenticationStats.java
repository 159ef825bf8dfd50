/*
 * Records timings of three authentication steps, obtaining an LDAP context, running an LDAP search
 * and a Kerberos login, each under its own StatId. Each add method forwards to updateHistogram,
 * which only writes the stat name and the millisecond value to the info log, for example
 * "authentication-get-ldap-search-histogram:42ms". No histogram values are accumulated here.
 */
package com.vmware.loginsight.aaa;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.stats.StatId;

import org.apache.logging.log4j.Logger;

public class AuthenticationStats {
    private static final Logger                    logger                                           =
            CustomLogger.getLogger(AuthenticationStats.class);

    static ObjectMapper                            JSON_MAPPER                                      =
            new ObjectMapper();

    public static final String                     AUTHENTICATION_LDAP_CONTEXT_HISTOGRAM_NAME       =
            "authentication-get-ldap-context-histogram";
    /**
     * The three StatIds share the query helper's package name and simple class name and differ
     * only in the histogram name.
     */
    public static StatId                           AUTHENTICATION_LDAP_CONTEXT_HISTOGRAM_STAT_ID    =
            new StatId(ActiveDirectoryQueryHelper.class.getPackage().getName(),
                    ActiveDirectoryQueryHelper.class.getSimpleName(), AUTHENTICATION_LDAP_CONTEXT_HISTOGRAM_NAME);

    public static final String                     AUTHENTICATION_LDAP_SEARCH_HISTOGRAM_NAME        =
            "authentication-get-ldap-search-histogram";
    public static StatId                           AUTHENTICATION_LDAP_SEARCH_HISTOGRAM_STAT_ID     =
            new StatId(ActiveDirectoryQueryHelper.class.getPackage().getName(),
                    ActiveDirectoryQueryHelper.class.getSimpleName(), AUTHENTICATION_LDAP_SEARCH_HISTOGRAM_NAME);

    public static final String                     AUTHENTICATION_KRB_LOGIN_HISTOGRAM_NAME          =
            "authentication-get-krb-login-histogram";
    public static StatId                           AUTHENTICATION_KRB_LOGIN_HISTOGRAM_STAT_ID       =
            new StatId(ActiveDirectoryQueryHelper.class.getPackage().getName(),
                    ActiveDirectoryQueryHelper.class.getSimpleName(), AUTHENTICATION_KRB_LOGIN_HISTOGRAM_NAME);

    public static void addLdapContextTiming(long millis) {
        updateHistogram(AUTHENTICATION_LDAP_CONTEXT_HISTOGRAM_STAT_ID, millis);
    }

    public static void addLdapSearchTiming(long millis) {
        updateHistogram(AUTHENTICATION_LDAP_SEARCH_HISTOGRAM_STAT_ID, millis);
    }
    public static void addKrbLoginTiming(long millis) {
        updateHistogram(AUTHENTICATION_KRB_LOGIN_HISTOGRAM_STAT_ID, millis);
    }

    /**
     * Public so a timing can be logged against any StatId; the value is logged as given, without
     * range checks.
     */
    public static void updateHistogram(StatId statId, long millis) {
        logger.info(statId.getStatName() + ":" + millis + "ms");
    }
}
