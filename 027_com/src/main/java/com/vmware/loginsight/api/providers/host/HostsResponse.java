/*
 * Holds one page of hosts for the API reply: the host entries plus the total, the effective
 * from..to range and the search term. HostsProvider fills it through setters and addHost. Each
 * HostInfo normally carries either a source path or a hostname.
 */
package com.vmware.loginsight.api.providers.host;

import java.io.Serializable;
import java.util.ArrayList;

public class HostsResponse implements Serializable {
	private static final long serialVersionUID = -2570270365076393374L;

	/**
	 * Starts empty, so a reply with no hosts serialises an empty list rather than null, unless
	 * setHosts replaces it.
	 */
	private ArrayList<HostInfo> hosts = new ArrayList<>();
	/**
	 * Exposed as "total" through getTotal and setTotal, despite the field name.
	 */
	private Integer count;
	private Integer from;
	private Integer to;
	private String searchTerm;

	public ArrayList<HostInfo> getHosts() {
		return hosts;
	}

	public void setHosts(ArrayList<HostInfo> hosts) {
		this.hosts = hosts;
	}

	public void addHost(HostInfo host) {
		hosts.add(host);
	}

	public Integer getTotal() {
		return count;
	}

	public void setTotal(Integer total) {
		this.count = total;
	}

	public Integer getFrom() {
		return from;
	}

	public void setFrom(Integer from) {
		this.from = from;
	}

	public Integer getTo() {
		return to;
	}

	public void setTo(Integer to) {
		this.to = to;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public static class HostInfo implements Serializable {
		private static final long serialVersionUID = -5949628529017346334L;

		private String sourcePath;
		private String hostname;
		private Long lastReceived;
		/**
		 * Set by HostsProvider to the entry's zero-based position in the page as text, for example
		 * "2" for the third host.
		 */
		private String sortOrder;

		public HostInfo() {
		}

		public HostInfo(String sourcePath, String hostname, Long lastReceived, String sortOrder) {
			this.sourcePath = sourcePath;
			this.hostname = hostname;
			this.lastReceived = lastReceived;
			this.sortOrder = sortOrder;
		}

		public String getSourcePath() {
			return sourcePath;
		}

		public void setSourcePath(String sourcePath) {
			this.sourcePath = sourcePath;
		}

		public String getHostname() {
			return hostname;
		}

		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		public Long getLastReceived() {
			return lastReceived;
		}

		public void setLastReceived(Long lastReceived) {
			this.lastReceived = lastReceived;
		}

		public String getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(String sortOrder) {
			this.sortOrder = sortOrder;
		}
	}
}
