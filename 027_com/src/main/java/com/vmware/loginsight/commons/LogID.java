package com.vmware.loginsight.commons;

/**
 * Id of an imported log unit, stored as its decimal text in the unit's "__li_logid" attribute.
 */
public class LogID {
    private final long id;

    public LogID(long id) {
        this.id = id;
    }

    public static LogID fromString(String s) {
        return new LogID(Long.parseLong(s.trim()));
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
