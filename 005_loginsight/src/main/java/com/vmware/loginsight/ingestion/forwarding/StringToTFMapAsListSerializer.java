/*
 * Jackson serializer that writes a map of TransitField values as a JSON array of its values,
 * dropping the keys, in the order the map's values() returns them.
 */
package com.vmware.loginsight.ingestion.forwarding;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class StringToTFMapAsListSerializer extends JsonSerializer<Map<String, CFAPIForwarder.TransitField>> {

	@Override
	public void serialize(Map<String, CFAPIForwarder.TransitField> value, JsonGenerator jgen, SerializerProvider provider)
	        throws IOException {
		// we serialize this map as list of its values.
		jgen.writeObject(value.values());
	}

}
