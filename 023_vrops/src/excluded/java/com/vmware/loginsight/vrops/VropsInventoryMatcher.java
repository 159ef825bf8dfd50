/*
 * Links vROps resources to the clients of a log inventory and removes those links again.
 * createInventorySources first ensures seven vROps and vCenter sources exist.
 * matchVropsResourcesInInventory then compares each resource that is not powered off, and whose
 * details could all be read, against every client's hostname, and against the client's address
 * only when that address is unique. A match writes one item per source onto the client, holding a
 * remote id and, for the vROps source, a detail URL. Comparison is exact and case-insensitive
 * first; the matching policy decides any InetAddressCache fallback. Loops check thread
 * interruption and stop early.
 */
package com.vmware.loginsight.vrops;

import com.vmware.loginsight.commons.cache.InetAddressCache;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;
import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.vropssuite.VropsSuiteApiException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class VropsInventoryMatcher {

    // Fields used to track vROps client items, vROps id and detail url.
    public static final String SOURCE_VROPS_ID = "_VROPS_ID";
    /**
     * Each SOURCE_* id is paired with the INDEX_NAME_* constant beside it when
     * createInventorySources registers the source.
     */
    public static final String INDEX_NAME_VROPS_ID = "vmw_vr_ops_id";
    public static final String LABEL_VROPS_ID = "labelVropsID";
    /**
     * Format with two arguments: the first %s takes the value of getVropsServer(), the second the
     * resource's vROps id. If setVropsServer was never called, String.format inserts the text
     * "null" as the host.
     */
    public static final String VROPS_DETAIL_URL = "https://%s/ui/index.action#/object/all/%s";

    // Fields used to track vCenter hierarchy and object id
    public static final String SOURCE_VCENTER_ID = "_VCENTER_ID";
    public static final String INDEX_NAME_VCENTER_ID = "vmw_vcenter_id";
    public static final String SOURCE_OBJECT_ID = "_OBJECT_ID";
    public static final String INDEX_NAME_OBJECT_ID = "vmw_object_id";

    public static final String SOURCE_VCENTER = "_VCENTER";
    public static final String INDEX_NAME_VCENTER = "vmw_vcenter";
    public static final String SOURCE_CLUSTER = "_CLUSTER";
    public static final String INDEX_NAME_CLUSTER = "vmw_cluster";
    public static final String SOURCE_DATACENTER = "_DATACENTER";
    public static final String INDEX_NAME_DATACENTER = "vmw_datacenter";
    public static final String SOURCE_HOST = "_HOST";
    public static final String INDEX_NAME_HOST = "vmw_host";

    /**
     * isPoweredOff compares this case-insensitively with the resource's power-state property.
     * Resources that match are skipped before any other detail is read.
     */
    public static final String POWER_STATE_OFF = "Powered Off";
    public static final String HOSTNAME = "hostname";

    /**
     * Selects what isMatchingResourceToClient does after exact comparison fails. LEGACY tries all
     * three resource values through InetAddressCache. SMART tries one value, chosen by the current
     * resource kind. OFF adds no fallback.
     */
    public enum MatchingPolicy {
        LEGACY("legacy"),
        SMART("smart"),
        OFF("off");

        private final String value;

        MatchingPolicy(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Case-insensitive lookup by value, so "Legacy" gives LEGACY. Any unknown text, such as
         * "foo", falls back to SMART. A null argument throws NullPointerException at
         * equalsIgnoreCase.
         */
        static MatchingPolicy fromString(String value) {
            for (MatchingPolicy policy : MatchingPolicy.values()) {
                if (value.equalsIgnoreCase(policy.value)) {
                    return policy;
                }
            }
            return SMART;
        }

    }

    private static final Logger logger = CustomLogger.getLogger(VropsInventoryService.class);

    private Inventory inventory;
    private String vropsServer;
    private InetAddressCache addressMatcher;
    /**
     * Null until setMatchingPolicy is called. It must be set before matching reaches the switch in
     * isMatchingResourceToClient, because a switch on a null enum throws NullPointerException.
     */
    private MatchingPolicy matchingPolicy;
    /**
     * Resource kind name that SMART matching switches on, e.g. "HostSystem". It must be non-null
     * whenever the SMART fallback runs, since a switch on a null String throws
     * NullPointerException.
     */
    private String currentResource;

    public void setMatchingPolicy(String value) {
        this.matchingPolicy = MatchingPolicy.fromString(value);
    }

    public String getCurrentResource () {
        return currentResource;
    }

    public void setCurrentResource (String resource) {
        this.currentResource = resource;
    }

    /**
     * Only the inventory and the InetAddressCache singleton are set here. The policy, server and
     * current resource stay null until their setters run.
     */
    public VropsInventoryMatcher(Inventory inventory) {
        this.inventory = inventory;
        addressMatcher = InetAddressCache.getInstance();
    }

    /**
     * Idempotent by source id: if any existing source already has sourceId, nothing is added and
     * the label and index name of that source are left unchanged.
     */
    private void createInventorySource(String sourceId, String sourceIndexName, String sourceLabel) {
        for (InventorySource source : inventory.getSources()) {
            if (source.getId().equals(sourceId)) {
                return;
            }
        }
        logger.debug(String.format("Creating vROps inventory source id:'%s' index:'%s' label:'%s'",
                sourceId, sourceIndexName, sourceLabel));
        inventory.addSource(new InventorySource(sourceId, sourceIndexName, sourceLabel));
    }

    /**
     * An empty remoteId is a no-op, so an existing item keeps its old remote id. Otherwise the
     * first item already attached for this source is updated in place, or a new item is created
     * and added when none exists.
     */
    private void setClientItemRemoteId(InventorySource source, InventoryClient client, String remoteId) {
        if (!remoteId.isEmpty()) {
            for (InventorySourceItem item : client.getItems()) {
                if (item.getSource().getId().equals(source.getId())) {
                    item.setRemoteId(remoteId);
                    return;
                }
            }
            InventorySourceItem item = new InventorySourceItem(source, client.getId());
            item.setRemoteId(remoteId);
            client.addItem(item);
        }
    }

    /**
     * Same lookup as setClientItemRemoteId. In matchResourceToClient it runs right after that
     * method for the vROps source, so it normally finds the item just created and sets the URL on
     * it rather than adding a second item.
     */
    private void setVropsDetailUrl(InventorySource source, InventoryClient client, String remoteId) {
        if (!remoteId.isEmpty()) {
            for (InventorySourceItem item : client.getItems()) {
                if (item.getSource().getId().equals(source.getId())) {
                    item.setDetailUrl(String.format(VROPS_DETAIL_URL, getVropsServer(), remoteId));
                    return;
                }
            }
            InventorySourceItem item = new InventorySourceItem(source, client.getId());
            item.setDetailUrl(String.format(VROPS_DETAIL_URL, getVropsServer(), remoteId));
            client.addItem(item);
        }
    }

    /**
     * Walks the inventory's sources rather than a fixed list, so only sources that
     * createInventorySources registered receive values. Any other source id is only logged. Getter
     * exceptions propagate to the caller, leaving the sources already handled on this client
     * updated.
     */
    private void matchResourceToClient(VropsSuiteApiResource resource, InventoryClient client) throws VropsSuiteApiException {
        logger.info(String.format("Matched vROps resource to client:'%s' vROps id:'%s'",
                client.getId(), resource.getVropsId()));
        for (InventorySource source : inventory.getSources()) {
            if(isInterrupted()) {
                logger.info("matchResourceToClient is interrupted");
                return;
            }
            switch (source.getId()) {
                case SOURCE_VROPS_ID:
                    setClientItemRemoteId(source, client, resource.getVropsId());
                    setVropsDetailUrl(source, client, resource.getVropsId());
                    break;
                // The vCenter id property wins and marks the client as a vCenter. The identifier's
                // vCenter id is used only while the client is not flagged. Once flagged, a later
                // resource without the property cannot overwrite the id with an identifier value.
                case SOURCE_VCENTER_ID:
                    String vcID = resource.getPropertyVcId();
                    if(!vcID.isEmpty()) {
                        setClientItemRemoteId(source, client, vcID);
                        client.setIsvCenter(true);
                    } else if(!client.isIsvCenter()) {
                        setClientItemRemoteId(source, client, resource.getIdentVcId());
                    }
                    break;
                case SOURCE_OBJECT_ID:
                    setClientItemRemoteId(source, client, resource.getIdentObjectId());
                    break;
                // Mirrors the vCenter id case with the preference reversed. A non-empty identifier
                // URL is stored and flags the client. The vcenter property is the fallback, used
                // only for clients not yet flagged.
                case SOURCE_VCENTER:
                    String vcUrl = resource.getIdentVcUrl();
                    if(!vcUrl.isEmpty()) {
                        setClientItemRemoteId(source, client, vcUrl);
                        client.setIsvCenter(true);
                    } else if(!client.isIsvCenter()) {
                        setClientItemRemoteId(source, client, resource.getPropertyVcenter());
                    }


                    break;
                case SOURCE_CLUSTER:
                    setClientItemRemoteId(source, client, resource.getPropertyCluster());
                    break;
                case SOURCE_DATACENTER:
                    setClientItemRemoteId(source, client, resource.getPropertyDataCenter());
                    break;
                case SOURCE_HOST:
                    setClientItemRemoteId(source, client, resource.getPropertyEsxHost());
                    break;
                default:
                    logger.warn("Unexpected inventory source ID: " + source.getId());
                    break;
            }
        }
    }

    /**
     * Removes the items of the seven sources this class manages and leaves items of other sources
     * on the client, logging their ids.
     */
    private void removeResourceFromClient(InventoryClient client) {
        for (InventorySourceItem item : client.getItems()) {
            switch (item.getSource().getId()) {
                case SOURCE_VROPS_ID:
                case SOURCE_VCENTER_ID:
                case SOURCE_OBJECT_ID:
                case SOURCE_VCENTER:
                case SOURCE_CLUSTER:
                case SOURCE_DATACENTER:
                case SOURCE_HOST:
                    client.removeItem(item);
                    break;
                default:
                    logger.warn("Unexpected inventory source ID: " + item.getSource().getId());
                    break;
            }
        }
    }

    public String getVropsServer() {
        return vropsServer;
    }

    public void setVropsServer(String vropsServer) {
        this.vropsServer = vropsServer;
    }

    public InetAddressCache getAddressMatcher() {
        return addressMatcher;
    }

    /**
     * Only the vROps id source gets a localized label. The six vCenter hierarchy sources are
     * registered with an empty label.
     */
    public void createInventorySources() {
        // Create "vROps object ID" source if not already there.
        createInventorySource(SOURCE_VROPS_ID, INDEX_NAME_VROPS_ID,
                I18nUtil.getMessage("com.vmware.loginsight.vrops.VropsInventoryMatcher.labelVropsID", new Object[0]));

        // Create vCenter sources if not already there.
        createInventorySource(SOURCE_VCENTER_ID, INDEX_NAME_VCENTER_ID, "");
        createInventorySource(SOURCE_OBJECT_ID, INDEX_NAME_OBJECT_ID, "");
        createInventorySource(SOURCE_VCENTER, INDEX_NAME_VCENTER, "");
        createInventorySource(SOURCE_CLUSTER, INDEX_NAME_CLUSTER, "");
        createInventorySource(SOURCE_DATACENTER, INDEX_NAME_DATACENTER, "");
        createInventorySource(SOURCE_HOST, INDEX_NAME_HOST, "");
    }

    /**
     * Removes from the inventory only sources whose ids this class defines. Other sources stay and
     * are logged.
     */
    public void removeInventorySources() {
        for(InventorySource source : inventory.getSources()) {
            switch (source.getId()) {
                case SOURCE_VROPS_ID:
                case SOURCE_VCENTER_ID:
                case SOURCE_OBJECT_ID:
                case SOURCE_VCENTER:
                case SOURCE_CLUSTER:
                case SOURCE_DATACENTER:
                case SOURCE_HOST:
                    inventory.removeSource(source);
                    break;
                default:
                    logger.warn("Unsupported inventory source ID: " + source.getId());
                    break;
            }
        }
    }

    public boolean hasClients() {
        return inventory.getAllClients().isEmpty() == false;
    }

    /**
     * Returns false if either side is null or empty. Otherwise both sides are lower-cased and
     * compared, so "ESX01" and "esx01" match. Only exact equality counts here; any address-based
     * fallback is handled separately.
     */
    protected boolean doesMatch(String left, String right) {
        if(left == null || left.isEmpty()){
            return false;
        }

        if(right == null || right.isEmpty()) {
            return false;
        }

        boolean match = (right.toLowerCase().equals(left.toLowerCase()));
        if (match) {
            logger.debug(String.format("Property match found for %s = %s", left, right));
        }

        return match;
    }

    /**
     * The property value is the left argument, so a null or empty power state counts as not
     * powered off.
     */
    protected boolean isPoweredOff(VropsSuiteApiResource vropsResource) throws VropsSuiteApiException {
        return doesMatch(vropsResource.getPropertyPowerState(), POWER_STATE_OFF);
    }

    private boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * For each resource, reads its details once, then tries every client. A resource can therefore
     * be matched to several clients, and a client can be updated by several resources, with later
     * matches overwriting earlier remote ids.
     */
    public void matchVropsResourcesInInventory(List<VropsSuiteApiResource> resources) {
        if(isInterrupted()) {
            logger.info("matchVropsResourcesInInventory is interrupted");
            return;
        }
        logger.info("Match vROps resources in inventory, size " + resources.size());

        // Built a map of the inventory address in order to detect non-unique source addresses.
        // non-unique will only be matched to vROPs objects via identifier or other property
        Map<String, Integer> addressCounts = new HashMap<>();
        // Counts clients per address. For example, two clients with address "a" give a count of 2.
        // The message is logged once, when the count goes from 1 to 2. Such clients can then only
        // be matched by hostname below.
        for (InventoryClient client : inventory.getAllClients()) {
            if(!addressCounts.containsKey(client.getAddress())) {
                addressCounts.put(client.getAddress(), 1);
            } else {
                if(addressCounts.get(client.getAddress()) == 1) {
                    logger.info(String.format("inventory matching detected non-unique source address %s," +
                            " will not use address for matches", client.getAddress()) );
                }
                addressCounts.put(client.getAddress(),  1 + addressCounts.get(client.getAddress()));
            }
        }

        for (VropsSuiteApiResource vropsResource : resources) {
            if(isInterrupted()) {
                logger.info("matchVropsResourcesInInventory is interrupted");
                return;
            }

            // Get resource details in one shot
            String propertyIpAddress = null;
            String identityEntityName = null;
            String identityVcUrl = null;
            String vropsId = null;
            boolean failedGettingDetails = false;
            try {
                // The power-state check runs first, so a powered-off resource never triggers the
                // other detail reads.
                if (isPoweredOff(vropsResource)) {
                    // Disregard powered off vROps resources
                    continue;
                }
                vropsId = vropsResource.getVropsId();
                propertyIpAddress = vropsResource.getPropertyIpAddress();
                identityEntityName = vropsResource.getIdentEntityName();
                // A trailing slash is stripped so that a URL ending in "/" can still equal a
                // client value without it.
                identityVcUrl = vropsResource.getIdentVcUrl().replaceAll("/$", "");
            } catch (VropsSuiteApiException ex) {
                // A server exception ends the whole run, leaving the remaining resources
                // unmatched. Any other exception skips only this resource.
                if (ex.isServerException()) {
                    // Call it quits, communication with vROps is experiencing problems ...
                    logger.error("Server exception encountered while trying to get vROps resource details for matching with inventory client.", ex);
                    return;
                }
                logger.warn("Failed to get vROps resource details for matching with inventory client.", ex);
                failedGettingDetails = true;
            }

            // Did we run into problems or empty return values? All are required. In that case skip this resource.
            if (failedGettingDetails || vropsId == null  || propertyIpAddress == null
                    || identityEntityName == null || identityVcUrl == null) {
                continue;
            }

            // The client list is read again for each resource, so clients added after
            // addressCounts was built give a null count and are only tried by hostname.
            for (InventoryClient client: inventory.getAllClients()) {
                if(isInterrupted()) {
                    logger.info("matchVropsResourcesInInventory is interrupted");
                    return;
                }
                try {
                    // check for matches of entity name, properties ip address, or vCenter address
                    // with the client's host or address property.
                    if (isMatchingResourceToClient(client.getHostname(), identityEntityName, propertyIpAddress, identityVcUrl)) {
                        matchResourceToClient(vropsResource, client);
                    } else {
                        // is the client address unique
                        Integer count = addressCounts.get(client.getAddress());
                        // The address fallback is used only when exactly one client in the
                        // inventory has this address.
                        if(count != null && count == 1) {
                            // try again with match by client address
                            if (isMatchingResourceToClient(client.getAddress(), identityEntityName, propertyIpAddress, identityVcUrl)) {
                                matchResourceToClient(vropsResource, client);
                            }
                        }
                    }
                } catch (VropsSuiteApiException ex) {
                    logger.error("Exception while trying to match vROps resource to inventory client. Skipping that resource.", ex);
                    // An exception here stops this resource's pass over the remaining clients, and
                    // the outer loop moves on to the next resource.
                    break;
                }
            }
        }
    }

    /**
     * The same three resource values are tried against one client value, hostname or address. Any
     * exact, case-insensitive match returns true without consulting the policy.
     */
    private boolean isMatchingResourceToClient(
            String clientHostOrAddress,
            String resourceIdentityEntityName,
            String resourcePropertyIpAddress,
            String resourceIdentityVcUrl) {

        boolean simpleMatch = doesMatch(clientHostOrAddress, resourceIdentityEntityName)
                || doesMatch(clientHostOrAddress, resourcePropertyIpAddress)
                || doesMatch(clientHostOrAddress, resourceIdentityVcUrl);

        if (simpleMatch) {
            return simpleMatch;
        }

        boolean dnsMatch = false;
        // With OFF, the default branch leaves dnsMatch false, so only the exact comparison counts.
        switch (matchingPolicy) {

            case LEGACY:
                dnsMatch = getAddressMatcher().doesMatch(clientHostOrAddress, resourceIdentityEntityName)
                        || getAddressMatcher().doesMatch(clientHostOrAddress, resourcePropertyIpAddress)
                        || getAddressMatcher().doesMatch(clientHostOrAddress, resourceIdentityVcUrl);
                break;
            case SMART:
                dnsMatch = selectiveMatchingResourceToClient(clientHostOrAddress, resourceIdentityEntityName, resourcePropertyIpAddress, resourceIdentityVcUrl);
                break;
            default:
                break;
        }
        return simpleMatch || dnsMatch;
    }

    private boolean selectiveMatchingResourceToClient(
            String clientHostOrAddress,
            String resourceIdentityEntityName,
            String resourcePropertyIpAddress,
            String resourceIdentityVcUrl) {

        // Uses only the resource value that fits the kind: entity name for hosts, IP address for
        // VMs, vCenter URL for adapter instances. A VM IP of "none", in any case, is treated as no
        // address.
        switch (getCurrentResource()) {
            case "HostSystem":
                return getAddressMatcher().doesMatch(clientHostOrAddress, resourceIdentityEntityName);
            case "VirtualMachine":
                if ("none".equalsIgnoreCase(resourcePropertyIpAddress)) {
                    return false;
                }
                return getAddressMatcher().doesMatch(clientHostOrAddress, resourcePropertyIpAddress);
            case "VMwareAdapter Instance":
                return getAddressMatcher().doesMatch(clientHostOrAddress, resourceIdentityVcUrl);
            default:
                // other resource kinds are not matched by address
                return false;
        }
    }

    /**
     * A client whose vROps-source item has a remote id equal to the resource's vROps id loses the
     * items of all seven managed sources, not only the vROps id item.
     */
    public void removeVropsResourceFromInventory(List<VropsSuiteApiResource> resources) {
        logger.info("Remove vROps resources from inventory, size " + resources.size());

        if(isInterrupted()) {
            logger.info("removeVropsResourceFromInventory is interrupted");
            return;
        }

        for (VropsSuiteApiResource vropsResource : resources) {
            for (InventoryClient client : inventory.getAllClients()) {
                for (InventorySourceItem item : client.getItems()) {
                    if (item.getSource().getId().equals(SOURCE_VROPS_ID)
                            && item.getRemoteId().equals(vropsResource.getVropsId())
                            ) {
                        logger.debug(String.format("Remove vROps resource from client:'%s' vROps id:'%s'",
                                client.getId(), vropsResource.getVropsId()));
                        removeResourceFromClient(client);
                    }
                }
            }
        }
    }

    /**
     * Unlike removeVropsResourceFromInventory, this strips the managed-source items from every
     * client, whether or not it was matched to a resource.
     */
    public void cleanupVropsResourcesFromInventory() {
        logger.info("Cleanup vROps resources from inventory");
        if(isInterrupted()) {
            logger.info("cleanupVropsResourcesFromInventory is interrupted");
            return;
        }
        for (InventoryClient client: inventory.getAllClients()) {
            logger.debug(String.format("Cleanup vROps resources from client:'%s'", client.getId()));
            removeResourceFromClient(client);
        }
    }
}
