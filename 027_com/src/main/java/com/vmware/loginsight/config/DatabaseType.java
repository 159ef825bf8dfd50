/*
 * Lists the supported database kinds; getDatabaseTypeFromString matches names case-insensitively,
 * so "MySQL" gives MYSQL, and returns null when nothing matches.
 */
package com.vmware.loginsight.config;

public enum DatabaseType {
    INTERNAL,
    MYSQL,
    ORACLE,
    HSQLDB,
    POSTGRESQL;

    public static DatabaseType getDatabaseTypeFromString(String typeString) {
        for (DatabaseType type : DatabaseType.values()) {
            if (type.toString().toLowerCase().equals(typeString.toLowerCase())) {
                return type;
            }
        }

        return null;
    }
}
