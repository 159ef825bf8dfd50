/*
 * Holds the settings submitted for a remote identity-manager connection and checks them in two
 * modes. When saving, most fields are needed only if enabled is true. When testing a connection,
 * hostname, username and password are always needed. Both modes first run the field-level
 * ValidationErrors chain, and only if it passes do they reject a hostname that is a literal IP
 * address. Any failure raises one bad-request exception carrying the collected errors.
 */
package com.vmware.loginsight.api.providers.vidm;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

public class VIDMConfigRequest implements Serializable {
	private static final long serialVersionUID = -4188370503223251302L;
	/**
	 * Boxed, so it can be null when the field is absent from the request.
	 */
	private Boolean enabled;
	private String hostname;
	/**
	 * Starts at 443, but setPort(null) stores null and getPort returns it unchanged; unlike the
	 * vIDB request, no default is applied when the value is read.
	 */
	private Integer port = 443;
	private String tenant;
	private String username;
	private String password;
	private String redirectURL;
	/**
	 * Both boolean options start as FALSE, so a request that omits them reads as false, not null.
	 */
	private Boolean acceptCert = Boolean.FALSE;
    private Boolean ssoImitateAdUserLogin = Boolean.FALSE;

	public Boolean getAcceptCert() {
        return acceptCert;
    }

    public void setAcceptCert(Boolean acceptCert) {
        this.acceptCert = acceptCert;
    }

    public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

    public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public Boolean getSsoImitateAdUserLogin() {
        return ssoImitateAdUserLogin;
    }

    public void setSsoImitateAdUserLogin(Boolean ssoImitateAdUserLogin) {
        this.ssoImitateAdUserLogin = ssoImitateAdUserLogin;
    }

	/**
	 * Records a hostname error and returns false when the hostname is a valid IPv4 or IPv6 literal
	 * according to commons-validator; otherwise it returns true. The check runs only when test is
	 * true or the stored enabled flag is true, so a disabled saved config can keep an IP hostname.
	 */
	private boolean validateHostnameIsNotIp(ValidationErrors vErrors, boolean test) {
		// Because || short-circuits, getEnabled() is never read in test mode.
		boolean skipValidation = test || getEnabled();
		if (skipValidation && InetAddressValidator.getInstance().isValid(getHostname())) {
			vErrors.addError("hostname", CommonErrors.FieldErrors.FIELD_WRONG_TYPE_VALUE, "The hostname can't be an IP address", null);
			return false;
		}
		return true;
	}

	public void validateRequest() throws ApiProvidersException {
		// BooleanUtils.isTrue treats a null enabled as false, so a missing flag makes hostname,
		// username and password optional while enabled itself is still reported. Tenant is never
		// required in this mode, and the redirect URL check receives false instead of the enabled
		// flag.
		ValidationErrors vErrors = (new ValidationErrors())
                .requiredOf("enabled", Boolean.class, true)
				.hostname("hostname", BooleanUtils.isTrue(getEnabled()))
				.requiredOf("port", Integer.class, false)
                .requiredOf("tenant", String.class, false)
				.requiredOf("acceptCert", Boolean.class, false)
				.requiredOf("username", String.class, BooleanUtils.isTrue(getEnabled()))
				.isInSet("redirectURL", ApiProvidersHelper.getVipAddresses(), false, false)
                .requiredOf("password", String.class, BooleanUtils.isTrue(getEnabled()))
                .validate(this);
		if (!vErrors.hasErrors() && validateHostnameIsNotIp(vErrors, false)) {
			return;
		}
		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
	}

	public void validateTestRequest() throws ApiProvidersException {
	    // Enabled is not checked here, and hostname, username and password are always required, so
	    // a connection can be tested before it is enabled.
	    ValidationErrors vErrors = (new ValidationErrors())
				.hostname("hostname", true)
				.requiredOf("port", Integer.class, false)
				.requiredOf("tenant", String.class, false)
				.requiredOf("acceptCert", Boolean.class, false)
				.requiredOf("username", String.class, true)
				.isInSet("redirectURL", ApiProvidersHelper.getVipAddresses(), false, false)
				.requiredOf("password", String.class, true)
                .validate(this);
		// Passing true forces the IP check whatever the enabled flag holds.
		if (!vErrors.hasErrors() && validateHostnameIsNotIp(vErrors, true)) {
			return;
		}
		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
	}
}
