/*
 * Pairs a dependency type with a hostname; equality on both is what lets the response list reject
 * repeats.
 */
package com.vmware.loginsight.api.providers.cluster;

import java.io.Serializable;

class VipDependency implements Serializable {
	
	enum Type {
		vSphere,
		vROPs,
		vIDM,
		vIDB
	}
	
	private Type dependencyType;
	private String hostname;
	
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	
	public String getHostname() {
		return hostname;
	}
	
	public void setDependencyType(Type dependencyType) {
		this.dependencyType = dependencyType;
	}
	
	public Type getDependencyType() {
		return dependencyType;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof VipDependency) {
			VipDependency that = (VipDependency) o;
			// Two entries are equal only when both their type and their hostname match.
			return this.dependencyType.equals(that.dependencyType) && this.hostname.equals(that.hostname);
		} else {
			return false;
		}
	}

}
