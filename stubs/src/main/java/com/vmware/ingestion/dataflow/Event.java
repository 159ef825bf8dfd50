// Stand-in for the ingest library's dataflow Event (not on Maven Central): one log event as field map.
package com.vmware.ingestion.dataflow;

import java.util.HashMap;

public class Event extends HashMap<String, Object> {
}
