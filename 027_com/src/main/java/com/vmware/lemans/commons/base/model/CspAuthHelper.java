package com.vmware.lemans.commons.base.model;

import java.util.List;

public class CspAuthHelper {

    /**
     * Field names follow the JWT claim names, so renaming one stops it from binding. As JWT times,
     * iat and exp count seconds since the epoch.
     */
    public static class CspTokenData {
        /** The time the token was issued. */
        public long iat;
        /** Expiration time. */
        public long exp;
        /** The principal that issued the token. */
        public String iss;
        /** Subject. */
        public String sub;
        /** The domain of the user. */
        public String domain;
        /** The username of the user. */
        public String username;
        /** List of permissions. */
        public List<String> perms;
        /** The context name. */
        public String context_name;
        /** Token identifier. */
        public String jti;
        /** Authorized party. */
        public String azp;
        /** Client ID. */
        public String cid;
    }

    /**
     * Fields follow the JWT header names alg, typ and kid.
     */
    public static class CspTokenHeaderData {
        /** Algorithm. */
        public String alg;
        /** Token type. */
        public String typ;
        /** Key ID. */
        public String kid;
    }
}
