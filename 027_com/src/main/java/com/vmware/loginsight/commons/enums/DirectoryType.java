package com.vmware.loginsight.commons.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory that users and groups come from. The value is what the database stores, the name
 * what the API shows.
 */
public enum DirectoryType {
    AD(1, "AD"),
    VIDM(2, "VIDM"),
    VIDB(3, "VIDB");

    private final int value;
    private final String name;

    DirectoryType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Null or an unknown value gives null.
     */
    public static DirectoryType fromValue(Integer value) {
        if (value != null) {
            for (DirectoryType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Matches the name case-insensitively; null or an unknown name gives null.
     */
    public static DirectoryType fromName(String name) {
        for (DirectoryType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    public static List<String> directoryTypeNames() {
        List<String> names = new ArrayList<>();
        for (DirectoryType type : values()) {
            names.add(type.name);
        }
        return names;
    }
}
