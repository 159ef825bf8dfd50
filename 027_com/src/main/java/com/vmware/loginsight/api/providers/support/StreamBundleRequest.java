package com.vmware.loginsight.api.providers.support;

import java.util.List;

/**
 * Body of a streamed support bundle request: which nodes it covers (this one, or every node in the
 * cluster) and the manifests to collect; no manifests collects the default set.
 */
public class StreamBundleRequest {

    public enum Target {
        SINGLE,
        CLUSTER
    }

    private Target target;
    private List<String> manifests;

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public List<String> getManifests() {
        return manifests;
    }

    public void setManifests(List<String> manifests) {
        this.manifests = manifests;
    }
}
