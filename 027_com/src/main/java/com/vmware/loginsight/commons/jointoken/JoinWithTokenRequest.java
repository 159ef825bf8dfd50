/*
 * A mutable holder for a join-with-token request that carries the worker's node info, the master's
 * node info and the join token. Its fields are public and can be set directly or through the
 * chained setters.
 */
package com.vmware.loginsight.commons.jointoken;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public class JoinWithTokenRequest {
	public StrataNodeInfo workerInfo;
	public StrataNodeInfo masterInfo;
	public String joinToken;

	public JoinWithTokenRequest() {
	}

	/**
	 * Builds new StrataNodeInfo objects with the copy constructor instead of sharing the source's
	 * objects. The token String is immutable and is shared, and fields unset in the source stay
	 * null.
	 */
	public JoinWithTokenRequest(JoinWithTokenRequest that) {
		if (that.isSetWorkerInfo()) {
			this.workerInfo = new StrataNodeInfo(that.workerInfo);
		}
		if (that.isSetMasterInfo()) {
			this.masterInfo = new StrataNodeInfo(that.masterInfo);
		}
		if (that.isSetJoinToken()) {
			this.joinToken = that.joinToken;
		}
	}

	public StrataNodeInfo getWorkerInfo() {
		return workerInfo;
	}

	/**
	 * Setters return this so calls can be chained. Passing null clears the field, which
	 * isSetWorkerInfo then reports as unset.
	 */
	public JoinWithTokenRequest setWorkerInfo(StrataNodeInfo workerInfo) {
		this.workerInfo = workerInfo;
		return this;
	}

	public boolean isSetWorkerInfo() {
		return this.workerInfo != null;
	}

	public StrataNodeInfo getMasterInfo() {
		return masterInfo;
	}

	public JoinWithTokenRequest setMasterInfo(StrataNodeInfo masterInfo) {
		this.masterInfo = masterInfo;
		return this;
	}

	public boolean isSetMasterInfo() {
		return this.masterInfo != null;
	}

	public String getJoinToken() {
		return joinToken;
	}

	public JoinWithTokenRequest setJoinToken(String joinToken) {
		this.joinToken = joinToken;
		return this;
	}

	public boolean isSetJoinToken() {
		return this.joinToken != null;
	}
}
