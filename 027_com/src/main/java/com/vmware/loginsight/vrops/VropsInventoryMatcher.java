/*
 * Links Aria Operations resources to log-source clients in the inventory. createInventorySources
 * registers seven sources keyed by the SOURCE_* ids. matchVropsResourcesInInventory compares each
 * resource's entity name, IP address and vCenter URL first with each client's hostname, then with
 * its address when that address is unique. On a hit, matchResourceToClient writes per-source
 * items, namely remote ids and a detail URL, onto the client. The matching policy and
 * currentResource decide whether comparison through the shared InetAddressCache is tried, so both
 * must be set before matching. The removal methods strip the same items again, and all long loops
 * return early once the thread is interrupted.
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
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;
import com.vmware.ops.api.model.common.ApplicationVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class VropsInventoryMatcher
{
    /**
     * Each SOURCE_* id pairs with the INDEX_NAME_* below it, passed together to
     * createInventorySource; only the vROps id source gets a label.
     */
    public static final String SOURCE_VROPS_ID = "_VROPS_ID";
    public static final String INDEX_NAME_VROPS_ID = "vmw_vr_ops_id";
    public static final String LABEL_VROPS_ID = "labelVropsID";
    /**
     * In both templates the first %s is the server from getVropsServer and the second is the
     * resource id. NEW_VROPS_DETAIL_URL is chosen for versions 1.64 and later.
     */
    public static final String VROPS_DETAIL_URL = "https://%s/ui/index.action#/object/all/%s";
    public static final String NEW_VROPS_DETAIL_URL = "https://%s/vcf-operations/ui/inventory;mode=hierarchy;resourceId=%s;tab=summary";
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
     * Compared, ignoring case, with a resource's power state property; resources in this state are
     * skipped during matching.
     */
    public static final String POWER_STATE_OFF = "Powered Off";

    public static final String HOSTNAME = "hostname";

    private Inventory inventory;
    private InetAddressCache addressMatcher;

    /**
     * LEGACY tries address-cache comparison against all three resource values. SMART tries it
     * against one value chosen by currentResource. OFF relies on plain string equality only.
     */
    public enum MatchingPolicy
    {
        LEGACY ( "legacy" ),
        SMART ( "smart" ),
        OFF ( "off" );

        private final String value;

        MatchingPolicy( final String value )
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            return value;
        }

        /**
         * Matches case-insensitively, so "Legacy" gives LEGACY. Any unknown string, such as "dns",
         * falls back to SMART. The value must not be null.
         */
        static MatchingPolicy fromString( final String value )
        {
            for ( final MatchingPolicy matchingPolicy : values() )
            {
                if ( value.equalsIgnoreCase( matchingPolicy.value ) )
                {
                    return matchingPolicy;
                }
            }

            return SMART;
        }
    }

    private static final Logger logger = CustomLogger.getLogger( VropsInventoryService.class );

    private String vropsServer;
    private MatchingPolicy matchingPolicy;

    /**
     * Resource kind currently being matched. selectiveMatchingResourceToClient recognises
     * "HostSystem", "VirtualMachine" and "VMwareAdapter Instance".
     */
    private String currentResource;

    public void setMatchingPolicy( String policy )
    {
        matchingPolicy = MatchingPolicy.fromString( policy );
    }

    public String getCurrentResource()
    {
        return currentResource;
    }

    public void setCurrentResource( String currentResource )
    {
        this.currentResource = currentResource;
    }

    public VropsInventoryMatcher( Inventory inventory )
    {
        this.inventory = inventory;
        addressMatcher = InetAddressCache.getInstance();
    }

    /**
     * Does nothing if a source with this id already exists, so calling createInventorySources
     * again adds no duplicates.
     */
    private void createInventorySource( String sourceId, String sourceIndexName, String sourceLabel )
    {
        for ( InventorySource source : inventory.getSources() )
        {
            if ( source.getId().equals( sourceId ) )
            {
                return;
            }
        }

        logger.debug( String.format( "Creating %s inventory source id:'%s' index:'%s' label:'%s'",
            "VMware Aria Operations", sourceId, sourceIndexName, sourceLabel ) );
        inventory.addSource( new InventorySource( sourceId, sourceIndexName, sourceLabel ) );
    }

    /**
     * Keeps at most one item per source on a client: an existing item is updated, and otherwise
     * one is created. A null or empty id leaves the client untouched.
     */
    private void setClientItemRemoteId( InventorySource source, InventoryClient client, String remoteId )
    {
        if ( remoteId == null || remoteId.isEmpty() )
            return;

        for ( InventorySourceItem item : client.getItems() )
        {
            if ( item.getSource().getId().equals( source.getId() ) )
            {
                // Keep the last reported remote ID for this source.
                item.setRemoteId( remoteId );
                return;
            }
        }

        InventorySourceItem item = new InventorySourceItem( source, client.getId() );
        item.setRemoteId( remoteId );

        client.addItem( item );
    }

    /**
     * Uses the same find-or-create item as setClientItemRemoteId, so the vROps id item ends up
     * holding both the remote id and the URL. An empty id leaves the item unchanged.
     */
    private void setVropsDetailUrl( InventorySource source, InventoryClient client, String remoteId, Boolean isNewVersion )
    {
        String detailUrl = isNewVersion ? NEW_VROPS_DETAIL_URL : VROPS_DETAIL_URL;
        if ( remoteId.isEmpty() )
            return;

        for ( InventorySourceItem item : client.getItems() )
        {
            if ( item.getSource().getId().equals( source.getId() ) )
            {
                item.setDetailUrl(String.format( detailUrl, getVropsServer(), remoteId ) );
                return;
            }
        }

        InventorySourceItem item = new InventorySourceItem( source, client.getId() );
        item.setDetailUrl(String.format( detailUrl, getVropsServer(), remoteId ) );

        client.addItem( item );
    }

    /**
     * Walks every inventory source and writes this resource's value for each known source id. If
     * the thread is interrupted, it returns with only some sources written. Exceptions from
     * requester.getVCURL or the resource getters propagate to the caller.
     */
    private void matchResourceToClient( VropsSuiteApiResource resource, InventoryClient client, VropsSuiteApiRequest requester ) throws VropsSuiteApiException
    {
        logger.info( String.format( "Matched resource to client:'%s' id:'%s'", client.getId(), resource.getVropsId() ) );

        for ( InventorySource source : inventory.getSources() )
        {
            if ( isInterrupted() ) {
                logger.info( "matchResourceToClient is interrupted" );
                return;
            }
            switch( source.getId() )
            {
                case SOURCE_VROPS_ID:
                {
                    boolean isNewVersion = false;

                    try
                    {
                        // The version is fetched for every matched client. If the fetch fails,
                        // isNewVersion stays false and the older URL template is used. For
                        // example, 1.63 selects the old template, while 1.64 and 2.0 select the
                        // new one.
                        ApplicationVersion ariaOperationsVersion = requester.getAriaOperationsVersion();
                        isNewVersion = ((ariaOperationsVersion.getMajor() > 1 )
                            || (ariaOperationsVersion.getMajor() == 1 && ariaOperationsVersion.getMinor() >= 64));
                    }
                    catch( Exception e )
                    {
                        logger.debug("Unable to get the Aria Operations version." + e.getMessage());
                    }
                    setClientItemRemoteId( source, client, resource.getVropsId() );
                    setVropsDetailUrl( source, client, resource.getVropsId(), isNewVersion );
                    break;
                }
                case SOURCE_VCENTER_ID:
                {
                    // A non-empty vCenter id property marks the client as a vCenter. Otherwise the
                    // identifier's vCenter id is written only for clients not yet marked, so a
                    // later resource cannot overwrite a marked client's id.
                    String vcID = resource.getPropertyVcId();
                    if ( vcID.isEmpty() )
                    {
                        // only set if the client source is not a VC
                        if ( !client.isIsvCenter() )
                        {
                            setClientItemRemoteId( source, client, resource.getIdentVcId() );
                        }
                    }
                    else
                    {
                        setClientItemRemoteId( source, client, vcID );
                        client.setIsvCenter( true );
                    }
                    break;
                }
                case SOURCE_OBJECT_ID:
                    setClientItemRemoteId( source, client, resource.getIdentObjectId() );
                    break;
                case SOURCE_VCENTER:
                {
                    // Follows the same rule as the vCenter id. The fallback resolves the URL from
                    // the identifier's vCenter id through the requester.
                    String vcUrl = resource.getIdentVcUrl();
                    if ( vcUrl.isEmpty() )
                    {
                        if ( !client.isIsvCenter() )
                        {
                            setClientItemRemoteId( source, client, requester.getVCURL( resource.getIdentVcId() ) );
                        }
                    }
                    else
                    {
                        setClientItemRemoteId( source, client, vcUrl );
                        client.setIsvCenter( true );
                    }
                    break;
                }
                case SOURCE_CLUSTER:
                    setClientItemRemoteId( source, client, resource.getPropertyCluster() );
                    break;
                case SOURCE_DATACENTER:
                    setClientItemRemoteId( source, client, resource.getPropertyDataCenter() );
                    break;
                case SOURCE_HOST:
                {
                    setClientItemRemoteId( source, client, resource.getPropertyEsxHost() );
                    break;
                }
                default:
                    logger.warn( "Unexpected inventory source ID: " + source.getId() );
                    break;
            }
        }
    }

    /**
     * Removes only items belonging to the seven sources this class creates; any other item is kept
     * and logged.
     */
    private void removeResourceFromClient( InventoryClient client )
    {
        for ( InventorySourceItem item : client.getItems() )
        {
            switch( item.getSource().getId() )
            {
                case SOURCE_VROPS_ID:
                case SOURCE_VCENTER_ID:
                case SOURCE_OBJECT_ID:
                case SOURCE_VCENTER:
                case SOURCE_CLUSTER:
                case SOURCE_DATACENTER:
                case SOURCE_HOST:
                    client.removeItem( item );
                    break;
                default:
                    logger.warn( "Unexpected inventory source ID: " + item.getSource().getId() );
                    break;
            }
        }
    }

    public String getVropsServer()
    {
        return vropsServer;
    }

    public void setVropsServer(String vropsServer)
    {
        this.vropsServer = vropsServer;
    }

    public InetAddressCache getAddressMatcher()
    {
        return addressMatcher;
    }

    public void createInventorySources()
    {
        createInventorySource( SOURCE_VROPS_ID, INDEX_NAME_VROPS_ID, I18nUtil.getMessage( "com.vmware.loginsight.vrops.VropsInventoryMatcher.labelVropsID" ) );
        createInventorySource( SOURCE_VCENTER_ID, INDEX_NAME_VCENTER_ID, "" );
        createInventorySource( SOURCE_OBJECT_ID, INDEX_NAME_OBJECT_ID, "" );
        createInventorySource( SOURCE_VCENTER, INDEX_NAME_VCENTER, "" );
        createInventorySource( SOURCE_CLUSTER, INDEX_NAME_CLUSTER, "" );
        createInventorySource( SOURCE_DATACENTER, INDEX_NAME_DATACENTER, "" );
        createInventorySource( SOURCE_HOST, INDEX_NAME_HOST, "" );
    }

    /**
     * Removes only the seven sources created by createInventorySources; any other source is kept
     * and logged.
     */
    public void removeInventorySources()
    {
        for ( InventorySource source : inventory.getSources() )
        {
            switch( source.getId() )
            {
                case SOURCE_VROPS_ID:
                case SOURCE_VCENTER_ID:
                case SOURCE_OBJECT_ID:
                case SOURCE_VCENTER:
                case SOURCE_CLUSTER:
                case SOURCE_DATACENTER:
                case SOURCE_HOST:
                    inventory.removeSource( source );
                    break;
                default:
                    logger.warn( "Unsupported inventory source ID: " + source.getId() );
            }
        }
    }

    public boolean hasClients()
    {
        return !inventory.getAllClients().isEmpty();
    }

    /**
     * Case-insensitive equality where a null or empty value on either side never matches. For
     * example, "Web01" and "web01" give true.
     */
    protected boolean doesMatch( String left, String right )
    {
        if ( left == null || left.isEmpty() )
        {
            return false;
        }

        if ( right == null || right.isEmpty() )
        {
            return false;
        }
        if ( right.toLowerCase().equals( left.toLowerCase() ) )
        {
            logger.debug( String.format( "Property match found for %s = %s", left, right ) );
            return true;
        }

        return false;
    }

    protected boolean isPoweredOff( VropsSuiteApiResource vropsResource ) throws VropsSuiteApiException
    {
        return doesMatch( vropsResource.getPropertyPowerState(), POWER_STATE_OFF );
    }

    private boolean isInterrupted()
    {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Skips powered-off resources and resources whose details could not be read. One resource may
     * match several clients, and each of them gets the items.
     */
    public void    matchVropsResourcesInInventory(List<VropsSuiteApiResource> resources, VropsSuiteApiRequest requester )
    {
        if ( isInterrupted() ) {
            logger.info( "matchVropsResourcesInInventory is interrupted" );
            return;
        }
        logger.info( "Match resources in inventory, size " + resources.size() );

        // Counts clients per address so that shared addresses are not used for matching. For
        // example, two clients at the same address get a count of 2, and the address fallback is
        // skipped for both. The notice is logged once, on the second occurrence.
        Map<String, Integer > addressCounts = new HashMap<>();

        for ( InventoryClient client : inventory.getAllClients() )
        {
            if ( !addressCounts.containsKey( client.getAddress() ) )
            {
                addressCounts.put( client.getAddress(), 1 );
            }
            else {
                if ( addressCounts.get( client.getAddress() ) == 1 )
                {
                    logger.info( String.format( "inventory matching detected non-unique source address %s, will not use address for matches", client.getAddress() ) );
                }
                addressCounts.put( client.getAddress(), 1 + addressCounts.get( client.getAddress() ) );
            }
        }

        for ( VropsSuiteApiResource vropsResource : resources )
        {
            if ( isInterrupted() ) {
                logger.info( "matchVropsResourcesInInventory is interrupted" );
                return;
            }
            String propertyIpAddress = null;
            String identityEntityName = null;
            String identityVcUrl = null;
            String vropsId = null;

            boolean failedGettingDetails = false;
            try
            {
                // The power state is checked before other details are read, so powered-off
                // resources need no further calls.
                if ( isPoweredOff( vropsResource ) )
                    continue;

                vropsId = vropsResource.getVropsId();
                propertyIpAddress = vropsResource.getPropertyIpAddress();
                identityEntityName = vropsResource.getIdentEntityName();
                // Removes one trailing slash so that a URL ending in "/" can equal a client value
                // written without it.
                identityVcUrl = vropsResource.getIdentVcUrl().replaceAll("/$", "");
            }
            catch ( VropsSuiteApiException ex )
            {
                // A server-side failure ends the whole run. Any other failure skips only this
                // resource.
                if ( ex.isServerException() )
                {
                    // Stop matching on server exceptions
                    logger.error( "Server exception encountered while trying to get resource details for matching with inventory client.", ex );
                    return;
                }
                else
                {
                    // Log other non-fatal errors.
                    logger.warn( "Failed to get resource details for matching with inventory client.", ex );
                    failedGettingDetails = true;
                }
            }

            // All four details must have been read; a null in any of them skips the resource.
            if ( failedGettingDetails == false &&
                vropsId != null &&
                propertyIpAddress != null &&
                identityEntityName != null &&
                identityVcUrl != null )
            {
                for ( InventoryClient client : inventory.getAllClients() )
                {
                    if ( isInterrupted() ) {
                        logger.info( "matchVropsResourcesInInventory is interrupted" );
                        return;
                    }
                    try
                    {
                        // The hostname is tried first; the address is used only when it is unique
                        // among clients.
                        if ( isMatchingResourceToClient(client.getHostname(), identityEntityName, propertyIpAddress, identityVcUrl ) )
                        {
                            matchResourceToClient(vropsResource, client, requester );
                        } else {
                            // try matching by address if a unique address exists for the inventory client and policy allows
                            Integer count = addressCounts.get( client.getAddress() );
                            if ( count != null && count == 1 && isMatchingResourceToClient( client.getAddress(), identityEntityName, propertyIpAddress, identityVcUrl ) )
                            {
                                matchResourceToClient( vropsResource, client, requester );
                            }
                        }

                    }
                    catch ( VropsSuiteApiException ex )
                    {
                        // Log and skip the rest of the clients for this resource.
                        logger.error( "Exception while trying to match resource to inventory client. Skipping that resource.", ex );
                        // Stops trying the remaining clients for this resource; the loop then
                        // moves on to the next resource.
                        break; // no need continue matching for that resource.
                    }
                }
            }
        }
    }

    /**
     * Tries plain case-insensitive equality first, and tries address-cache comparison only if that
     * fails and the policy allows it. Under OFF the result is just the plain comparison. For
     * example, client "web01" matches entity name "WEB01" without any cache lookup.
     */
    private boolean isMatchingResourceToClient( String clientHostOrAddress, String resourceIdentityEntityName, String resourcePropertyIpAddress, String resourceIdentityVcUrl )
    {
        boolean simpleMatch = doesMatch( clientHostOrAddress, resourceIdentityEntityName ) ||
            doesMatch( clientHostOrAddress, resourcePropertyIpAddress ) ||
            doesMatch( clientHostOrAddress, resourceIdentityVcUrl );

        if ( simpleMatch )
        {
            return true;
        }

        boolean dnsMatch = false;
        switch ( matchingPolicy )
        {
            case LEGACY:
                dnsMatch = getAddressMatcher().doesMatch( clientHostOrAddress, resourceIdentityEntityName ) ||
                    getAddressMatcher().doesMatch( clientHostOrAddress, resourcePropertyIpAddress ) ||
                    getAddressMatcher().doesMatch( clientHostOrAddress, resourceIdentityVcUrl );
                break;
            case SMART:
                dnsMatch = selectiveMatchingResourceToClient( clientHostOrAddress, resourceIdentityEntityName, resourcePropertyIpAddress, resourceIdentityVcUrl );
                break;
        }

        return simpleMatch || dnsMatch;
    }

    /**
     * Compares a single value chosen by resource kind: the entity name for hosts, the IP for
     * virtual machines, and the vCenter URL for adapter instances. A VM whose IP is the literal
     * "none" never matches, and any other kind returns false.
     */
    private boolean selectiveMatchingResourceToClient( String clientHostOrAddress, String resourceIdentityEntityName, String resourcePropertyIpAddress, String resourceIdentityVcUrl )
    {
        switch ( getCurrentResource() )
        {
            case "HostSystem":
                return getAddressMatcher().doesMatch( clientHostOrAddress, resourceIdentityEntityName );
            case "VirtualMachine":
                if ("none".equalsIgnoreCase( resourcePropertyIpAddress ))
                {
                    return false;
                }
                return getAddressMatcher().doesMatch( clientHostOrAddress, resourcePropertyIpAddress );
            case "VMwareAdapter Instance":
                return getAddressMatcher().doesMatch( clientHostOrAddress, resourceIdentityVcUrl );
        }
        return false;
    }

    /**
     * Any client holding a vROps id item whose remote id equals a listed resource's id loses all
     * seven source items. Interruption is checked only once, before the loops begin.
     */
    public void removeVropsResourceFromInventory( List<VropsSuiteApiResource> resources )
    {
        logger.info("Remove resources from inventory, size " + resources.size());
        if (isInterrupted()) {
            logger.info("removeVropsResourceFromInventory is interrupted");
            return;
        }

        for ( VropsSuiteApiResource vropsResource : resources )
        {
            for ( InventoryClient client : inventory.getAllClients() )
            {
                for ( InventorySourceItem item : client.getItems() )
                {
                    if ( item.getSource().getId().equals( SOURCE_VROPS_ID ) && item.getRemoteId().equals( vropsResource.getVropsId() ) )
                    {
                        logger.debug( String.format( "Remove resource from client:'%s' id:'%s'", client.getId(), vropsResource.getVropsId() ) );
                        removeResourceFromClient( client );
                    }
                }
            }
        }
    }

    /**
     * Strips the seven source items from every client, whatever resources they came from.
     */
    public void cleanupVropsResourcesFromInventory()
    {
        logger.info( "Cleanup resources from inventory" );
        if (isInterrupted()) {
            logger.info("cleanupVropsResourcesFromInventory is interrupted");
            return;
        }

        for ( InventoryClient client : inventory.getAllClients() )
        {
            logger.debug( String.format( "Cleanup resources from client:'%s'", client.getId() ) );
            removeResourceFromClient( client );
        }
    }
}
