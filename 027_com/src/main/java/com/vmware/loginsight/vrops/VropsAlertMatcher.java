/*
 * Finds the Aria Operations resources that an alert's log messages point to. matchesForAlert first
 * asks messagesMatchAlert whether any single message carries the fields named by the alert's
 * property maps. Only then does it list all resources of the alert's adapter kind and resource
 * kind through the shared request. For each resource it calls reasonResourceMatchesAlert, and any
 * non-empty reason becomes a Match. The alert's combiner, "any" or "all", decides whether one
 * property map or every map must hold within one message. comparatorInReason turns comparator
 * names into the wording used in the reason text.
 */
package com.vmware.loginsight.vrops;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.VropsPropertyMap;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.vropssuite.VropsSuiteApiException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class VropsAlertMatcher
{
    private static final Logger logger = CustomLogger.getLogger( VropsAlertMatcher.class );

    /**
     * Pairs a matched resource id with the readable reason text built by
     * reasonResourceMatchesAlert.
     */
    public static class Match
    {
        String resourceId;
        String reason;

        public Match( String resourceId, String reason )
        {
            this.resourceId = resourceId;
            this.reason = reason;
        }

        public String getResourceId()
        {
            return resourceId;
        }

        public String getReason()
        {
            return reason;
        }
    }

    /**
     * Request used to list adapter resources; it is fixed at construction.
     */
    private final VropsSuiteApiRequest request;

    public VropsAlertMatcher( final VropsSuiteApiRequest request )
    {
        this.request = request;
    }

    private VropsSuiteApiRequest getRequest()
    {
        return request;
    }

    /**
     * Always returns a list and never null; an empty list means no resource matched. A failure
     * listing the resources is logged and not thrown, and the method then returns whatever was
     * gathered so far.
     */
    public List<Match> matchesForAlert( final Alert alert, final List<ObjectNode> messagesFields )
    {
        logger.trace( "Finding VMware Aria Operations resources for alert" );
        ArrayList<Match> matches = new ArrayList<>();

        // The field-presence check runs first so the API is queried only when some message could
        // possibly match.
        if ( messagesMatchAlert( alert, messagesFields ) )
        {
            String adapterKind = alert.getVropsAdapterKindKey();
            String resourceKind = alert.getVropsResourceKindKey();
            logger.trace( String.format
                ( "alert messages have fields for property mapping, query for adapterKind %s resourceKind %s", adapterKind, resourceKind ) );
            try {
                for ( VropsSuiteApiResource resource : request
                    .getAdapterResources( adapterKind, resourceKind ) )
                {
                    String reason = reasonResourceMatchesAlert( resource, alert, messagesFields );
                    if ( !reason.isEmpty() ) {
                        logger.trace(String.format("found matching resource id %s reason %s", resource.getVropsId(), reason));
                        matches.add(new Match(resource.getVropsId(), reason));
                    }
                }
            } catch (VropsSuiteApiException ex) {
                logger.error( String.format( "failure getting list of VcopsResources for adapter %s resource kind %s" , adapterKind, resourceKind ) );
            }
        }
        return matches;
    }

    /**
     * Checks only that fields exist, not their values. Returns true as soon as one message
     * qualifies. With "any", the first property map whose field is present is enough. With "all",
     * every map's field must be present in that same message. A combiner other than these two
     * never matches, and an empty message list returns false.
     */
    private boolean messagesMatchAlert( final Alert alert, final List<ObjectNode> messagesFields )
    {
        logger.trace( "Checking message fields for match to property map" );
        for ( ObjectNode fields : messagesFields )
        {
            logger.trace( String.format( "checking message fields combiner %s in %s", alert.getVropsCombiner(), fields.toString() ) );
            // Reset for each message so fields from different messages are never combined to
            // satisfy "all".
            boolean foundAll = true;
            for ( VropsPropertyMap propMap : alert.getVropsPropertyMaps() )
            {
                logger.trace( String.format( "checking for field named %s", propMap.getFieldName() ) );
                // check if field named in propMap has a non-null value in the fields, if not then skip
                if (fields.get( propMap.getFieldName() ) == null )
                {
                    logger.trace( String.format( "combiner ALL did not find field named %s", propMap.getFieldName() ) );
                    foundAll = false;
                    // Uses continue rather than break so that, under "any", a later property map
                    // can still match in this message.
                    continue;
                }
                if ( alert.getVropsCombiner().equalsIgnoreCase( "any" ) ) {
                    logger.trace( String.format( "combiner ANY matched field named %s", propMap.getFieldName() ) );
                    return true;
                }
            }
            // Under "all" with no property maps, foundAll stays true, so the first message
            // matches.
            if ( alert.getVropsCombiner().equalsIgnoreCase( "all" ) && foundAll) {
                logger.trace("combiner ALL matched properties");
                return true;
            }
        }
        logger.trace( "no messages match property map fields" );
        return false;
    }

    /**
     * Compares each property map's message field value with the resource identifier or property
     * named by the map. Returns the reason for the first message that satisfies the combiner; an
     * empty string means no match. Example: under "all", map (property vmname, match, field host)
     * and map (property ip, contains, field addr) both hold, giving the reason "'vmname' matches
     * 'host' and 'ip' contains 'addr'".
     */
    private String reasonResourceMatchesAlert( final VropsSuiteApiResource resource, final Alert alert, final List<ObjectNode> messagesFields )
    {
        String reason = "";
        logger.trace( String.format( "Checking %s resource %s properties for match to message fields", "VMware Aria Operations", resource.getVropsId() ) );

        for ( ObjectNode fields : messagesFields )
        {
            boolean matchesAll = true;
            // Cleared for each message so text from a message that failed under "all" does not
            // carry into the next one.
            reason = "";
            logger.trace( String.format( "checking message fields match combiner %s in %s", alert.getVropsCombiner(), fields.toString() ) );
            for ( VropsPropertyMap propMap : alert.getVropsPropertyMaps() )
            {
                String messageFieldValue = "";
                // A missing field and a field whose text is empty are treated the same: the map
                // does not hold.
                if ( fields.get( propMap.getFieldName() ) != null ) {
                    messageFieldValue = fields.get( propMap.getFieldName() ).asText();
                }
                if ( messageFieldValue.isEmpty() ) {
                    logger.trace( String.format( "message field value empty, no match %s field %s",
                        propMap.getComparator(), propMap.getFieldName() ) );
                    matchesAll = false;
                    continue;
                }
                String resourcePropValue = "";
                try
                {
                    // On an API failure resourcePropValue stays empty, so this map counts as not
                    // matching rather than dropping the whole resource.
                    resourcePropValue = resource.getIdentOrProperty( propMap.getPropertyName() );
                } catch ( VropsSuiteApiException ex )
                {
                    logger.error( String.format( "failure getting details of VropsResource for resource id %s", resource.getVropsId() ) );
                }
                logger.trace( String.format( "comparing %s field %s with value %s to property %s value %s", propMap.getComparator(), propMap.getFieldName(),
                    messageFieldValue, propMap.getPropertyName(), resourcePropValue ) );
                if ( resourcePropValue.isEmpty() ) {
                    logger.trace( String.format( "property value empty, no match %s field %s with value %s to property %s value %s", propMap.getComparator(), propMap.getFieldName(),
                        messageFieldValue, propMap.getPropertyName(), resourcePropValue ) );
                    matchesAll = false;
                    continue;
                }
                final boolean matches;
                // The comparator name is case-insensitive. "match" is equality ignoring case.
                // "contained" is case-sensitive and means the property value occurs inside the
                // message value; for example, property "esx01" is contained in message "esx01.lab"
                // and gives true. "contains" is the reverse direction and is also case-sensitive.
                switch ( propMap.getComparator().toLowerCase() )
                {
                    case "match":
                        matches = messageFieldValue.equalsIgnoreCase( resourcePropValue );
                        break;
                    case "contained":
                        matches = ( messageFieldValue.indexOf( resourcePropValue ) > -1 );
                        break;
                    case "contains":
                        matches = ( resourcePropValue.indexOf( messageFieldValue ) > -1 );
                        break;
                    default:
                        logger.error( String.format( "unknown property compare operation %s", propMap.getComparator() ) );
                        matches = false;
                }
                if ( matches )
                {
                    // Joins several satisfied maps with " and " so that, under "all", the reason
                    // lists every property that held.
                    if ( !reason.isEmpty() ) {
                        reason = reason + " and ";
                    }
                    reason = String.format( "%s'%s' %s '%s'", reason, propMap.getPropertyName(), comparatorInReason(propMap.getComparator()), propMap.getFieldName() );
                }
                else {
                    logger.trace( String.format( "compare failed, no match %s field %s with value %s to property %s value %s",
                        propMap.getComparator(), propMap.getFieldName(), messageFieldValue, propMap.getPropertyName(), resourcePropValue ) );
                    matchesAll = false;
                }
                // Under "any", the first satisfied map ends the search, and the reason names only
                // that map.
                if ( matches && alert.getVropsCombiner().equalsIgnoreCase( "any" ) )
                {
                    logger.trace( String.format( "found match %s", reason ) );
                    return reason;
                }
            }
            // With no property maps, matchesAll stays true but the reason is empty, which the
            // caller treats as no match.
            if ( matchesAll && alert.getVropsCombiner().equalsIgnoreCase( "all" ) )
            {
                logger.trace( String.format( "resource matches all properties %s", reason ) );
                return reason;
            }
        }
        return "";
    }

    /**
     * Maps "contained" to "contained in" and "match" to "matches". Any other name is only
     * lowercased; for example, "Contains" becomes "contains".
     */
    private String comparatorInReason( String comp )
    {
        if ( comp.equalsIgnoreCase( "contained" ) ) {
            return comp.toLowerCase() + " in";
        }
        if ( comp.equalsIgnoreCase( "match" ) ) {
            return "matches";
        }
        return comp.toLowerCase();
    }
}
