/*
 * Plain mutable holder for a back-pressure flag, queue size and dropped-request count.
 */
package com.vmware.lemans.client;

public class BackPressureStatus {

	public boolean isActive;
	public int queueSize;
	public int numDroppedRequests;

}
