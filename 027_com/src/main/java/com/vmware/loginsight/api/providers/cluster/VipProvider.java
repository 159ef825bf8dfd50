/*
 * Manages the cluster's high-availability virtual IPs for the API layer: listing, reading, adding,
 * editing and deleting them, along with their address-based tags and the integrations that depend
 * on them. Every operation starts by rebuilding a LoadBalancerConfig through
 * getLoadBalancerConfig, edits its VIP set in memory and then persists it with
 * ApiProvidersHelper.saveConfig. Tagging lives in a separate TaggingConfig that is loaded and
 * saved on its own. A VIP's canonical IP doubles as its UUID everywhere, so lookups, responses and
 * error details all key on that string. Reads also call the load balancer Thrift service for live
 * status, and deletion can re-point the VIDM authentication redirect URL through redirectURL.
 */
package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.aaa.vidb.common.VIDBUrlHelper;
import com.vmware.loginsight.aaa.vidm.OAuthClient;
import com.vmware.loginsight.aaa.vidm.VIDMConnector;
import com.vmware.loginsight.api.errors.vip.VipError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.TaggingRuleType;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.tagging.TaggingRule;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.TaggingConfig;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetMembersResult;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.loadbalancer.GetClusterLeaderRequest;
import com.vmware.loginsight.loadbalancer.GetClusterLeaderResponse;
import com.vmware.loginsight.loadbalancer.LeadershipStatus;
import com.vmware.loginsight.loadbalancer.LoadBalancerService;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.config.UIConfigManager;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Provides list of high-availability virtual IP addresses, add, edit and delete configured VIPs.
 */
public class VipProvider {
    private static final Logger logger = CustomLogger.getLogger(VipProvider.class);
    /**
     * Shared audit sink; add, edit and delete each write one entry, and only after their changes
     * have been saved.
     */
    private static final AuditLogger auditLogger = new AuditLogger();
    /**
     * Timeout handed to ThriftStubsRegistry.getClientStub for the getClusterLeader call that fills
     * in each VIP's status.
     */
    private static final int TIMEOUT = 2000;

    /**
     * Each message text serves both as the log prefix and as the ApiProvidersException message,
     * while the VipErrorDetail carries the structured error code and subject.
     */
    private final String ERROR_VIP_NOT_FOUND = "VIP with specified UUID was not found";
    private final String ERROR_VIP_HAS_DEPENDENCY = "VIP is currently used in a vSphere/VMware Aria Operations Integration, vIDM configuration or VMware SSO (vIDB) configuration";
    private final String ERROR_VIP_EXISTS = "VIP with specified IP/FQDN already exists";
    private static final String ERROR_VIP_IP_UNAVAILABLE = "IP address not available. It is already held by another host in the network";
    private static final String ERROR_VIP_ADD_NETWORK = "Failed to find appropriate network interface for the IP address";
    private static final String ERROR_VIP_TAGGING_ADD = "Failed to add tagging for VIP";

    /**
     * Lazily created shared instance; getInstance and setInstance both synchronize on the class,
     * so the null check and the assignment cannot interleave.
     */
    private static VipProvider instance = null;

    public static synchronized VipProvider getInstance() {
        if (instance == null) {
            instance = new VipProvider();
        }
        return instance;
    }

    /**
     * Replaces the shared instance outright; passing null makes the next getInstance build a fresh
     * VipProvider.
     */
    public static synchronized void setInstance(VipProvider provider) {
        instance = provider;
    }

