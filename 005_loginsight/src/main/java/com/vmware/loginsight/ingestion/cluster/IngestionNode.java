/*
 * Value type naming one peer by host address, daemon port, ingestion port and token. equals and
 * hashCode both use all four fields, so it can serve as a key in ClusterStateManager's maps and in
 * set differences.
 */
package com.vmware.loginsight.ingestion.cluster;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IngestionNode {
    public final String hostName;
    public final int daemonPort;
    public final int ingestionPort;
    public final String nodeToken;

    public IngestionNode(String hostName, int daemonPort, int ingestionPort, String nodeToken) {
        this.hostName = hostName;
        this.daemonPort = daemonPort;
        this.ingestionPort = ingestionPort;
        this.nodeToken = nodeToken;
    }
    
    @Override
    public int hashCode() {
    	// Uses the same four fields as equals, which keeps equal nodes on equal hash codes.
    	return new HashCodeBuilder(11, 31)
    			.append(hostName)
    			.append(daemonPort)
    			.append(ingestionPort)
    			.append(nodeToken)
    			.toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
       // Null and any non-IngestionNode compare unequal; a subclass instance passes the instanceof
       // test.
       if (obj == null || !(obj instanceof IngestionNode )) { return false; }
       if (obj == this) { return true; }
       IngestionNode other = (IngestionNode) obj;
       return new EqualsBuilder().
           append(hostName, other.hostName).
           append(daemonPort, other.daemonPort).
           append(ingestionPort, other.ingestionPort).
           append(nodeToken, other.nodeToken).
           isEquals();
    }

    @Override
    public String toString() {
    	return "IngestionNode [hostName=" + hostName 
    			+ ", daemonPort=" + daemonPort
    			+ ", ingestionPort=" + ingestionPort
    			+ ", nodeToken=" + nodeToken 
    			+ "]";
    }
    
}
