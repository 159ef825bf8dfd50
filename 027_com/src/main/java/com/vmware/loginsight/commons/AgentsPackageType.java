/*
 * Maps a string, ignoring case, to one of the agent package kinds: contains checks that the name
 * is valid, and getByValue returns the matching constant or throws NotFoundException.
 */
package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.exceptions.NotFoundException;

import java.util.Locale;

public enum AgentsPackageType {
    MSI,
    DEB,
    RPM,
    BIN;

    public static boolean contains(String value) {
        if (StringUtils.notEmpty(value)) {
            // Upper-casing with Locale.ROOT lets "msi" match MSI whatever the default locale is.
            return org.apache.commons.lang3.EnumUtils.isValidEnum(AgentsPackageType.class, value.toUpperCase(Locale.ROOT));
        }
        else {
            return false;
        }
    }

    public static AgentsPackageType getByValue(String value) throws NotFoundException {
        if (contains(value)) {
            return org.apache.commons.lang3.EnumUtils.getEnum(AgentsPackageType.class, value.toUpperCase(Locale.ROOT));
        }
        else {
            throw new NotFoundException("Couldn't find enum by given string: " + value);
        }
    }
}
