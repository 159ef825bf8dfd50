/*
 * Holds the enableAD flag, domain, server list, credentials and connection settings of a request,
 * and checks them in three ordered passes on one ValidationErrors object. Each pass returns early
 * on errors, so later passes can rely on what earlier ones checked. connType is kept as a string
 * that fromPortType and toPortType convert to and from AuthenticationAdPortType.
 */
package com.vmware.loginsight.api.providers.ad;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.AuthenticationAdPortType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ADConfigRequest implements Serializable {
	private static final long serialVersionUID = 2988533358485293768L;
    private Boolean enableAD;
    private String domain;
    private List<String> domainServers;
    private String username;
    private String password;
    private String connType;
    private Integer port;
    private Boolean sslOnly;
    /**
     * Starts as false, so a request built with the no-argument constructor has a value here; the
     * full constructor can still set it to null.
     */
    private Boolean acceptCert = false;

    public ADConfigRequest() {
    }

    public ADConfigRequest(Boolean enableAD, String domain, List<String> domainServers, String username,
			String password, String connType, Integer port, Boolean sslOnly, Boolean acceptCert) {
		super();
		this.enableAD = enableAD;
		this.domain = domain;
		this.domainServers = domainServers;
		this.username = username;
		this.password = password;
		this.connType = connType;
		this.port = port;
		this.sslOnly = sslOnly;
		this.acceptCert = acceptCert;
	}

	public Boolean isAcceptCert() {
		return acceptCert;
	}

	public void setAcceptCert(Boolean acceptCert) {
		this.acceptCert = acceptCert;
	}

    public Boolean getEnableAD() {
		return enableAD;
	}

	public void setEnableAD(Boolean enableAD) {
		this.enableAD = enableAD;
	}

	public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

	public List<String> getDomainServers() {
		return domainServers;
	}

	public void setDomainServers(List<String> domainServers) {
		this.domainServers = domainServers;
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

    public String getConnType() {
        return connType;
    }

    public void setConnType(String connType) {
        this.connType = connType;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getSslOnly() {
        return sslOnly;
    }

    public void setSslOnly(Boolean sslOnly) {
        this.sslOnly = sslOnly;
    }

    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors()
                .requiredOf("enableAD", Boolean.class, true)
                .validate(this);
        // Stopping here matters because the next passes unbox getEnableAD(), which would throw on
        // a null flag.
        if (vErrors.hasErrors()) {
            return vErrors;
        }
        vErrors.resetValidators();
        // Domain, username and password are required only when enableAD is true; connType is
        // checked against the three names that toPortType maps in the last pass.
        vErrors.requiredOf("domain", String.class, getEnableAD()).isListOfHostnames("domainServers", false, true)
                .requiredOf("acceptCert", Boolean.class, false)
                .requiredOf("username", String.class, getEnableAD()).requiredOf("password", String.class, getEnableAD())
                .isInSet("connType", Arrays.asList("STANDARD", "GLOBAL_CAT", "CUSTOM"), getEnableAD(), false)
                .validate(this);
        // Returning before the port pass keeps toPortType from seeing a connType outside the
        // allowed set.
        if (vErrors.hasErrors()) {
            return vErrors;
        }
        vErrors.resetValidators();
        // The port range applies only for a CUSTOM connection; for example connType "custom"
        // upper-cases to CUSTOM and gets checked, while "STANDARD" skips it. The null check keeps
        // toPortType from running on a missing connType.
        vErrors.range("port", 1, 65536,
                getEnableAD() && getConnType() != null && this.toPortType() == AuthenticationAdPortType.CUSTOM)
                .requiredOf("sslOnly", Boolean.class, false)
                .validate(this);
        return vErrors;
    }

	public String fromPortType(AuthenticationAdPortType adPortType) {
		// Overwrites connType as a side effect as well as returning it.
		this.connType = adPortType.toString();
		return this.connType;
	}

	public AuthenticationAdPortType toPortType() {
		// Upper-casing lets lower-case input match the enum names; a null connType or an unknown
		// name makes valueOf throw.
		return AuthenticationAdPortType.valueOf(StringUtils.upperCase(this.connType));
	}
}
