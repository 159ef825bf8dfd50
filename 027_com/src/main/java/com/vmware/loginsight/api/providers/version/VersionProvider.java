/*
 * Reports the product version and release name, optionally without authentication.
 * getVersionUnauthenticated consults the API server config and refuses with BAD_REQUEST when the
 * version API is configured to require authentication; otherwise it returns the same result as
 * getVersion.
 */
package com.vmware.loginsight.api.providers.version;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.VersionResponse;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.MissingConfigurationException;

public class VersionProvider {

	private static VersionProvider instance = null;

	public static synchronized VersionProvider getInstance() {
		if (instance == null) {
			instance = new VersionProvider();
		}
		return instance;
	}

	/**
	 * Both the version string and the release name must be non-empty; a missing default Version or
	 * an empty field yields INTERNAL_ERROR.
	 */
	public VersionResponse getVersion() throws ApiProvidersException {
		Version version = Version.getDefaultInstance();
		if (version != null) {
			String versionString = version.version();
			String releaseName = version.releaseName();
			if (StringUtils.notEmpty(versionString) && StringUtils.notEmpty(releaseName)) {
				return new VersionResponse(releaseName, versionString);
			}
		}

		throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, 
			"Could not retrieve version information.");
	}

	public VersionResponse getVersionUnauthenticated() throws ApiProvidersException{
		if(isVersionApiAuthenticated()){
			throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, 
					"This api is not enabled, please call the authenticated one");
		}
		return getVersion();
	}

	/**
	 * A missing API server config becomes INTERNAL_ERROR, so the unauthenticated call fails
	 * instead of defaulting either way.
	 */
	private boolean isVersionApiAuthenticated() throws ApiProvidersException{

		ApiServerConfig apiServerConfig;
		try {
			apiServerConfig = APIConfigManager.getInstance().getApiConfig();
		} catch (MissingConfigurationException e) {
			throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, 
					"Could not retrieve api server config.");
		}
		return apiServerConfig.isVersionApiAuthenticated();
	}
}
