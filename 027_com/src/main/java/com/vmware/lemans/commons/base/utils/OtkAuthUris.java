package com.vmware.lemans.commons.base.utils;

/**
 * Routes build on each other, so changing OTK_PREFIX moves them all, e.g. "/otk/v1/authn".
 */
public class OtkAuthUris {

    /**
     * Common prefix for all OTK based auth service routes.
     */
    public static final String OTK_PREFIX = "/otk";

    /**
     * OTK /v1 service route.
     */
    public static final String V1_PREFIX = OTK_PREFIX + "/v1";

    /**
     * OTK /v1/authn service route.
     */
    public static final String OTK_AUTHN = V1_PREFIX + "/authn";

    private OtkAuthUris() {}
}
