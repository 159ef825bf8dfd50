/*
 * Turns a typed login into candidate (login, domain) pairs. Each '@' with a non-empty suffix gives
 * one pair, a split at the first backslash gives one, and a login with neither separator gets two
 * pairs built from the configured binding domain. The pairs are gathered in a set, so equal pairs
 * appear once.
 */
package com.vmware.loginsight.aaa.ad;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.config.ADAuthenticationConfig;

import java.util.Set;

public class ActiveDirectoryUserLoginParser {
    private final ADAuthenticationConfig authConfig;

    public ActiveDirectoryUserLoginParser(ADAuthenticationConfig authConfig) {
        this.authConfig = authConfig;
    }

    public Set<Pair<String,String>> parseUserLogin(String userLogin){
        Set<Pair<String,String>> candidates = new TinySet();
        // For each @ in the string, the whole login paired with the part after the @ is a candidate.
        parseUsingAtSeparator(userLogin, candidates);
        // If login and domain were provided using NET BIOS format, then we will have 1 iteration.
        parseUsingNetBiosSeparator(userLogin, candidates);

        // If the login contains neither '@' nor '\', no domain was present in the user login.
        // e.g. joe
        // When no domain is present use the binding domain
        if (!userLogin.contains("@") && !userLogin.contains("\\")){
            // The domain is read from the config on each call, so a later setAuthAdDomain on the
            // same config affects this parser.
            String bindingDomain = authConfig.getAuthAdDomain();
            candidates.add(new Pair<>(userLogin, bindingDomain));
            candidates.add(new Pair<>(userLogin + "@" + bindingDomain, bindingDomain));
        }
        return candidates;
    }

    /**
     * Every '@' is tried as the boundary, and the whole login is kept as the login part. Example:
     * "a@b@c" gives (a@b@c, b@c) and (a@b@c, c), while a trailing '@' adds nothing.
     */
    private void parseUsingAtSeparator(String userLogin, Set<Pair<String, String>> candidates) {
        int atIndex = userLogin.indexOf('@');
        while (atIndex >= 0) {
            String domain = userLogin.substring(atIndex + 1);
            // domain should not be empty
            if (!domain.isEmpty()) {
                candidates.add(new Pair<>(userLogin, domain));
            }
            atIndex = userLogin.indexOf('@', atIndex + 1);
        }
    }

    /**
     * Only the first backslash splits. Example: "CORP\joe" gives (joe, CORP), and nothing is added
     * when the text after the backslash is empty.
     */
    private void parseUsingNetBiosSeparator(String userLogin, Set<Pair<String, String>> candidates) {
        int backslashIndex = userLogin.indexOf('\\');
        if (backslashIndex >= 0) {
            String login = userLogin.substring(backslashIndex + 1);
            String domain = userLogin.substring(0, backslashIndex);
            if (!login.isEmpty()) {
                candidates.add(new Pair<>(login, domain));
            }
        }
    }
}
