// Stand-in for the Xenon service framework's StatelessService (the framework is not on Maven
// Central): dispatches an operation to the handler of its action.
package com.vmware.xenon.common;

public class StatelessService implements Service {

    private String selfLink;
    private ServiceHost host;

    @Override
    public void handleRequest(Operation op) {
        switch (op.getAction()) {
            case GET:
                handleGet(op);
                break;
            case POST:
                handlePost(op);
                break;
            case PATCH:
                handlePatch(op);
                break;
            case PUT:
                handlePut(op);
                break;
            case DELETE:
                handleDelete(op);
                break;
            default:
                Operation.failActionNotSupported(op);
        }
    }

    public void handleGet(Operation get) {
        Operation.failActionNotSupported(get);
    }

    public void handlePost(Operation post) {
        Operation.failActionNotSupported(post);
    }

    public void handlePatch(Operation patch) {
        Operation.failActionNotSupported(patch);
    }

    public void handlePut(Operation put) {
        Operation.failActionNotSupported(put);
    }

    public void handleDelete(Operation delete) {
        delete.complete();
    }

    @Override
    public void authorizeRequest(Operation op) {
        op.complete();
    }

    @Override
    public ServiceDocument getDocumentTemplate() {
        ServiceDocument d = new ServiceDocument();
        d.documentSelfLink = selfLink;
        d.documentDescription = new ServiceDocumentDescription();
        return d;
    }

    @Override
    public String getSelfLink() {
        return selfLink;
    }

    @Override
    public void setSelfLink(String selfLink) {
        this.selfLink = selfLink;
    }

    @Override
    public void setHost(ServiceHost host) {
        this.host = host;
    }

    @Override
    public ServiceHost getHost() {
        return host;
    }
}
