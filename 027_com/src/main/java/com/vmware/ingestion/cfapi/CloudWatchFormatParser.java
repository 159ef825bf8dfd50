/*
 * Reads the whole CloudWatch Logs JSON document into memory through noggit's ObjectBuilder and
 * wraps it in a CloudWatchEventIterable. The top-level value is cast to a map, so it must be a
 * JSON object.
 */
package com.vmware.ingestion.cfapi;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.noggit.JSONParser;
import org.noggit.ObjectBuilder;

@SuppressWarnings({ "unchecked"})
public class CloudWatchFormatParser implements StructureParser {

    public CloudWatchFormatParser() {
    }

    @Override
    public EventIterable parse(final Reader reader) throws IOException {
        JSONParser parser = new JSONParser(reader);
        ObjectBuilder builder = new ObjectBuilder(parser);
        Map<String, Object> map = (Map<String, Object>) builder.getObject();
        return new CloudWatchEventIterable(map);
    }
}
