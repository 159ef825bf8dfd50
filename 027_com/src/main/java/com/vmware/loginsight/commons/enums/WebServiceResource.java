/*
 * Maps web service resources to URL path segments and to unique names used for lookup.
 */
package com.vmware.loginsight.commons.enums;

public enum WebServiceResource {

	SEARCH("search"), 
	REPOSITORY("repository"),
	CODEPATTERNS("codepatterns"),
	INCONSISTENCIES("inconsistencies"), 
	PATCHES("patches"), 
	REPORT("report"), 
	RESOURCES("resources"), 
	UTIL("util"),
	DEBUG("debug"),
	LOGSEARCH("search"),
	PIQL("piql"),
	CATCH_ALL("__catch_all__");

	private String resourceUrl;

	private WebServiceResource(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	/**
	 * SEARCH and LOGSEARCH share the "search" URL, so the lower-cased constant name keeps them
	 * apart; CATCH_ALL uses its URL string instead.
	 */
	public String getUniqueName() {
		if (this == CATCH_ALL) {
			return CATCH_ALL.getResourceUrl();
		} else {
			return this.name().toLowerCase();
		}
	}

	/**
	 * Matches unique names with case sensitivity; null or unknown input returns null.
	 */
	public static WebServiceResource fromUniqueName(String uniqueName) {
		if (uniqueName != null) {
			for (WebServiceResource res : WebServiceResource.values()) {
				if (res.getUniqueName().equals(uniqueName)) {
					return res;
				}
			}
		}
		return null;
	}
}
