/*
 * Collects per-item results of a batch configuration request as entries in multiStatus, along with
 * an overall status and info text.
 */
package com.vmware.loginsight.api.providers;

import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;

import java.io.Serializable;
import java.util.ArrayList;

public class BatchConfigResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * transient keeps the status out of Java serialization; the setStatus overloads fill it from
	 * either kind of code.
	 */
	public transient int status;
	private String info;
	private ArrayList<BatchResponseEntry> multiStatus;
	
	/**
	 * The list starts empty, so addResponse works without a prior setMultistatus.
	 */
	public BatchConfigResponse() {
		this.multiStatus = new ArrayList<BatchResponseEntry>();
	}

	public ArrayList<BatchResponseEntry> getMultistatus() {
		return this.multiStatus;
	}

	/**
	 * Stores the given list itself, so later addResponse calls append to the caller's list.
	 */
	public void setMultistatus(ArrayList<BatchResponseEntry> responses) {
		this.multiStatus = responses;
	}

	public void addResponse(String id, int status, String info) {
		this.multiStatus.add(new BatchResponseEntry(id, status, info));
	}

	public void addResponse(String configName, String id, int status, String info) {
		this.multiStatus.add(new BatchResponseEntry(configName, id, status, info));
	}

	public void setStatus(ApiProvidersException.HttpResponseCode httpResponse) {
		this.status = httpResponse.getStatusCode();
	}

	public void setStatus(ResponseCode responseCode) {
		this.status = responseCode.getValue();
	}

	public int getStatus() {
		return status;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
