/*
 * Checks that ThriftStructMaker builds an instance of the named struct class from a JSON object
 * whose keys match its fields, by comparing the result with a StatId built through its setters.
 */
package com.vmware.loginsight.lib.thrift;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.vmware.loginsight.stats.StatId;

import org.junit.Test;

public class ThriftStructMakerTest {

    @Test
    public void makesStructFromJson() throws Exception {
        Object made = new ThriftStructMaker().make(StatId.class.getName(),
                new JsonParser().parse("{\"statGroup\":\"g\",\"statType\":\"t\",\"statName\":\"n\"}").getAsJsonObject());
        assertEquals(new StatId().setStatGroup("g").setStatType("t").setStatName("n"), made);
    }
}
