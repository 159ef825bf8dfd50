// Stand-in for the ingest library's dataflow EventBatch (not on Maven Central): the events of one payload.
package com.vmware.ingestion.dataflow;

import java.util.ArrayList;

public class EventBatch extends ArrayList<Event> {
}