    // Load {@link LoadBalancerConfig} from UI config and overlay the values from API config.
    private LoadBalancerConfig getLoadBalancerConfig() throws ApiProvidersException, ConfigurationException {
        LoadBalancerConfig loadBalancerConfig;

        // The UI copy is the base object that gets returned and later saved; only the fields
        // copied below come from the API-side config, and any others keep their UI values.
        loadBalancerConfig = UIConfigManager.getLoadBalancerConfig();
        LoadBalancerConfig configFromApiManager = ApiProvidersHelper.loadConfig(LoadBalancerConfig.class);
        loadBalancerConfig.setLeadershipLeaseRenewalSecs(configFromApiManager.getLeadershipLeaseRenewalSecs());
        loadBalancerConfig.setHighAvailabilityEnabled(configFromApiManager.getHighAvailabilityEnabled());
        loadBalancerConfig.setValidateVipSameSubnet(configFromApiManager.getValidateVipSameSubnet());
        loadBalancerConfig.setGratuitousArpIntervalMinutes(configFromApiManager.getGratuitousArpIntervalMinutes());
        loadBalancerConfig.setKeyspace(configFromApiManager.getKeyspace());
        loadBalancerConfig.setLayer4Enabled(configFromApiManager.getLayer4Enabled());
        loadBalancerConfig.setLeadershipLeaseSecs(configFromApiManager.getLeadershipLeaseSecs());
        loadBalancerConfig.setNoLeaderAlertWindowMinutes(configFromApiManager.getNoLeaderAlertWindowMinutes());
        loadBalancerConfig.setLayer4VipOffloadEnabled(configFromApiManager.getLayer4VipOffloadEnabled());
        loadBalancerConfig.setHighAvailabilityFQDN(configFromApiManager.getHighAvailabilityFQDN());
        loadBalancerConfig.setHighAvailabilityIP(configFromApiManager.getHighAvailabilityIP());
        // Rebuilt as a TreeSet, so VipConfig's natural ordering decides both the iteration order
        // (which later picks the first FQDN for redirects) and which entries count as duplicates.
        // Entries with an empty HA IP are dropped because that IP serves as the VIP's UUID.
        Set<VipConfig> vips = new TreeSet<>();
        for(VipConfig vip : configFromApiManager.getVips()) {
            if(!vip.getHighAvailabilityIP().isEmpty()) {
                vips.add(vip);
            }
        }

        loadBalancerConfig.setVips(vips);

        return loadBalancerConfig;
    }


    /**
     * Adds a virtual IP address.
     * @param request  vip add request body
     * @param executor user performing the change
     * @return Returns VIP UUID
     */
    public VipAddResponse addVip(VipAddRequest request, RBACUser executor) throws ApiProvidersException, ConfigurationException {
        // The private addVip mutates this set in place, so saving loadBalancerConfig afterwards
        // persists the new entry.
        LoadBalancerConfig loadBalancerConfig = getLoadBalancerConfig();
        Set<VipConfig> vips = loadBalancerConfig.getVips();

        // Validation, the network probe and the tagging save all happen in this call. Any failure
        // throws before the load balancer config is saved, but the tagging config has already been
        // saved by the time it returns.
        String uuid = addVip(request, vips);

        // Adding any VIP switches high availability on; deleteVip switches it off again when the
        // last VIP is removed.
        if(vips.size() > 0) {
            loadBalancerConfig.setHighAvailabilityEnabled(true);
        }

        ApiProvidersHelper.saveConfig(loadBalancerConfig);
        auditLogger.logAudit("Added Virtual IP address '" + request.getIp() + "'", executor);
        return new VipAddResponse(uuid);
    }

