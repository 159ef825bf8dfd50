/*
 * Normalizes a relative path by dropping one leading slash and turning null into empty. For
 * cross-module paths it also splits off the first segment as the module side.
 */
package com.vmware.loginsight.commons;

public class RelativePath {
	
	private String path;
	private String moduleSide;
	private boolean crossModule;
	
	public RelativePath(boolean isCross, String relativePath) {
		this.crossModule = isCross;
		if (relativePath == null) {
			relativePath = "";
		}

		if (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}

		this.path = relativePath;
		if(isCross) {
			// The first path segment names the module
			int idx = path.indexOf("/");
			// For example, cross "/mod/a/b" yields module "mod" and path "a/b", while cross "file"
			// has no slash, so the module is empty and the path stays "file".
			if(idx == -1) {
				moduleSide = "";
			} else {
				moduleSide = path.substring(0, idx);		
				path = path.substring(idx+1);
			}
		} else {
			this.path = relativePath;
			moduleSide = "";
		}
	}
	
	public String getPath() {
		return path;
	}
	
	public String getModuleSide() {
		return moduleSide;
	}
	
	public boolean isCrossModule() {
		return crossModule;
	}
}
