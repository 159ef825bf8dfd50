/*
 * A serializable holder for a principal's name, node id, role, protected flag and certificate id,
 * all set once by the constructor; it declares no accessors.
 */
package com.vmware.loginsight.ingestion.nsx;

import java.io.Serializable;

public class NSXPrincipalIdentityObject implements Serializable {

    private String name;
    private String node_id;
    private String role;
    private boolean is_protected;
    private String certificate_id;

    public NSXPrincipalIdentityObject(String name, String node_id, String role, boolean is_protected, String certificate_id) {
        this.name = name;
        this.node_id = node_id;
        this.role = role;
        this.is_protected = is_protected;
        this.certificate_id = certificate_id;
    }

}