    /**
     * Checks run in a fixed order: the interface lookup in getVipConfig (BAD_REQUEST), the
     * duplicate check (FORBIDDEN), then the network probe (FORBIDDEN). An address on no local
     * subnet is therefore rejected before any network traffic. The returned UUID is the
     * canonicalized IP, which may differ in text from request.getIp().
     */
    private String addVip(VipAddRequest request, Set<VipConfig> vips) throws ApiProvidersException {
        VipConfig newVip = getVipConfig(request);
        if(vipExists(request, vips)) {
            logger.error(ERROR_VIP_EXISTS + ": " + request.getIp());
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.EXISTS, request.getIp()), ERROR_VIP_EXISTS);
        }

        // Runs only after the duplicate check, so an address that is already known reports EXISTS
        // rather than IP_UNAVAILABLE.
        if (!isIpAvailableInNetwork(newVip)) {
            logger.error(ERROR_VIP_IP_UNAVAILABLE + ": " + request.getIp());
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.IP_UNAVAILABLE, request.getIp()), ERROR_VIP_IP_UNAVAILABLE);
        }
        vips.add(newVip);
        updateTagging(request.getIp(), request.getTagsAsString());
        return newVip.getHighAvailabilityIP();
    }

    /**
     * Asks NetUtils whether another host already holds this IP on the VIP's interface. An
     * IOException during the probe counts as available, so the add goes ahead when the probe
     * itself cannot run.
     */
    private boolean isIpAvailableInNetwork(VipConfig vip) {
        try {
            return NetUtils.isIpAvailable(vip.getHighAvailabilityIP(), vip.getNetworkInterface());
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Rejects addresses already used by a cluster node or by an existing VIP. With more than one
     * daemon configured, the request IP and FQDN are both compared with every node's host string;
     * on a single node only this host's IP is compared. Each VIP then matches on IP, or on FQDN
     * only when that VIP's FQDN is non-empty, so two VIPs without FQDNs ('' and '') do not
     * collide.
     */
    private boolean vipExists(VipAddRequest request, Set<VipConfig> vips) {
        List<DaemonInfo> infoList = UIConfigManager.getDistributedConfig().getDaemons();
        if (infoList.size() > 1) {
            for (DaemonInfo info : infoList) {
                if (Objects.equals(info.getHost(), request.getIp()) || Objects.equals(info.getHost(), request.getFqdn())) {
                    return true;
                }
            }
        } else {
            if (Objects.equals(NetUtils.getIPForCurrentHost(), request.getIp())) {
                return true;
            }
        }
        for(VipConfig vip : vips) {
            if(Objects.equals(vip.getHighAvailabilityIP(), request.getIp()) || (Objects.equals(vip.getHighAvailabilityFQDN(), request.getFqdn()) && StringUtils.notEmpty(vip.getHighAvailabilityFQDN()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Edits a virtual IP address specified in the path.
     * @param uuid UUID of the VIP
     * @param editRequest new FQDN and tags
     * @param executor user performing the change
     */
    public void editVip(String uuid, VipEditRequest editRequest, RBACUser executor) throws ApiProvidersException, ConfigurationException {
        LoadBalancerConfig loadBalancerConfig = getLoadBalancerConfig();
        Set<VipConfig> vips = loadBalancerConfig.getVips();
        // The UUID is matched against each VIP's HA IP.
        VipConfig vip = getVipByUUID(uuid, vips);
        if (vip != null) {
            String fqdn = editRequest.getFqdn();
            // Only a non-null FQDN that differs from the stored one triggers a rename. Null leaves
            // the FQDN unchanged, while an empty string clears it, because getVipByFqdn never
            // matches an empty name.
            if(fqdn != null && !fqdn.equals(vip.getHighAvailabilityFQDN())) {
                // A rename is refused while integrations reference the VIP. This public overload
                // reloads the load balancer config to resolve the UUID again.
                if(!getVipDependencies(uuid).isEmpty()) {
                    logger.error(ERROR_VIP_HAS_DEPENDENCY + ": " + uuid);
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.HAS_DEPENDENCY, uuid), ERROR_VIP_HAS_DEPENDENCY);
                } else if (getVipByFqdn(fqdn, vips) != null) {
                    logger.error(ERROR_VIP_EXISTS + ": " + fqdn);
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.EXISTS, uuid), ERROR_VIP_EXISTS);
                } else {
                    vip.setHighAvailabilityFQDN(editRequest.getFqdn());
                    // The load balancer config is saved only on an FQDN change; tag-only edits are
                    // persisted through updateTagging instead.
                    ApiProvidersHelper.saveConfig(loadBalancerConfig);
                }
            }
            // Runs even when the FQDN is unchanged, replacing the VIP's tag rule whenever tags
            // were sent.
            updateTagging(vip.getHighAvailabilityIP(), editRequest.getTagsAsString());
            auditLogger.logAudit("Updated Virtual IP address '" + vip.getHighAvailabilityIP() + "'", executor);
        } else {
            logger.error(ERROR_VIP_NOT_FOUND + ": " + uuid);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.NOT_FOUND, uuid), ERROR_VIP_NOT_FOUND);
        }
    }

    /**
     * Replaces the VIP's INCOMING_ADDRESS_BASED_TAGGING rule by removing the old one and then
     * adding a new one. Null tags leave tagging untouched, but an empty string still replaces the
     * rule. The first rule whose identifier NetUtils.equalIPs treats as the same address is
     * removed from the loaded list. addNewTagging then saves the whole TaggingConfig once,
     * persisting the removal and the addition together.
     */
    private void updateTagging(String ip, String tags) throws ApiProvidersException {
        if(tags == null) {
            return;
        }
        TaggingConfig taggingConfig = ApiProvidersHelper.loadConfig(TaggingConfig.class);
        List<TaggingRule> incomingTaggingRules = taggingConfig.getTaggingRules().get(TaggingRuleType.INCOMING_ADDRESS_BASED_TAGGING);
        // When no rules of this type exist yet there is nothing to remove, but addNewTagging still
        // adds one.
        if(incomingTaggingRules != null) {
            TaggingRule taggingRuleToRemove = null;
            for (TaggingRule rule : incomingTaggingRules) {
                if (NetUtils.equalIPs(rule.getIndentifier(), ip)) {
                    taggingRuleToRemove = rule;
                    break;
                }
            }
            if (taggingRuleToRemove != null) {
                incomingTaggingRules.remove(taggingRuleToRemove);
            }
        }
        addNewTagging(ip, tags, taggingConfig);
    }

    /**
     * Builds the new rule and saves the config. Any failure, including one from saveConfig, is
     * reported as INTERNAL_ERROR with TAGGING_ADD detail.
     */
    private void addNewTagging(String ip, String newTag, TaggingConfig taggingConfig)
            throws ApiProvidersException {
        TaggingRule newTaggingRule = new TaggingRule();
        try {
            newTaggingRule.setTags(newTag);
            newTaggingRule.setIndentifier(ip);
            newTaggingRule.setTaggingRuleType(TaggingRuleType.INCOMING_ADDRESS_BASED_TAGGING);
            taggingConfig.addTagingRule(newTaggingRule);
            ApiProvidersHelper.saveConfig(taggingConfig);
        } catch (Exception e) {
            logger.error(ERROR_VIP_TAGGING_ADD + ": " + ip);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.TAGGING_ADD, ip), ERROR_VIP_TAGGING_ADD);
        }
    }
    /**
     * Gets high-availability VIP by it's UUID specified in the path.
     * @param uuid UUID of the VIP
     * @return Returns the single high-availability VIP
     */
    public VipGetResponse getVip(String uuid) throws ApiProvidersException, ConfigurationException {
        // Reads go through the same merged config as writes, so a VIP with an empty HA IP is never
        // found.
        Set<VipConfig> vips = loadVips();
        VipConfig vip = getVipByUUID(uuid, vips);
        if (vip != null) {
            return getVipResponse(vip);
        } else {
            logger.error(ERROR_VIP_NOT_FOUND + ": " + uuid);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.NOT_FOUND, uuid), ERROR_VIP_NOT_FOUND);
        }
    }

    /**
     * Gets the list of configured high-availability virtual IP addresses.
     * @return Returns list of high-availability VIPs. Each VIP includes UUID, IP, FQDN, tags and status.
     */
    public VipListResponse getVips() throws ApiProvidersException, ConfigurationException {
        // With no VIPs the response stays empty instead of failing.
        VipListResponse vipResponse = new VipListResponse();
        Set<VipConfig> vips = loadVips();
        if(vips != null && !vips.isEmpty()) {
            for (VipConfig vip : vips) {
                vipResponse.addVip(getVipResponse(vip));
            }
        }
        return vipResponse;
    }

    /**
     * Each VIP triggers its own TaggingConfig load and its own getClusterLeader call, so listing N
     * VIPs costs N of each.
     */
    private VipGetResponse getVipResponse(VipConfig vip) {
        VipGetResponse vipInfo = new VipGetResponse();
        vipInfo.setIp(vip.getHighAvailabilityIP());
        vipInfo.setFqdn(vip.getHighAvailabilityFQDN());
        // UUID and IP carry the same value; getVipByUUID relies on this.
        vipInfo.setUuid(vip.getHighAvailabilityIP());
        addTaggingInfoToResponse(vipInfo);
        addStatusInfoToResponse(vipInfo);
        return vipInfo;
    }

    /**
     * Tags come from the first rule whose identifier string exactly equals the VIP's IP. If
     * tagging cannot be loaded or no rule matches, the tags stay unset.
     */
    private void addTaggingInfoToResponse(VipGetResponse vipInfo) {
        List<TaggingRule> incomingTaggingRules = loadTaggings();
        if(incomingTaggingRules != null) {
            for (TaggingRule rule : incomingTaggingRules) {
                if (Objects.equals(rule.getIndentifier(), vipInfo.getIp())) {
                    vipInfo.setTags(rule.getTags());
                    break;
                }
            }
        }
    }

    private Set<VipConfig> loadVips() throws ApiProvidersException, ConfigurationException {
        LoadBalancerConfig loadBalancerConfig = getLoadBalancerConfig();
        return loadBalancerConfig.getVips();
    }

    /**
     * Returns null when the tagging config fails to load or holds no
     * INCOMING_ADDRESS_BASED_TAGGING entry, so callers must check for null.
     */
    private List<TaggingRule> loadTaggings() {
        List<TaggingRule> incomingTaggingRules = null;
        try {
            TaggingConfig taggingConfig = ApiProvidersHelper.loadConfig(TaggingConfig.class);
            incomingTaggingRules = taggingConfig.getTaggingRules().get(TaggingRuleType.INCOMING_ADDRESS_BASED_TAGGING);
        } catch (ApiProvidersException e) {
            logger.error("Failed to load tagging information");
        }
        return incomingTaggingRules;
    }

    /**
     * Derives the VIP's status from the load balancer's view of leadership. A failed RPC or an
     * unsuccessful response leaves the status UNKNOWN. LEADER_EXISTS gives AVAILABLE only when the
     * leader owns the HA IP and UNAVAILABLE otherwise; NO_LEADER gives UNAVAILABLE; anything else
     * gives UNKNOWN. For example, a leader that is present but has isOwnsHaIp false reports
     * UNAVAILABLE.
     */
    private void addStatusInfoToResponse(VipGetResponse vipInfo) {
        VipGetResponse.HaVipStatus status = VipGetResponse.HaVipStatus.UNKNOWN;
        GetClusterLeaderResponse response = null;

        try {
            LoadBalancerService.Iface stub = (LoadBalancerService.Iface) ThriftStubsRegistry.getClientStub(
                    ServiceName.LOAD_BALANCER_SERVICE, "getClusterLeader",
                    TIMEOUT);
            response = stub.getClusterLeader(new GetClusterLeaderRequest());
        } catch (TException e) {
            logger.error("Failed to get cluster leader response from load balancer service.", e);
            logger.error("Vip list will not contain vip status information.");
        }

        if((response != null) && response.isSuccess()) {
            // The per-VIP entry in vipToLeadershipStatus is looked up by the VIP's IP string.
            LeadershipStatus leadershipStatus = response.vipToLeadershipStatus.get(vipInfo.getIp());
            // A VIP missing from the reply keeps the UNKNOWN status.
            if (leadershipStatus != null)
            switch (leadershipStatus.getLeadershipStatus()) {
                case LEADER_EXISTS: {
                    if (leadershipStatus.isOwnsHaIp()) {
                        status = VipGetResponse.HaVipStatus.AVAILABLE;
                    } else {
                        status = VipGetResponse.HaVipStatus.UNAVAILABLE;
                    }
                }
                break;

                case NO_LEADER: {
                    status = VipGetResponse.HaVipStatus.UNAVAILABLE;
                }
                break;

                case UNKNOWN:
                default:
                    status = VipGetResponse.HaVipStatus.UNKNOWN;
            }
        } else {
            logger.error("Cluster leader response is invalid.");
        }
        vipInfo.setStatus(status);
    }

    /**
     * Compares the single VropsConfig target with target, ignoring case. A match is reported with
     * the config's location as hostname; otherwise it returns null, meaning no dependency.
     */
    private VipDependency checkVropsTargets(String target) throws ApiProvidersException {
        VropsConfig vropsConfig = ApiProvidersHelper.loadConfig(VropsConfig.class);
        String currentTarget = vropsConfig.getTarget();
        if (currentTarget.equalsIgnoreCase(target)) {
            VipDependency dependencyResponse = new VipDependency();
            dependencyResponse.setDependencyType(VipDependency.Type.vROPs);
            dependencyResponse.setHostname(vropsConfig.getLocation());
            return dependencyResponse;
        }
        return null;
    }

    private VipDependency checkVidmTargets(String target) throws ApiProvidersException {
        try {
            AuthenticationConfig authenticationConfig = ApiProvidersHelper.loadConfig(AuthenticationConfig.class);
            String redirectUrl = authenticationConfig.getVIDMAuthConfig().getAuthVIDMRedirectUrl();
            URI uri = new URI(redirectUrl);
            String domain = uri.getHost();
            if (domain == null) {
                return null;
            }
            redirectUrl = domain.startsWith("www.") ? domain.substring(4) : domain;
            if (redirectUrl.equalsIgnoreCase(target)) {
                String hostname = authenticationConfig.getVIDMAuthConfig().getAuthVIDMDomain();
                VipDependency dependencyResponse = new VipDependency();
                dependencyResponse.setDependencyType(VipDependency.Type.vIDM);
                dependencyResponse.setHostname(hostname);
                return dependencyResponse;
            }
        } catch (URISyntaxException e) {
            return null;
        }

        return null;
    }

    /**
     * Uses the same host comparison as checkVidmTargets, but on the full redirect URL that
     * VIDBUrlHelper builds from the client redirect setting. The reported hostname comes from the
     * VIDB config.
     */
    private VipDependency checkVidbTargets(String target) throws ApiProvidersException {
        AuthenticationConfig authenticationConfig = ApiProvidersHelper.loadConfig(AuthenticationConfig.class);
        VIDBAuthenticationConfig vidbAuthConfig = authenticationConfig.getVIDBAuthConfig();
        try {
            URI uri = new URI(VIDBUrlHelper.getFullRedirectUrl(vidbAuthConfig.getClientRedirectUrl()));
            String domain = uri.getHost();
            if (domain == null) {
                return null;
            }
            String redirectUrl = domain.startsWith("www.") ? domain.substring(4) : domain;
            if (redirectUrl.equalsIgnoreCase(target)) {
                VipDependency dependencyResponse = new VipDependency();
                dependencyResponse.setDependencyType(VipDependency.Type.vIDB);
                dependencyResponse.setHostname(vidbAuthConfig.getHostname());
                return dependencyResponse;
            }
        } catch (URISyntaxException e) {
            logger.info("URISyntaxException in checkVidbTargets for {}", vidbAuthConfig.getClientRedirectUrl());
            return null;
        }

        return null;
    }

    /**
     * Unlike the single-target checks, several VsphereConfig credentials can point at the VIP, so
     * every case-insensitive match is collected.
     */
    private VipDependenciesResponse checkVsphereTargets(String target) throws ApiProvidersException {

        VipDependenciesResponse dependencyList = new VipDependenciesResponse();

        VipDependency dependencyResponse;
        VsphereConfig vsphereConfig = ApiProvidersHelper.loadConfig(VsphereConfig.class);
        for(VsphereCredential vc : vsphereConfig.getCredentials()) {
            String currentTarget = vc.getTarget();
            if (currentTarget.equalsIgnoreCase(target)) {
                dependencyResponse = new VipDependency();
                dependencyResponse.setDependencyType(VipDependency.Type.vSphere);
                dependencyResponse.setHostname(vc.getHostname());
                dependencyList.addVipDependency(dependencyResponse);
            }
        }
        return dependencyList;
    }

    /**
     * Deletes high-availability VIP with the specified UUID. If vSphere/VMware Aria Operations configuration, vIDM authentication configuration or VIDB configuration that uses the VIP exists, deletion is not allowed.
     * @param uuid UUID of the VIP
     * @param executor user performing the change
     */
    public void deleteVip(String uuid, RBACUser executor) throws ApiProvidersException, ConfigurationException {
        LoadBalancerConfig loadBalancerConfig = getLoadBalancerConfig();
        Set<VipConfig> vips = loadBalancerConfig.getVips();
        VipConfig vipToRemove = getVipByUUID(uuid, vips);

        if (vipToRemove != null) {
            // The steps run in order: dependency check (CONFLICT), removal from the set, high
            // availability disabled when the set becomes empty, tagging rule deleted and saved,
            // load balancer config saved, then redirectURL. Tagging is persisted before the load
            // balancer config. Redirect failures are only logged, so they never undo the deletion.
            if(!getVipDependencies(vipToRemove).isEmpty()) {
                logger.error(ERROR_VIP_HAS_DEPENDENCY + ": " + uuid);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.HAS_DEPENDENCY, uuid), ERROR_VIP_HAS_DEPENDENCY);
            }
            vips.remove(vipToRemove);
            if(vips.isEmpty()) {
                loadBalancerConfig.setHighAvailabilityEnabled(false);
            }
            deleteTaggingRule(vipToRemove.getHighAvailabilityIP());
            ApiProvidersHelper.saveConfig(loadBalancerConfig);
            // Must follow the removal so that getRedirectUrl sees only the remaining VIPs.
            redirectURL(vipToRemove, vips);
            auditLogger.logAudit("Deleted Virtual IP address '" + vipToRemove.getHighAvailabilityIP() + "'", executor);
            return;
        }
        logger.error(ERROR_VIP_NOT_FOUND + ": " + uuid);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.NOT_FOUND, uuid), ERROR_VIP_NOT_FOUND);
    }

    /**
     * Gets the list of dependencies of a high-availability virtual IP address.
     * @param uuid	UUID of a high-availability VIP
     * @return Returns list of vSphere, VMware Aria Operations, vIDM and vIDB configurations that use the VIP.
     */
    public VipDependenciesResponse getVipDependencies(String uuid) throws ApiProvidersException, ConfigurationException {
        LoadBalancerConfig loadBalancerConfig = getLoadBalancerConfig();
        Set<VipConfig> vips = loadBalancerConfig.getVips();
        VipConfig vip = getVipByUUID(uuid, vips);
        if (vip == null) {
            logger.error(ERROR_VIP_NOT_FOUND + ": " + uuid);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.NOT_FOUND, uuid), ERROR_VIP_NOT_FOUND);
        }
        return getVipDependencies(vip);
    }

    /**
     * Each integration is checked against both getHighAvailabilityAddress() and the HA IP, since a
     * configuration may refer to the VIP by either string. vSphere results arrive as lists to
     * merge; the other checks give a single entry or null.
     */
    private VipDependenciesResponse getVipDependencies(VipConfig vip) throws ApiProvidersException {
        VipDependenciesResponse dependencyListResponse = new VipDependenciesResponse();

        dependencyListResponse.merge(checkVsphereTargets(vip.getHighAvailabilityAddress()));
        dependencyListResponse.merge(checkVsphereTargets(vip.getHighAvailabilityIP()));

        dependencyListResponse.addVipDependency(checkVropsTargets(vip.getHighAvailabilityAddress()));
        dependencyListResponse.addVipDependency(checkVropsTargets(vip.getHighAvailabilityIP()));

        dependencyListResponse.addVipDependency(checkVidmTargets(vip.getHighAvailabilityAddress()));
        dependencyListResponse.addVipDependency(checkVidmTargets(vip.getHighAvailabilityIP()));

        dependencyListResponse.addVipDependency(checkVidbTargets(vip.getHighAvailabilityAddress()));
        dependencyListResponse.addVipDependency(checkVidbTargets(vip.getHighAvailabilityIP()));

        return dependencyListResponse;
    }

    // Updates the vIDM redirect URL after a VIP has been removed
    private void redirectURL(VipConfig vipToRemove, Set<VipConfig> vips) {
        try {
            AuthenticationConfig authConfig = ApiProvidersHelper.loadConfig(AuthenticationConfig.class);

            VIDMAuthenticationConfig vidmConfig = authConfig.getVIDMAuthConfig();

            String currentRedirectURL = vidmConfig.getAuthVIDMRedirectUrl();
            // Substring test: the redirect counts as affected when its text contains the removed
            // VIP's address anywhere.
            boolean changeVIDMRedirectUrl = currentRedirectURL.contains(vipToRemove.getHighAvailabilityAddress());

            // An empty result means nothing needs to change; the auth config is still saved
            // afterwards.
            String redirectUrl = getRedirectUrl(changeVIDMRedirectUrl, vips);

            if (!redirectUrl.isEmpty()) {
                resetRedirectURL(vidmConfig, redirectUrl);
            }
            ApiProvidersHelper.saveConfig(authConfig);
        } catch (Exception e) {
            logger.error("Unable to change redirect URL of Workspace ONE Access. Please reconfigure it manually. ", e);
        }
    }

    /**
     * Matches the identifier by exact string, unlike updateTagging, which uses equalIPs. The
     * method returns right after removing, so the for-each loop never continues over the modified
     * list, which would throw ConcurrentModificationException. Nothing is saved when no rule
     * matches.
     */
    private void deleteTaggingRule(String ip) throws ApiProvidersException {
        TaggingConfig taggingConfig = ApiProvidersHelper.loadConfig(TaggingConfig.class);
        List<TaggingRule> incomingTaggingRules = taggingConfig.getTaggingRules().get(TaggingRuleType.INCOMING_ADDRESS_BASED_TAGGING);
        if(incomingTaggingRules != null && !incomingTaggingRules.isEmpty()) {
            for (TaggingRule rule : incomingTaggingRules) {
                if(Objects.equals(ip, rule.getIndentifier())) {
                    incomingTaggingRules.remove(rule);
                    ApiProvidersHelper.saveConfig(taggingConfig);
                    return;
                }
            }
        }
    }

    /**
     * Chooses the new redirect host. With no VIPs left it uses the cluster master's host from the
     * local daemon's getMembers, or this host's IP when that host is empty. If VIPs remain and the
     * redirect was affected, it takes the first VIP in set order with a non-empty FQDN; otherwise
     * it returns ''. For example, remaining VIPs with FQDNs '' and 'b.local' give 'b.local'.
     */
    private String getRedirectUrl(boolean changeVIDMRedirectUrl, Set<VipConfig> vips) throws TException {
        String newRedirectURL = "";
        if (vips.isEmpty()) {
            changeVIDMRedirectUrl = true;
            GetMembersResult membersResponse = DaemonCommandsClientPools.getInstance().getLocalClientStub().getMembers();
            newRedirectURL = membersResponse.getMaster().getHost();
            if(StringUtils.empty(newRedirectURL)) {
                newRedirectURL = NetUtils.getIPForCurrentHost();
            }
        } else if (changeVIDMRedirectUrl) {
            for (VipConfig vip : vips) {
                if (StringUtils.notEmpty(vip.getHighAvailabilityFQDN())) {
                    newRedirectURL = vip.getHighAvailabilityFQDN();
                    break;
                }
            }
        }
        return newRedirectURL;
    }

    /**
     * Does nothing when VIDM authentication is disabled. Otherwise it builds the login URL on the
     * secure web UI port, leaving the port out when it is 443 (port 9543 yields
     * NetUtils.httpsURL(addr, 9543) followed by '/login'). It then recreates the OAuth client for
     * that URL and stores the new client id, secret and redirect URI in the config, which the
     * caller saves.
     */
    private void resetRedirectURL(VIDMAuthenticationConfig config, String redirectAddr) throws Exception {
        if(!config.isEnabled()) {
            return;
        }
        int port = UIConfigManager.getLogUiConfig().getWebuiSecurePort();
        String liURL = port == 443
                ? NetUtils.httpsURL(redirectAddr)
                : NetUtils.httpsURL(redirectAddr, port);
        String newLoginUrl = liURL + "/login";
        OAuthClient newClient = VIDMConnector.reCreateOAuthClient(config, newLoginUrl);
        config.setAuthVIDMClientId(newClient.getClientId());
        config.setAuthVIDMClientSecret(newClient.getSecret());
        config.setAuthVIDMRedirectUrl(newClient.getRedirectUri());
    }

    /**
     * The UUID is the VIP's HA IP, so this is an exact string match on the stored canonical IP; a
     * null or empty set gives null.
     */
    private VipConfig getVipByUUID(String uuid, Set<VipConfig> vips) {
        if(vips != null && !vips.isEmpty()) {
            for (VipConfig vip : vips) {
                if (Objects.equals(uuid, vip.getHighAvailabilityIP())) {
                    return vip;
                }
            }
        }
        return null;
    }

    /**
     * An empty or null FQDN never matches, so VIPs without an FQDN are not treated as duplicates
     * of each other.
     */
    private VipConfig getVipByFqdn(String fqdn, Set<VipConfig> vips) {
        if(!StringUtils.empty(fqdn) && vips != null && !vips.isEmpty()) {
            for (VipConfig vip : vips) {
                if (Objects.equals(fqdn, vip.getHighAvailabilityFQDN())) {
                    return vip;
                }
            }
        }
        return null;
    }

    /**
     * Builds the new VipConfig. The IP must fall within the subnet of a local network interface,
     * which is stored with the VIP for the later network probe. The IP is canonicalized before it
     * is stored, and a null FQDN becomes ''. Every failure, including the missing-interface case
     * that the outer handler catches, ends as BAD_REQUEST with ADD_NETWORK detail.
     */
    private VipConfig getVipConfig(VipAddRequest request) throws ApiProvidersException {
        try {
            Optional<String> networkInterface = NetUtils.getNetworkInterfaceForAddressWithSubnet(request.getIp());
            if (!networkInterface.isPresent()) {
                logger.error(ERROR_VIP_ADD_NETWORK + ": " + request.getIp());
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.ADD_NETWORK, request.getIp()), ERROR_VIP_ADD_NETWORK);
            }
            VipConfig vipConfig = new VipConfig();
            vipConfig.setHighAvailabilityIP(NetUtils.canonicalizeIp(request.getIp()));
            vipConfig.setHighAvailabilityFQDN(request.getFqdn() != null ? request.getFqdn() : "");
            vipConfig.setNetworkInterface(networkInterface.get());
            return vipConfig;
        } catch (Exception e) {
            logger.error(ERROR_VIP_ADD_NETWORK + ": " + request.getIp(), e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.VIP_ERROR, new VipErrorDetail(VipError.ADD_NETWORK, request.getIp()), ERROR_VIP_ADD_NETWORK);
        }
    }
}
