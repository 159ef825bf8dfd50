/*
 * Collects VIP dependencies in a list that add and merge keep free of entries already present,
 * using VipDependency equality.
 */
package com.vmware.loginsight.api.providers.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VipDependenciesResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<VipDependency> vipDependencies = new ArrayList<>();
	
	public void addVipDependency(VipDependency dependency) {
		if (dependency != null && !vipDependencies.contains(dependency)) {
			vipDependencies.add(dependency);
		}
	}
	
	/**
	 * Copies the incoming list, removes entries already held, then appends the rest. Existing
	 * order is kept and new items follow in their incoming order.
	 */
	public void merge(VipDependenciesResponse dependencies) {
		List<VipDependency> listCopy = new ArrayList<>(dependencies.getVipDependencies());
		listCopy.removeAll(this.vipDependencies);
		this.vipDependencies.addAll(listCopy);
	}

	/**
	 * Returns the live list, so changes made through it skip the duplicate check.
	 */
	public List<VipDependency> getVipDependencies() {
		return vipDependencies;
	}
	
	public boolean isEmpty(){
		return vipDependencies.size() == 0;
	}
}
