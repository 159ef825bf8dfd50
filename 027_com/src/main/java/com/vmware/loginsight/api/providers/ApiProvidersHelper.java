/*
 * Static helpers that API providers share for talking to the daemon service and reading cluster
 * configuration. A section is saved by rendering it to XML and sending it through the daemon's
 * Thrift stub, and certificates are added the same way. Failures are logged and turned into an
 * ApiProvidersException with an HTTP code and a generic message. raiseApiProvidersException builds
 * a fuller error body from an enum code and its errorsMap. Target lookups prefer load-balancer VIP
 * addresses and fall back to the master daemon host, then to this host's IP.
 */
package com.vmware.loginsight.api.providers;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.AddCACertRequest;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetMembersResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class ApiProvidersHelper {

    private static final Logger logger = CustomLogger.getLogger(ApiProvidersHelper.class);

    /**
     * Package name of CommonErrors, the same kind of prefix the error enums put in front of their
     * constant names.
     */
    public static final String DEFAULT_API_ERRORS_PACKAGE = CommonErrors.class.getPackage().getName();

    public static final String defaultInternalErrorMessage = "Failed to process request.";

    /*
    Saves a single configuration section through the daemon service.
     */
    public static void saveConfig(IConfigSectionHandler newConfig) throws ApiProvidersException {
        // The one section is wrapped in a list because ConfigWriter renders a list of sections
        // into a single XML blob; only this section is sent.
        try {
            List<IConfigSectionHandler> configsToSave = new ArrayList<>();
            configsToSave.add(newConfig);
            String xml = ConfigWriter.generateConfigXml(configsToSave, (Reader) null, true);
            SetConfigRequest configRequest = new SetConfigRequest().setConfigBlob(xml).setConfigGeneration(-42);
            DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE,
                    "setConfig");
            SetConfigResult configResult = stub.setConfig(configRequest);
            // A daemon-reported error is rethrown here so the single catch below logs it and, like
            // transport failures, maps it to INTERNAL_ERROR with a generic message.
            if (configResult.isSetError()) {
                throw new Exception(configResult.getError());
            }
        } catch (Exception e) {
            logger.error("Could not reconfigure section", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Could not save configuration");
        }
    }

    /**
     * Only MissingConfigurationException is translated to INTERNAL_ERROR. Whatever
     * getConfiguration returns, including null, is passed back unchanged, and other runtime
     * exceptions propagate.
     */
    public static <T extends IConfigSectionHandler> T loadConfig(Class<T> sectionClass) throws ApiProvidersException {
        T existingConfig = null;
        try {
            existingConfig = APIConfigManager.getInstance().getConfiguration(sectionClass);
        } catch (MissingConfigurationException e) {
            String msg = "Could not read configuration";
            logger.error(msg, e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, msg);
        }
        return existingConfig;
    }

    /**
     * Key names for the error-details map; toString gives the constant name, for example
     * "errorCode".
     */
    public enum ErrorDetailsFields {
        errorCode,
        errorMessage
    }

    /**
     * Throws an ApiProvidersException whose details map holds the inner error code:
     * "error-details": {"errorCode" : "..."}. When commonMessage is empty, the message is taken from errorsMap.
     */

    public static void raiseApiProvidersException(ApiProvidersException.HttpResponseCode httpCode,
                                                  ErrorBody.ErrorCode commonErrorCode,
                                                  String commonMessage,
                                                  Enum<?> innerErrorCode,
                                                  EnumMap<?, String> errorsMap) throws ApiProvidersException {
        // The inner enum itself is stored as the value, not a string. When the body is written
        // with Jackson, its text therefore comes from that enum's toValue.
        HashMap<String, Enum<?>> errorDetails = new HashMap<>();
        errorDetails.put(ErrorDetailsFields.errorCode.toString(), innerErrorCode);
        String errorMessage = commonMessage;
        // errorsMap is consulted only when commonMessage is empty, so a null map is tolerated when
        // a message is given. Example: an empty message with VSphereError.UNAUTHORIZED and
        // VSphereError.errorsMap yields "Invalid username or password."; a code missing from the
        // map yields a null message.
        if (StringUtils.empty(errorMessage)) {
            errorMessage = errorsMap.get(innerErrorCode);
        }
        // The method always ends by throwing and never returns normally, so callers can treat it
        // as a terminal step.
        throw new ApiProvidersException(httpCode,
                new ErrorBody(errorMessage, commonErrorCode,
                        errorDetails));
    }

    /**
     * Sends the certificate to the daemon as a Java-serialized object blob, under the given alias,
     * for the cluster CA trust store.
     */
    public static void acceptCert(X509Certificate certToAccept, String alias) throws ApiProvidersException {
        try {
            try (
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    ObjectOutputStream oOs = new ObjectOutputStream(os)
            ) {
                // The object is written before toByteArray is read. Try-with-resources closes both
                // streams before any exception reaches the outer catch.
                oOs.writeObject(certToAccept);
                AddCACertRequest request = new AddCACertRequest();
                request.setCertAlias(alias);
                request.setCertBlob(os.toByteArray());
                DaemonCommands.Iface client = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE,
                        "addClusterCACertificate");
                // The call's return value is not examined, so only an exception counts as failure.
                client.addClusterCACertificate(request);
            }
        } catch (Exception e) {
            logger.error("Failed to add certificate to trust store." + e.getMessage());
            // Every failure, including serialization, maps to SSL_CERTIFICATE_ERROR. Only the
            // exception message, not its stack trace, is logged.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR, "Failed to add certificate to trust store.");
        }
    }

    /**
     * Returns the master and the workers whose status is CONNECTED, with the master first.
     * Example: a CONNECTED master plus one CONNECTED worker and one worker with any other status
     * gives [master, that worker]. A failed getMembers result is thrown as TException.
     */
    public static java.util.List<StrataNodeInfo> getConnectedNodes(DistributedConfig distributedConfig)
            throws Exception {
        String masterNodeHostname = distributedConfig.getMasterDaemon().getHost();
        int masterNodePort = distributedConfig.getMasterDaemon().getPort();
        DaemonCommandsClientPools dccp = DaemonCommandsClientPools.getInstance();
        DaemonCommands.Iface masterStub;
        // With a configured master host, a pooled stub for that host and port is used; with a null
        // host, this node's local stub is queried instead.
        if(masterNodeHostname!=null){
            logger.info("Getting the stub for master node: "+masterNodeHostname+" : "+masterNodePort);
            dccp.create(masterNodeHostname, masterNodePort);
            masterStub = dccp.getClientStub(masterNodeHostname, masterNodePort);
        }else {
            masterStub = dccp.getLocalClientStub();
        }
        GetMembersResult members = masterStub.getMembers();
        if (!members.succeed) {
            String errorMsg = "Could not get cluster nodes information.";
            logger.warn(errorMsg + " " + members.getError());
            throw new TException(errorMsg);
        }
        List<StrataNodeInfo> connectedNodes = new ArrayList<>();
        if (members.getMaster().getStatus() == StrataNodeStatus.CONNECTED) {
            connectedNodes.add(members.getMaster());
        }
        for (StrataNodeInfo workerInfo : members.getWorkers()) {
            if (workerInfo.getStatus() == StrataNodeStatus.CONNECTED) {
                connectedNodes.add(workerInfo);
            }
        }
        return connectedNodes;
    }

    /**
     * Loads configuration data and returns list of Vip addresses
     *
     * @return list of Vip addresses followed by the master daemon address.
     * @throws ApiProvidersException
     */
    public static List<String> getVipAddresses() throws ApiProvidersException {
        List<String> vipAddresses = new ArrayList<>();
        try {
            LoadBalancerConfig lbc = APIConfigManager.getInstance().getLoadBalancerConfig();
            // Each VIP's address is added as-is, with no emptiness check, so the list holds one
            // entry per VIP plus one final master entry. Example: two VIPs and an empty master
            // host give [first VIP address, second VIP address, current host IP].
            for (VipConfig vipConfig : lbc.getVips()) {
                vipAddresses.add(vipConfig.getHighAvailabilityAddress());
            }
            //Adding master daemon address
            DistributedConfig distributedConfig = APIConfigManager.getInstance().getDistributedConfig();
            String hostOrIP = distributedConfig.getMasterDaemon().getHost();
            // An empty master host falls back to the IP that NetUtils reports for the current
            // host.
            if (StringUtils.empty(hostOrIP)) {
                hostOrIP = NetUtils.getIPForCurrentHost();
            }
            vipAddresses.add(hostOrIP);
        } catch (DistributedConfigException | MissingConfigurationException e) {
            // Configuration errors are logged at info level and surfaced only as the generic
            // internal-error message.
            logger.info("Could not get distributed configuration. " + e.getMessage());
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }
        return vipAddresses;
    }

    /**
     * Loads configuration data and returns first valid target
     *
     * @throws ApiProvidersException
     */
    public static String getValidTarget() throws ApiProvidersException {
        // validTarget starts empty, so with no VIPs at all the loop does nothing and the
        // master-host fallback below runs.
        String validTarget = "";
        try {
            LoadBalancerConfig lbc = APIConfigManager.getInstance().getLoadBalancerConfig();
            for (VipConfig vipConfig : lbc.getVips()) {
                validTarget = vipConfig.getHighAvailabilityAddress();
                // The loop stops at the first non-empty VIP address. Example: VIP addresses ""
                // then "lb" return "lb". If every VIP address is empty, validTarget stays empty
                // and the fallback applies.
                if (!StringUtils.empty(validTarget))
                    break;
            }
            //Falling back to master daemon if no VIP address is set
            if (StringUtils.empty(validTarget)) {
                DistributedConfig distributedConfig = APIConfigManager.getInstance().getDistributedConfig();
                validTarget = distributedConfig.getMasterDaemon().getHost();
                if (StringUtils.empty(validTarget)) {
                    validTarget = NetUtils.getIPForCurrentHost();
                }
            }

        } catch (DistributedConfigException | MissingConfigurationException e) {
            logger.info("Could not get distributed configuration. " + e.getMessage());
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }
        return validTarget;
    }
}
