/*
 * Adds vSphere tags to events whose hostname or source matches a known host alias, reading all
 * lookup data from static LogForwarderData. For each event it walks the alias sets; at the first
 * set that contains the hostname or source, it copies the tags stored under that set's key into
 * the event. Events are changed in place and the same payload is returned.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.vsphere.utils.VsphereMetricsUtils;

import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.json.simple.JSONAware;

public class VsphereTagsProcessor implements Processor{
    private static final String HOSTNAME = "hostname";
    private static final String SOURCE = "source";

    @Override
    public void initializeProcessor(JSONAware jsonAware) {
        // No initialization required since the host-tag map is kept in LogForwarderData
    }

    @Override
    public EventPayload process(EventPayload eventPayload) {
        // When no vSphere configs are present or the payload is null, the payload is returned
        // untagged.
        if(LogForwarderData.vsphereConfig == null || CollectionUtils.isEmpty(LogForwarderData.vsphereConfig.vsphereConfigs) || eventPayload == null){
            return eventPayload;
        }

        eventPayload.batch.forEach(event -> {
            // hostname and source are optional. If both are null, return immediately.
            Object hostnameObject = event.get(HOSTNAME);
            Object sourceObject = event.get(SOURCE);
            // An event with neither field cannot match any alias and is skipped.
            if(hostnameObject == null && sourceObject == null){
                return;
            }
            String hostname = hostnameObject != null ? hostnameObject.toString() : null;
            String source = sourceObject != null ? sourceObject.toString() : null;

            Map<String, Set<String>> vcHostAliases = LogForwarderData.vcHostAliases;
            for(Map.Entry<String, Set<String>> entry: vcHostAliases.entrySet()) {
                // Either field may match, so an event whose source matches an alias is tagged even
                // when its hostname does not.
                if(CollectionUtils.isNotEmpty(entry.getValue()) &&
                    ((hostname != null && entry.getValue().contains(hostname)) ||
                     (source != null && entry.getValue().contains(source)))){
                    // The key of the matching alias set is also the key for its tags.
                    Map<String, String> tags = LogForwarderData.vcTagsMap.get(entry.getKey());
                    if(!MapUtils.isEmpty(tags)){
                        // putAll overwrites any existing event keys that share a tag's name.
                        event.putAll(tags);
                        VsphereMetricsUtils.markVsphereLogsTagged();
                    }
                    // The loop stops at the first matching alias set even when it has no tags, so
                    // later entries are never tried.
                    break;
                }
            }
        });

        return eventPayload;
    }
}
