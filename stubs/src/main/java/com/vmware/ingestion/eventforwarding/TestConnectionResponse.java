// Stand-in for the ingest library's eventforwarding TestConnectionResponse (not on Maven Central).
package com.vmware.ingestion.eventforwarding;

public class TestConnectionResponse {
    public int statusCode;
    public String response;
}
