/*
 * Holds one source path string, set either directly on the public field or through the
 * constructor.
 */
package com.vmware.loginsight.api.providers.config;

public class ImportConfigRequest {

	public String sourcePath;

	public ImportConfigRequest() {
	}

	public ImportConfigRequest(String sourcePath) {
		this.sourcePath = sourcePath;
	}
}
