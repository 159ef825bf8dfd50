package com.vmware.loginsight.api.providers.agent;

import java.io.Serializable;

/**
 * Body of an agents search: the criteria the agents' attributes must match, as agent groups use.
 */
public class AgentsRequest implements Serializable {

    private static final long serialVersionUID = -2418046392712870711L;

    private String criteria;

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }
}
