/*
 * Stand-in for the phone-home client library's CdfSequenceSerializer, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.commondataformat.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.io.IOException;
import java.util.Map;

/** Writes a payload as a JSON array of its resources; the stream stays open. */
public class CdfSequenceSerializer {
    private final JsonGenerator generator;

    public CdfSequenceSerializer(JsonGenerator generator) {
        this.generator = generator;
    }

    public static void serialize(Payload payload, CdfSequenceSerializer serializer) throws IOException {
        JsonGenerator g = serializer.generator;
        g.writeStartArray();
        for (Resource resource : payload.getResources()) {
            g.writeStartObject();
            g.writeStringField("@type", resource.getType());
            g.writeStringField("@id", resource.getId());
            for (Map.Entry<String, Object> attribute : resource.getAttributes().entrySet()) {
                g.writeObjectField(attribute.getKey(), attribute.getValue());
            }
            g.writeEndObject();
        }
        g.writeEndArray();
        g.flush();
    }
}
