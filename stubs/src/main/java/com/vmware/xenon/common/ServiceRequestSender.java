// Stand-in for the Xenon service framework's ServiceRequestSender (the framework is not on Maven
// Central): anything that sends operations.
package com.vmware.xenon.common;

public interface ServiceRequestSender {
    void sendRequest(Operation op);
}
