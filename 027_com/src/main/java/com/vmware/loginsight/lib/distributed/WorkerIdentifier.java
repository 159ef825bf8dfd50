/*
 * Wraps a worker's string id, which toString returns unchanged.
 */
package com.vmware.loginsight.lib.distributed;

public class WorkerIdentifier {

	public final String id;
	
	public WorkerIdentifier(String id) {
		this.id = id;
	}
	
	public String toString() {
		return id;
	}
}
