/*
 * Response object carrying a public array of provider strings, with no logic.
 */
package com.vmware.loginsight.api;

public class AuthProvidersResponse
{
    public String[] providers;
}
