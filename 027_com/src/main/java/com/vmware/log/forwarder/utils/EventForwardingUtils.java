/*
 * Holds the transport kinds for event forwarding and parses a JSON array into Event objects.
 */
package com.vmware.log.forwarder.utils;

import com.google.gson.reflect.TypeToken;
import com.vmware.ingestion.dataflow.Event;
import com.vmware.xenon.common.Utils;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Utility class being used by EventForwarding service
 */
public class EventForwardingUtils {

    public static enum EndPointType {
        tcp,
        udp,
        unknown;
    }

    public static List<Event> stringToEventList(String json) {
        // The anonymous TypeToken subclass keeps the generic List<Event> type, so the parser
        // builds Event elements rather than untyped values.
        final Type type = new TypeToken<List<Event>>() {
        }.getType();
        return Utils.fromJson(json, type);
    }
}
