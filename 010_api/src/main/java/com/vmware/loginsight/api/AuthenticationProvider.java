/*
 * Lists the supported authentication providers, each paired with the display name that fromName
 * matches against.
 */
package com.vmware.loginsight.api;

import java.util.Arrays;

public enum AuthenticationProvider
{
    LOCAL("Local"),
    AD("ActiveDirectory"),
    VIDM("vIDM");

    private final String name;

    AuthenticationProvider(String name)
    {
        this.name = name;
    }

    /**
     * Matches the display name exactly and case-sensitively, not the constant name:
     * ActiveDirectory gives AD, while AD or an unknown name makes get() throw
     * NoSuchElementException.
     */
    public static AuthenticationProvider fromName(String providerName)
    {
        return Arrays.stream(AuthenticationProvider.class.getEnumConstants())
                .filter(c -> c.getName().equals(providerName))
                .findFirst().get();
    }

    public String getName()
    {
        return name;
    }
}
