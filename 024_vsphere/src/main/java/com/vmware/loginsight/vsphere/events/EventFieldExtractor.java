/*
 * Builds the list of metadata fields attached to one vCenter event before it is indexed.
 * extractFields appends the fields in a fixed order: chain id, type and source, VM name, caller
 * tags, description and details from the event-detail table, severity, the affected object,
 * categories, any vMotion fields and finally the user name. The categorizer and the classifier are
 * passed in, and both throw when their lookup tables were never loaded, so such a failure surfaces
 * here for every event. messageLen is the length already committed to the message and limits how
 * much detail text is added.
 */
package com.vmware.loginsight.vsphere.events;

import com.vmware.loginsight.api.StrataService.StrataField;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.EventEx;
import com.vmware.vim25.VmEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class EventFieldExtractor {
    private static final Logger logger = CustomLogger.getLogger(EventFieldExtractor.class);

    /**
     * Returns a new list that is only ever appended to, so field order follows the steps below.
     * tagsMap may be null, but eventDetail, eventType and both helper objects are used without
     * null checks.
     */
    public static List<StrataField> extractFields(Event event, String hostname, String eventType, int messageLen,
            TreeMap<String, String> tagsMap, Hashtable<String, EventDescriptionEventDetail> eventDetail,
            VimEventsCategorizer eventsCategorizer, VimEventsObjectClassifier eventsObjectClassifier) {
        String userName = event.getUserName();
        List<StrataField> fields = new ArrayList<>();
        VimEventMonitor.addMetadataField(fields, "vc_event_chain_id", String.valueOf(event.getChainId()));
        VimEventMonitor.addMetadataField(fields, "vc_event_type", eventType);
        // pass vCenter in as a metadata parameter
        VimEventMonitor.addMetadataField(fields, "__li_source_path", hostname);
        // The VM name is emitted only for VmEvent subclasses with a non-empty name; other events
        // can still expose a VM through the object fields further down.
        if ((event instanceof VmEvent) && (event.getVm() != null) && StringUtils.notEmpty(event.getVm().getName())) {
            VimEventMonitor.addMetadataField(fields, "vc_vm_name", event.getVm().getName());
        }

        if (tagsMap != null) {
            // TreeMap iteration adds the tags in ascending key order.
            for (Map.Entry<String, String> entry : tagsMap.entrySet()) {
                VimEventMonitor.addMetadataField(fields, entry.getKey(), entry.getValue());
            }
        }

        EventDescriptionEventDetail detail = eventDetail.get(eventType);
        if (detail == null) {
            /**
             * Detail also can be found using shortened event name.
             * Example : com.vmware.vim25.VmMessageErrorEventInfo - > VmMessageErrorEventInfo
             */

            int lastDot = eventType.lastIndexOf('.');
            // A type name without a dot gets only the full-name lookup, so detail stays null when
            // that misses.
            if (lastDot != -1) {
                detail = eventDetail.get(eventType.substring(lastDot + 1));
            }
        }

        if (detail != null) {
            String longDescription = detail.getLongDescription();

            // Details are skipped once the message already holds 125000 or more characters, but
            // vc_event_desc below is still added.
            if (!longDescription.isEmpty() && (messageLen < 125000)) {
                // collapse any sequence of white-space characters (new line, tab, space, etc...) in the event
                // description into a single space character
                longDescription = longDescription.replaceAll("\\s+", " ");
                // The limit is checked against the collapsed text: with messageLen 124990 and a
                // 30-character collapsed description the sum is 125020, so only the first 10
                // characters are kept.
                if (messageLen + longDescription.length() > 125000) {
                    logger.warn("[" + hostname + "] The following event details were truncated to "
                            + (125000 - messageLen) + ". Size "
                            + longDescription.length() + " chars: " + longDescription);
                    longDescription = longDescription.substring(0,
                            125000 - messageLen);
                }

                VimEventMonitor.addMetadataField(fields, "vc_details", longDescription);
            }

            VimEventMonitor.addMetadataField(fields, "vc_event_desc", detail.getDescription());
        }

        String severity = null;
        // An EventEx always uses its own severity, even when it is empty; only other events fall
        // back to the detail category, and anything still empty becomes UNKNOWN.
        if (event instanceof EventEx) {
            severity = ((EventEx) event).getSeverity();

            logger.info("EventEx event captured: {} severity: {}", eventType, severity);
        } else if (detail != null) {
            severity = detail.getCategory();
        }

        VimEventMonitor.addMetadataField(fields, "vc_event_severity",
                StringUtils.notEmpty(severity) ? severity : "UNKNOWN");

        VimEventsObjectClassifier.EventObjectMetadata eventMeta = eventsObjectClassifier.getExtractedObject(event,
                hostname);
        // A null result means no object was found; id, type and name are each added only when
        // non-empty, so any subset of them may appear.
        if (eventMeta != null) {
            if (StringUtils.notEmpty(eventMeta.getId())) {
                VimEventMonitor.addMetadataField(fields, "vc_event_obj_id", eventMeta.getId());
            }
            if (StringUtils.notEmpty(eventMeta.getType())) {
                VimEventMonitor.addMetadataField(fields, "vc_event_obj_type", eventMeta.getType());
            }
            if (StringUtils.notEmpty(eventMeta.getName())) {
                VimEventMonitor.addMetadataField(fields, "vc_event_obj_name", eventMeta.getName());
            }
        }

        String[] foundCategories = eventsCategorizer.categorizeEvent(eventType);
        for (int i = 0; i < foundCategories.length; i++) {
            // Numbering starts at zero, so two categories give vc_event_cat_0 and vc_event_cat_1,
            // and an uncategorized event gets none.
            VimEventMonitor.addMetadataField(fields, "vc_event_cat_" + i, foundCategories[i]);
        }

        Map<String, String> vMotionFields = VimVMotionEventsProcessor.extractFieldsIfVMotion(event);
        vMotionFields.forEach((key, value) -> {
            logger.debug("Detected vMotion event: Adding field: {}, value {}", key, value);
            VimEventMonitor.addMetadataField(fields, key, value);
        });
        // If vMotion detection extracted metadata fields, an event without a user is attributed to "system"
        // instead of "unknown"
        String unknownUser = vMotionFields.isEmpty() ? "unknown" : "system";
        VimEventMonitor.addMetadataField(fields, 
                "vc_username", StringUtils.notEmpty(userName) ? userName : unknownUser);
        return fields;
    }
}
