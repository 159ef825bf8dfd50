/*
 * Connects web-layer vSphere settings to the daemon's Thrift service. A VsphereCredential becomes
 * a Credentials plus an optional SyslogTarget, a stub from ThriftStubsRegistry runs
 * getVsphereHosts or configureVsphereHosts, and each returned Host is mapped to a VsphereEsxiHost.
 * A response whose error field is set becomes a RuntimeException, while transport failures
 * propagate as TException. Configuring reads the daemon's host list before it sends the request
 * and stops if that list is empty. Host messages are localized either with the default locale or
 * with whatever locale I18nUtil picks on its own.
 */
package com.vmware.loginsight.web.utilities;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.vsphere.config.ConfigureVsphereHostsRequest;
import com.vmware.loginsight.vsphere.config.ConfigureVsphereHostsResponse;
import com.vmware.loginsight.vsphere.config.Credentials;
import com.vmware.loginsight.vsphere.config.GetVsphereHostsRequest;
import com.vmware.loginsight.vsphere.config.GetVsphereHostsResponse;
import com.vmware.loginsight.vsphere.config.Host;
import com.vmware.loginsight.vsphere.config.SyslogTarget;
import com.vmware.loginsight.web.settings.VsphereEsxiConfigParams;
import com.vmware.loginsight.web.settings.VsphereEsxiHost;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;
import com.vmware.vipclient.i18n.util.LocaleUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class ConfigureEsxiHelper {

    private static final Logger logger = CustomLogger.getLogger(ConfigureEsxiHelper.class);

    public static List<VsphereEsxiHost> loadHosts(VsphereCredential credentials) throws TException {
        return loadHosts(credentials, false);
    }

    /**
     * The target address goes into the request only when the credential's target is non-empty;
     * otherwise the target is left null. withDefaultLocale decides how warning and error messages
     * are localized.
     */
    public static List<VsphereEsxiHost> loadHosts(VsphereCredential credentials, boolean withDefaultLocale) throws TException {
        GetVsphereHostsRequest request = new GetVsphereHostsRequest();
        request.setCredentials(convertCredentials(credentials));
        request.setTarget(getTarget(credentials));
        return convertHosts(getHosts(request), withDefaultLocale);
    }
    
    public static List<VsphereEsxiHost> configureVcenters(VsphereEsxiConfigParams params) throws TException, Exception {
    	return configureVcenters(params, false, false);
    }

    /**
     * The request never forces a reload, and ignoreProtoConflict is passed through unchanged; the
     * result is built from the hosts the daemon returns after configuring.
     */
    public static List<VsphereEsxiHost> configureVcenters(VsphereEsxiConfigParams params, boolean withDefaultLocale, boolean ignoreProtoConflict) throws TException, Exception {
        Credentials credentials = convertCredentials(params.getCredential());
        
        ConfigureVsphereHostsRequest request = new ConfigureVsphereHostsRequest();
        request.setIgnoreProtoConflict(ignoreProtoConflict);
        request.setAlwaysReload(false);
        request.setCredentials(credentials);
        
        boolean all = params.getConfigureAllHosts();
        request.setAllHosts(all);
        List<String> hostnamesToConfigure = params.getHosts();
        // Selected names are matched against the daemon's full host list, so unknown names are
        // dropped silently. For example, names ["a","c"] against daemon hosts a and b send only a.
        // If the name list is null, no host list is set.
        if (!all && hostnamesToConfigure != null) {
            List<Host> hosts = new ArrayList<Host>(hostnamesToConfigure.size());
            for (Host host : getHosts(new GetVsphereHostsRequest(credentials))) {
                if (hostnamesToConfigure.contains(host.getHost())) {
                	hosts.add(host);
                }
            }
            
            request.setHosts(hosts);
        }

        // This second fetch guards both configuring and unconfiguring: with no ESXi hosts the
        // method throws before the configure call is made.
        List<Host> esxiHosts = getHosts(new GetVsphereHostsRequest(credentials));
        if(esxiHosts.isEmpty()) {
            logger.warn("No ESXi hosts are available to be configured.");
            throw new Exception("vCenter does not have any ESXi hosts");
        }
        request.setConfigure(params.getConfigure());
        SyslogProtocol protocol = null;
    	String requestSyslogProtocol = params.getSyslogProtocol();
   		// If there is syslog protocol property set in request configuration
    	if (requestSyslogProtocol != null && !requestSyslogProtocol.isEmpty()) {
    		protocol = getSyslogProtocolFromString(requestSyslogProtocol);
   		}
   		// If protocol is not set in request, try to get protocol stored in credential
   		else if (params.getCredential() != null) {
   			protocol = params.getCredential().getSyslogProtocol();
   		}
   		request.setTransport(protocol != null ? protocol.toTransport() : SyslogProtocol.getDefault().toTransport());
        request.setTarget(getTarget(params.getCredential()));

        String configAction = params.getConfigure() ? "Configuring" : "Unconfiguring";
        logger.info(configAction + " ESXi hosts with target: " + getTarget(params.getCredential()));
        
        // thrift stub
        DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "configureVsphereHosts");
        // A set error field is rethrown as a RuntimeException, so no partial host list is
        // returned.
        ConfigureVsphereHostsResponse response = stub.configureVsphereHosts(request);
        if (response.isSetError()) {
            throw new RuntimeException(response.getError());
        }
        return convertHosts(response.getHosts(), withDefaultLocale);
    }
    
    /**
     * The credential must be non-null because its target is read directly; null means no syslog
     * target is sent.
     */
    private static SyslogTarget getTarget(VsphereCredential credential) {
    	if(StringUtils.notEmpty(credential.getTarget())) {
    		return new SyslogTarget().setAddress(credential.getTarget());
    	}
    	return null;
    }

    /**
     * The error field is checked before the host list is read, so an error response never yields a
     * list.
     */
    private static List<Host> getHosts(GetVsphereHostsRequest request) throws TException {
        // thrift stub
        DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "getVsphereHosts");
        GetVsphereHostsResponse response = stub.getVsphereHosts(request);
        if (response.isSetError()) {
            throw new RuntimeException(response.getError());
        }
        return response.getHosts();
    }

    /**
     * The password is put into the request in unencrypted form.
     */
    private static Credentials convertCredentials(VsphereCredential credentials) {
        Credentials result = new Credentials();
        result.setHost(credentials.getHostname());
        result.setUsername(credentials.getUsername());
        result.setPassword(credentials.unencryptedPassword());
        return result;
    }

    /**
     * configured and syslogProtocol are assigned only when the Host sets them, otherwise
     * VsphereEsxiHost keeps its own values. supported and connected are stored inverted as
     * unsupported and disconnected. Error and warning are kept both as parsed code/params pairs
     * and as localized text.
     */
    private static VsphereEsxiHost convertHost(Host host, boolean withDefaultLocale) {
        VsphereEsxiHost result = new VsphereEsxiHost();
        result.setHostname(host.getHost());
        result.setOs(host.getOs());
        result.setVersion(host.getVersion());
        result.setBuild(host.getBuild());
        if (host.isSetConfigured()) {
            result.setConfigured(host.isConfigured());
        }
        result.setUnsupported(!host.isSupported());
        if (host.isSetProtocol()) {
            result.setSyslogProtocol(SyslogProtocol.forTransport(host.getProtocol().getTransport()));
        }
        result.setErrorDetails(VsphereEsxiHost.CodeParamsPair.fromJson(host.getError()));
        result.setWarningDetails(VsphereEsxiHost.CodeParamsPair.fromJson(host.getWarning()));
        if(withDefaultLocale) { // localize messages with the default locale
            result.setWarning(I18nUtil.decodeKey(host.getWarning(), LocaleUtility.defaultLocale));
            result.setError(I18nUtil.decodeKey(host.getError(), LocaleUtility.defaultLocale));
        }
        else {
            result.setWarning(I18nUtil.decodeKey(host.getWarning()));
            result.setError(I18nUtil.decodeKey(host.getError()));
        }
        result.setDisconnected(!host.isConnected());
        return result;
    }
    
        

    /**
     * Host order is kept, and the list is presized to the input size.
     */
    private static List<VsphereEsxiHost> convertHosts(List<Host> hosts, boolean withDefaultLocale) {
        List<VsphereEsxiHost> result = new ArrayList<>(hosts.size());
        for (Host host : hosts) {
            result.add(convertHost(host, withDefaultLocale));
        }
        return result;
    }

	/**
	 * Matching ignores case because the name is upper-cased before valueOf. Null, empty or unknown
	 * names return null, and only unknown ones log a warning.
	 */
	public static SyslogProtocol getSyslogProtocolFromString(String syslogProtocolName) {
		SyslogProtocol protocol = null;
		if (syslogProtocolName != null && !syslogProtocolName.isEmpty()) {
			try {
				protocol = SyslogProtocol.valueOf(syslogProtocolName.toUpperCase());
			}
			catch (IllegalArgumentException ex) {
				logger.warn("Cannot identify Syslog Protocol from string: " + syslogProtocolName);
			}
		}
		return protocol;
	}
    
    
    
}
