// Stand-in for the Xenon service framework's Service (the framework is not on Maven Central): a
// handler of operations at a path.
package com.vmware.xenon.common;

public interface Service {

    enum Action {
        GET, POST, PATCH, PUT, DELETE, OPTIONS
    }

    enum ServiceOption {
        PERSISTENCE, OWNER_SELECTION, REPLICATION, IDEMPOTENT_POST
    }

    void handleRequest(Operation op);

    void authorizeRequest(Operation op);

    ServiceDocument getDocumentTemplate();

    String getSelfLink();

    void setSelfLink(String selfLink);

    void setHost(ServiceHost host);

    ServiceHost getHost();
}
