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

/**
 * This class is used to
 * - determine if alert content has enough content to have a chance to match alerts (fields used for mapping defined)
 * - fetch vROps resources that match the alert
 */
public class VropsAlertMatcher {
    private static final Logger logger = CustomLogger.getLogger(VropsAlertMatcher.class);

    private final VropsSuiteApiRequest request;

    public VropsAlertMatcher(VropsSuiteApiRequest request) {
        this.request = request;
    }

    private VropsSuiteApiRequest getRequest() {
        return request;
    }

    /**
     * for the alert, examine messagesFields to find matching vROps resources
     * @return List of Match ojects in which vROps ID matches the alert has a human readable reason for the match
     */
    public List<Match> matchesForAlert(Alert alert, List<ObjectNode> messagesFields) {
        logger.trace("Finding vRealize Operations resources for alert");
        List<Match> matches = new ArrayList<Match>();
        // if the alert messages match the alert property map
        if(messagesMatchAlert(alert, messagesFields)) {
            // Reached only when some message carries the mapped fields. Otherwise the API is never
            // called and the list stays empty.
            String adapterKind = alert.getVropsAdapterKindKey();
            String resourceKind = alert.getVropsResourceKindKey();

            logger.trace(String.format("alert messages have fields for property mapping, query for adapterKind %s resourceKind %s",
                    adapterKind, resourceKind));

            try {
                // Every resource of this adapter and resource kind is compared. Matches keep the
                // order the request returns them in.
                for (VropsSuiteApiResource resource: request.getAdapterResources(adapterKind, resourceKind)) {
                    String reason = reasonResourceMatchesAlert(resource, alert, messagesFields);
                    // if the resource has a reason for the match, add it to the matches
                    if(!reason.isEmpty()) {
                        logger.trace(String.format("found matching resource id %s reason %s", resource.getVropsId(), reason));
                        matches.add(new Match(resource.getVropsId(), reason));
                    }
                }
            } catch (VropsSuiteApiException e) {
                // An API failure is logged and gives back the empty list, the same result as no
                // match.
                logger.error(String.format("failure getting list of VcopsResources for adapter %s" +
                        " resource kind %s", adapterKind, resourceKind));
            }
        }
        return matches;
    }

    // do the messages have fields for all or any property maps
    // don't check vROps values at this point so this check will match even if the
    // alert is not for the system we're currently looking at
    private boolean messagesMatchAlert(Alert alert, List<ObjectNode> messagesFields) {
        logger.trace("Checking message fields for match to property map");
        for (ObjectNode fields: messagesFields) {
            logger.trace(String.format("checking message fields combiner %s in %s",
                    alert.getVropsCombiner(), fields.toString()));
            // foundAll covers one message only, and each message is judged on its own.
            boolean foundAll = true; // until we checked all fields
            for (VropsPropertyMap prop: alert.getVropsPropertyMaps()) {
                logger.trace(String.format("checking for field named %s", prop.getFieldName()));
                // Only the presence of the field is checked here. An empty value still counts, and
                // reasonResourceMatchesAlert rejects it later.
                if(fields.get(prop.getFieldName()) == null) {
                    logger.trace(String.format("combiner ALL did not find field named %s", prop.getFieldName()));
                    foundAll = false;
                } else if(alert.getVropsCombiner().equalsIgnoreCase("any")){
                    logger.trace(String.format("combiner ANY matched field named %s", prop.getFieldName()));
                    return true; // any field matched
                }
            }
            // A combiner other than "any" or "all" never returns true, so such alerts get no
            // matches. With "all" and no property maps, the first message passes.
            if(alert.getVropsCombiner().equalsIgnoreCase("all") && foundAll) {
                logger.trace("combiner ALL matched properties");
                return true;  // all the fields matched
            }
        }
        logger.trace("no messages match property map fields");
        return false;
    }

