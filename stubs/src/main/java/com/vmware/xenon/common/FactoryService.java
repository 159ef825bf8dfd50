// Stand-in for the Xenon service framework's FactoryService (the framework is not on Maven Central):
// creates documents of one kind; its peers are chosen by the default node selector.
package com.vmware.xenon.common;

public class FactoryService extends StatelessService {

    public static final String DEFAULT_NODE_SELECTOR = "/core/node-selectors/default";

    public String getPeerNodeSelectorPath() {
        return DEFAULT_NODE_SELECTOR;
    }
}
