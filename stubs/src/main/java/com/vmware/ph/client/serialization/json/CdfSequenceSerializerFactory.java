/*
 * Stand-in for the phone-home client library's CdfSequenceSerializerFactory, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.serialization.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.ph.client.api.commondataformat.serialization.CdfSequenceSerializer;

import java.io.IOException;
import java.io.OutputStream;

public class CdfSequenceSerializerFactory {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static CdfSequenceSerializer createSerializer(OutputStream out) throws IOException {
        return new CdfSequenceSerializer(MAPPER.getFactory().createGenerator(out)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET));
    }
}