    // if resource matches
    // return string for why it matches, empty string if no match at all
    private String reasonResourceMatchesAlert(VropsSuiteApiResource resource, Alert alert, List<ObjectNode>messagesFields) {
        String reason = "";
        logger.trace(String.format("Checking vRealize Operations resource %s properties for match to message fields",
                resource.getVropsId()));

        // does some set of message fields match the alert?
        for (ObjectNode fields: messagesFields) {
            // matchesAll starts true, so with combiner "all" and no property maps this returns an
            // empty reason, which the caller treats as no match.
            boolean matchesAll = true;
            // The reason is reset for each message, so properties matched in one message never
            // combine with those of another. With combiner "all", a single message must satisfy
            // every property map.
            reason = "";
            logger.trace(String.format("checking message fields match combiner %s in %s",
                    alert.getVropsCombiner(), fields.toString()));
            // does the resource match the message fields
            for (VropsPropertyMap prop : alert.getVropsPropertyMaps()) {
                // does the message field exist and have a non-empty value
                String messageFieldValue = "";
                if (fields.get(prop.getFieldName()) != null) {
                    messageFieldValue = fields.get(prop.getFieldName()).asText();
                }
                if (!messageFieldValue.isEmpty()) {
                    String resourcePropValue = "";
                    // If the lookup throws, the value stays empty and this property counts as not
                    // matched. The rest of the resource is still checked.
                    try {
                        // get property value for the mapped property name
                        // this works for either properties or identifiers
                        resourcePropValue = resource.getIdentOrProperty(prop.getPropertyName());
                    } catch (VropsSuiteApiException e) {
                        logger.error(String.format("failure getting details of VropsResource for resource id %s",
                                resource.getVropsId()));
                    }
                    logger.trace(String.format("comparing %s field %s with value %s to property %s value %s",
                            prop.getComparator(), prop.getFieldName(), messageFieldValue, prop.getPropertyName(), resourcePropValue));
                    // the resource has a value for this property to compare
                    if (!resourcePropValue.isEmpty()) {
                        boolean matches;
                        // check the comparator
                        switch(prop.getComparator().toLowerCase()) {
                            // exact match (case insensitive)
                            case "match":
                                // Only "match" ignores case. "contained" and "contains" below use
                                // indexOf, so they are case-sensitive.
                                matches = messageFieldValue.equalsIgnoreCase(resourcePropValue);
                                break;
                            case "contained":
                                // vROps property is in the message field's value
                                matches = messageFieldValue.indexOf(resourcePropValue) > -1 ;
                                break;
                            case "contains":
                                // message field's value is in the vROps property
                                matches = resourcePropValue.indexOf(messageFieldValue) > -1 ;
                                break;
                            default:
                                logger.error(String.format("unknown property compare operation %s", prop.getComparator()));
                                matches = false;
                                break;
                        }
                        if (matches) {
                            if (!reason.isEmpty()) {
                                reason += " and ";
                            }
                            // Reasons build up across the matched properties of one message, e.g.
                            // "'ip' contained in 'src' and 'name' matches 'host'".
                            reason = String.format("%s'%s' %s '%s'", reason, prop.getPropertyName(),
                                    comparatorInReason(prop.getComparator()), prop.getFieldName());

                        } else {
                            logger.trace(String.format("compare failed, no match %s field %s with value %s to property %s value %s",
                                    prop.getComparator(), prop.getFieldName(), messageFieldValue, prop.getPropertyName(), resourcePropValue));
                            matchesAll = false;
                        }
                        // should we stop now, either as a any match or partial all
                        if(matches && alert.getVropsCombiner().equalsIgnoreCase("any")) {
                            // With combiner "any", the first matching property is the whole
                            // reason, and later properties are never examined.
                            logger.trace(String.format("found match %s", reason));
                            return reason; // any property  compare match is resource matches alert
                        }
                    } else {
                        // value to compare for property is empty
                        logger.trace(String.format("property value empty, no match %s field %s with value %s to property %s value %s",
                                prop.getComparator(), prop.getFieldName(), messageFieldValue, prop.getPropertyName(), resourcePropValue));
                        matchesAll = false;
                    }
                } else {
                    //message field has no content
                    logger.trace(String.format("message field value empty, no match %s field %s",
                            prop.getComparator(), prop.getFieldName()));
                    matchesAll = false;
                }
            }
            // went through all properties and match all combiner, resource matches alert
            if(matchesAll && alert.getVropsCombiner().equalsIgnoreCase("all")) {
                logger.trace(String.format("resource matches all properties %s", reason));
                return reason;
            }
        }
        // Reached when no message satisfied the combiner. This includes an empty message list and
        // a combiner that is neither "any" nor "all".
        return "";
    }

    // wording of the comparator in the reason,
    // cosmetic it makes it easier to read if comparator of contained is followed by in
    // so "'mgmt address' contained 'ip1'" is "'mgmt address' contained in 'ip1'"
    private String comparatorInReason(String comp) {
        // The comparator is matched ignoring case and the output is lowercased: "Contained" gives
        // "contained in", "MATCH" gives "matches", anything else is just lowercased.
        if(comp.equalsIgnoreCase("contained")) {
            return comp.toLowerCase() + " in";
        } else if(comp.equalsIgnoreCase("match")) {
            return "matches";
        }
        return comp.toLowerCase();
    }

    /**
     * pairing of a vROps resource id that matches an alert, and the reason it matches
     */
    public static class Match {
        /**
         * Set only by the constructor. matchesForAlert only creates a Match with a non-empty
         * reason.
         */
        String resourceId;
        String reason;

        public Match(String resourceId, String reason) {
            this.resourceId = resourceId;
            this.reason = reason;
        }

        public String getResourceId() {
            return resourceId;
        }

        public String getReason() {
            return reason;
        }
    }


}
