/*
 * Reads and updates two stored configurations, the browser session timeout and the UI language,
 * through APIConfigManager. Each update fetches the current config object, changes one field from
 * the request and saves it with ApiProvidersHelper.saveConfig. Each read copies one field into a
 * response or request model. Every failure is logged with its own message and replaced by an
 * INTERNAL_ERROR ApiProvidersException carrying the same generic message, so callers see no
 * detail. These methods do not call the requests' validate methods.
 */
package com.vmware.loginsight.api.providers.uiConfig;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.config.BrowserSessionConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

/**
 * Provides read and update functionality for Ui Config models
 */
public class UiConfigProvider {

	/**
	 * This is the only message returned to callers for any failure in this class; the detail goes
	 * to the log.
	 */
	private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";
	private static final Logger logger = CustomLogger.getLogger(UiConfigProvider.class);
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static UiConfigProvider instance = null;

	public static UiConfigProvider getInstance() {
		if (instance == null) {
			instance = new UiConfigProvider();
		}
		return instance;
	}

	/**
	 * No check is made here, so whatever getTimeout returns is passed to the config; a request
	 * holding -1 stores -1.
	 */
	public void updateBrowserSessionConfig(BrowserSessionRequest request) throws ApiProvidersException {
		try {
			BrowserSessionConfig browserSessionConfig = (BrowserSessionConfig) APIConfigManager.getInstance().getConfiguration(BrowserSessionConfig.class);
			browserSessionConfig.setTimeout(request.getTimeout());
			ApiProvidersHelper.saveConfig(browserSessionConfig);
		} catch (MissingConfigurationException e) {
			logger.error("Failed to read browser session configuration.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		} catch (ApiProvidersException e) {
			logger.error("Failed to save browser session configuration.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		} catch (Exception e) {
			logger.error("Failed to process browser session configuration update.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

	/**
	 * Get browser session config
	 * 
	 * @return Browser session response model
	 * @throws ApiProvidersException
	 */
	public BrowserSessionResponse getBrowserSessionConfig() throws ApiProvidersException {
		// Any exception, including a missing configuration, ends as the same INTERNAL_ERROR.
		try {
			BrowserSessionConfig browserSessionConfig = (BrowserSessionConfig) APIConfigManager.getInstance().getConfiguration(BrowserSessionConfig.class);
			return new BrowserSessionResponse(browserSessionConfig.getTimeout());
		} catch (Exception e) {
			logger.error("Failed to read browser session configuration.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

	/**
	 * Performs the same read as getBrowserSessionConfig but wraps the stored timeout in a
	 * BrowserSessionRequest, so the result can be handled like an incoming request, for example
	 * passed to validate.
	 */
	public BrowserSessionRequest getBrowserSessionConfigRequest() throws ApiProvidersException {
		try {
			BrowserSessionConfig browserSessionConfig = (BrowserSessionConfig) APIConfigManager.getInstance().getConfiguration(BrowserSessionConfig.class);
			BrowserSessionRequest browserSessionRequest = new BrowserSessionRequest();
			browserSessionRequest.setTimeout(browserSessionConfig.getTimeout());
			return browserSessionRequest;
		} catch (Exception e) {
			logger.error("Failed to read browser session configuration.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

	/**
	 * Update language config
	 * 
	 * @param request
	 * @throws ApiProvidersException
	 */
	public void updateLanguageConfig(LanguageRequest request) throws ApiProvidersException {
		// Mirrors updateBrowserSessionConfig: alwaysUseEnglish is written to the englishOnly field
		// of LogUiConfig and saved, and the three catches log different messages but give one
		// response.
		try {
			LogUiConfig logUiConfig= (LogUiConfig) APIConfigManager.getInstance().getConfiguration(LogUiConfig.class);
			logUiConfig.setEnglishOnly(request.getAlwaysUseEnglish());
			ApiProvidersHelper.saveConfig(logUiConfig);
		} catch (MissingConfigurationException e) {
			logger.error("Failed to read language configuration.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		} catch (ApiProvidersException e) {
			logger.error("Failed to save language configuration.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		} catch (Exception e) {
			logger.error("Failed to process language configuration update.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

	/**
	 * Get language config
	 * 
	 * @return Ui language response model
	 * @throws ApiProvidersException
	 */
	public LanguageResponse getLanguageConfig() throws ApiProvidersException {
		// englishOnly is read back into the response's alwaysUseEnglish, so the stored name and
		// the API field name differ.
		try {
			LogUiConfig logUiConfig= (LogUiConfig) APIConfigManager.getInstance().getConfiguration(LogUiConfig.class);
			return new LanguageResponse(logUiConfig.getEnglishOnly());
		} catch (Exception e) {
			logger.error("Failed to read language configuration.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

	/**
	 * Works like getLanguageConfig but wraps the stored englishOnly value in a LanguageRequest.
	 */
	public LanguageRequest getLanguageConfigRequest() throws ApiProvidersException {
		try {
			LogUiConfig logUiConfig= (LogUiConfig) APIConfigManager.getInstance().getConfiguration(LogUiConfig.class);
			LanguageRequest languageRequest = new LanguageRequest();
			languageRequest.setAlwaysUseEnglish(logUiConfig.getEnglishOnly());
			return languageRequest;
		} catch (Exception e) {
			logger.error("Failed to read language configuration.", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

}
