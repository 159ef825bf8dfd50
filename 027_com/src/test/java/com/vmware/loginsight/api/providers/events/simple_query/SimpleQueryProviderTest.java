package com.vmware.loginsight.api.providers.events.simple_query;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import play.mvc.Result;

public class SimpleQueryProviderTest {

    /**
     * A search text with non-ASCII letters reaches the query as the user wrote it, in the path as in
     * the query string.
     */
    @Test
    public void decodesUtf8PathAndQueryValues() {
        SimpleQueryProvider provider = new SimpleQueryProvider() {
            @Override
            public Result ok(Object response) {
                return null;
            }
        };
        assertEquals(Arrays.asList("text", "CONTAINS", "caf\u00e9"),
                provider.queryParsePath("/api/v2/events/text/CONTAINS/caf%C3%A9", "/api/v[0-9]+/events"));
        assertEquals("caf\u00e9", provider.queryParseQuery("text=caf%C3%A9").get(0).getSecond());
    }
}
