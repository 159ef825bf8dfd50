/*
 * Pulls source host, destination host and outcome out of vSphere migration events into a flat map
 * of named log fields. Classic migrated and failed-migration events carry both hosts and a status.
 * Extended events are matched on their type id and yield only one side, source or destination,
 * with no status. Host details for extended events come from getHostInfo, and only non-empty
 * values reach the returned map.
 */
package com.vmware.loginsight.vsphere.events;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventEx;
import com.vmware.vim25.VmFailedMigrateEvent;
import com.vmware.vim25.VmMigratedEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Vmotion events processor
 *
 */
public class VimVMotionEventsProcessor {
    private static final Logger logger = CustomLogger.getLogger(VimEventsCategorizer.class);

    /**
     * This method extracts source and dest host info and the status of
     * vmotion events
     */
    public static Map<String, String> extractFieldsIfVMotion(Event event) {
        Map<String, String> fields = new HashMap<>();
        String sourceHostName = null;
        String sourceHostId = null;
        String destHostName = null;
        String destHostId = null;
        // "unknown" is a sentinel: the status field is emitted only when a typed migration branch
        // replaces it, so extended events never carry a status.
        String vmotionStatus = "unknown";

        if (event instanceof VmMigratedEvent || event instanceof VmFailedMigrateEvent) {
            // The two typed events name their hosts differently: on success getHost is the
            // destination and getSourceHost the source, while on failure getHost is the source and
            // getDestHost the destination.
            if (event instanceof VmMigratedEvent) {
                VmMigratedEvent eventVMotion = (VmMigratedEvent)event;
                sourceHostName = eventVMotion.getSourceHost().getName();
                sourceHostId = eventVMotion.getSourceHost().getHost().getValue();
                destHostName = eventVMotion.getHost().getName();
                destHostId = eventVMotion.getHost().getHost().getValue();

                vmotionStatus = "success";
            } else {
                VmFailedMigrateEvent vmotionFailed = (VmFailedMigrateEvent)event;
                sourceHostName = vmotionFailed.getHost().getName();
                sourceHostId = vmotionFailed.getHost().getHost().getValue();
                destHostName = vmotionFailed.getDestHost().getName();
                destHostId = vmotionFailed.getDestHost().getHost().getValue();
                vmotionStatus = "failure";
            }
        } else if (event instanceof EventEx) {
            EventEx exEv = (EventEx)event;
            String evExType = exEv.getEventTypeId();

            // A null or empty type id returns the still-empty map at once, skipping the field
            // assembly below.
            if (!StringUtils.notEmpty(evExType)) {
                return fields;
            }

            // Matching is a case-insensitive substring test on the type id, so
            // "x.SrcVmMigratedEvent" lowercases to contain "srcvmmigratedevent" and fills only the
            // source name and id. A type id matching none of the four patterns leaves every value
            // null and yields an empty map.
            if (evExType.toLowerCase().contains("srcvmmigratedevent")) {
                sourceHostName = getHostInfo(exEv).getName();
                sourceHostId = getHostInfo(exEv).getId();
                logger.debug("EventEx xvc vmotion success {}, from source {}", evExType, sourceHostName);
            } else if (evExType.toLowerCase().contains("dstvmmigratedevent")) {
                destHostName = getHostInfo(exEv).getName();
                destHostId = getHostInfo(exEv).getId();
                logger.debug("EventEx xvc vmotion success: {} to dest {}", evExType, destHostName);
            } else if (evExType.toLowerCase().contains("srcvmmigratefailedevent")) {
                sourceHostName = getHostInfo(exEv).getName();
                sourceHostId = getHostInfo(exEv).getId();
                logger.debug("EventEx failed xvc vmotion {} from source {}", evExType, sourceHostName);
            } else if (evExType.toLowerCase().contains("dstvmmigratefailedevent")) {
                destHostName = getHostInfo(exEv).getName();
                destHostId = getHostInfo(exEv).getId();
                logger.debug("EventEx failed xvc vmotion {} to dest: {}", evExType, destHostName);
            }
        }

        // Each field is added only when notEmpty holds, so a host whose name or id is missing
        // simply drops that key.
        if (StringUtils.notEmpty(sourceHostName)) {
            fields.put("vc_vmotion_srchost_name", sourceHostName);
        }

        if (StringUtils.notEmpty(sourceHostId)) {
            fields.put("vc_vmotion_srchost_id", sourceHostId);
        }

        if (StringUtils.notEmpty(destHostName)) {
            fields.put("vc_vmotion_dsthost_name", destHostName);
        }

        if (StringUtils.notEmpty(destHostId)) {
            fields.put("vc_vmotion_dsthost_id", destHostId);
        }

        if (!vmotionStatus.equalsIgnoreCase("unknown")) {
            fields.put("vc_vmotion_status", vmotionStatus);
        }

        return fields;
    }

    /**
     * Builds metadata from the event's host reference (type, value, name) only when a host exists,
     * its name is non-empty and its managed reference is present. Otherwise it returns
     * default-constructed metadata. Callers invoke it once per accessor, so each branch builds two
     * separate objects.
     */
    private static VimEventsObjectClassifier.EventObjectMetadata getHostInfo(EventEx event) {
        if (event != null && event.getHost() != null && StringUtils.notEmpty(event.getHost().getName())
                && event.getHost().getHost() != null) {
            return new VimEventsObjectClassifier.EventObjectMetadata(event.getHost().getHost().getType(),
                    event.getHost().getHost().getValue(), event.getHost().getName());
        }
        return new VimEventsObjectClassifier.EventObjectMetadata();
    }
}
