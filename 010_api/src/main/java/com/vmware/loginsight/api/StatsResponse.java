/*
 * Stats reply naming a group, a type and a name, with StatData keyed by string.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.stats.StatData;

import java.util.Map;

public class StatsResponse {
    public String group;
    public String type;
    public String name;
    public Map<String, StatData> data;
}
