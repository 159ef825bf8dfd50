/*
 * Holds the VIP responses returned to callers; it starts empty and is filled through addVip or
 * replaced whole through setVips.
 */
package com.vmware.loginsight.api.providers.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VipListResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<VipGetResponse> vips = new ArrayList<>();

	public List<VipGetResponse> getVips() {
		return vips;
	}

	public void setVips(List<VipGetResponse> vips) {
		this.vips = vips;
	}

	public void addVip(VipGetResponse vip) {
		vips.add(vip);
	}

}
