// Stand-in for the Xenon service framework's ServerSentEvent (the framework is not on Maven Central):
// one event of a text/event-stream response.
package com.vmware.xenon.common;

public class ServerSentEvent {
    public String id;
    public String event;
    public String data;
    public Long retry;
}
