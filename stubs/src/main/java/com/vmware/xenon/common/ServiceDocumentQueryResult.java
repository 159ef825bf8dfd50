// Stand-in for the Xenon service framework's ServiceDocumentQueryResult (the framework is not on Maven
// Central): the links a listing or query found.
package com.vmware.xenon.common;

import java.util.ArrayList;
import java.util.List;

public class ServiceDocumentQueryResult extends ServiceDocument {
    public List<String> documentLinks = new ArrayList<>();
    public Long documentCount;
    public String nextPageLink;
}
