/*
 * Converts the message rows of a SearchResults into VC event and vMotion DTOs by reading named
 * fields from each message and copying them onto the DTO. Null results, message results or id
 * lists give an empty list. Otherwise each message maps to one DTO in a parallel stream whose
 * collected order matches the input rows. Absent string fields become null, while severity, status
 * and category fall back to UNKNOWN before the enum lookup.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents;

import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LILogEventDto;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LIVMotionEventDto;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LogEventCategory;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LogEventSeverity;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Stateless; all methods are static and read only their argument.
 */
public class VCEventsResultsConverter {

    private static final Logger logger = CustomLogger.getLogger(VCEventsResultsConverter.class);

    public static List<LIVMotionEventDto> vMotionEventResultsToDto(SearchResults searchResults) {
        if( searchResults == null || searchResults.getMessageResults() == null || searchResults.getMessageResults().getMsgIds() == null )
            return new ArrayList<>();

        // parallel() only spreads the mapping work; collecting an ordered List keeps the rows in
        // the order the search returned them.
        return searchResults.getMessageResults().getMsgIds()
                .stream()
                .parallel()
                .map(VCEventsResultsConverter::vmotionLogToEventDto)
                .collect(Collectors.toList());
    }

    public static List<LILogEventDto> searchResultsToEvents(SearchResults searchResults) {
        if( searchResults == null || searchResults.getMessageResults() == null || searchResults.getMessageResults().getMsgIds() == null )
            return new ArrayList<>();

        return searchResults.getMessageResults().getMsgIds()
                .stream()
                .parallel()
                .map(VCEventsResultsConverter::logToEventDto)
                .collect(Collectors.toList());
    }

    private static LIVMotionEventDto vmotionLogToEventDto(MessageIdTimestamp mId) {
        LIVMotionEventDto dto = new LIVMotionEventDto();

        // The timestamp comes from the search row itself, not from a message field.
        dto.setTimestamp(mId.getTimestamp());

        Map<String, LogField> fields = mId.getMsgContent().getFields();

        // Status text is upper-cased before valueOf, so a lower-case value matches its upper-case
        // constant. A missing field gives UNKNOWN, and text naming no VMotionStatus constant makes
        // valueOf throw IllegalArgumentException, failing the whole conversion.
        dto.setStatus(LIVMotionEventDto.VMotionStatus.valueOf(Optional.ofNullable(fields.get("vc_vmotion_status")).map(fV -> fV.getValue().toUpperCase()).orElse("UNKNOWN")));
        dto.setVmId(Optional.ofNullable(fields.get("vc_event_obj_id")).map(fv -> fv.value).orElse(null));
        String vmName = Optional.ofNullable(fields.get("vc_vm_name")).map(fv -> fv.value).orElse(null);
        String objName = Optional.ofNullable(fields.get("vc_event_obj_name")).map(fv -> fv.value).orElse(null);
        // vc_vm_name wins when StringUtils.notEmpty accepts it; otherwise the event's object name
        // is used, which may itself be null.
        dto.setVmName(StringUtils.notEmpty(vmName) ? vmName : objName);
        dto.setInitiator(Optional.ofNullable(fields.get("vc_username")).map(fv -> fv.value).orElse(null));
        dto.setDestHostId(Optional.ofNullable(fields.get("vc_vmotion_dsthost_id")).map(fv -> fv.value).orElse(null));
        dto.setDestHostName(Optional.ofNullable(fields.get("vc_vmotion_dsthost_name")).map(fv -> fv.value).orElse(null));
        dto.setSourceHostId(Optional.ofNullable(fields.get("vc_vmotion_srchost_id")).map(fv -> fv.value).orElse(null));
        dto.setSourceHostName(Optional.ofNullable(fields.get("vc_vmotion_srchost_name")).map(fv -> fv.value).orElse(null));
        dto.setVcName(Optional.ofNullable(fields.get("vmw_vcenter")).map(fv -> fv.value).orElse(null));
        dto.setVcUUID(Optional.ofNullable(fields.get("vmw_vcenter_id")).map(fv -> fv.value).orElse(null));
        dto.setClusterName(Optional.ofNullable(fields.get("vmw_cluster")).map(fv -> fv.value).orElse(null));
        dto.setDcName(Optional.ofNullable(fields.get("vmw_datacenter")).map(fv -> fv.value).orElse(null));

        return dto;
    }

    private static LILogEventDto logToEventDto(MessageIdTimestamp mId){
        LILogEventDto dto = new LILogEventDto();

        dto.setTs(mId.getTimestamp());

        String originalText = mId.getMsgContent().getOriginalText();
        dto.setContent(originalText);
        Map<String, LogField> fields = mId.getMsgContent().getFields();

        // Same rule as the vMotion status: upper-case the text, then valueOf, with UNKNOWN for a
        // missing field.
        dto.setSeverity(LogEventSeverity.valueOf(Optional.ofNullable(fields.get("vc_event_severity")).map(fV -> fV.getValue().toUpperCase()).orElse("UNKNOWN")));
        dto.setVcenter(Optional.ofNullable(fields.get("vmw_vcenter")).map(fv -> fv.value).orElse(null));
        dto.setDescription(Optional.ofNullable(fields.get("vc_event_desc")).map(fv -> fv.value).orElse(null));
        dto.setVcEventType(Optional.ofNullable(fields.get("vc_event_type")).map(fv -> fv.value).orElse(null));
        dto.setUser(Optional.ofNullable(fields.get("vc_username")).map(fv -> fv.value).orElse(null));

        // The first category is always added, as UNKNOWN when vc_event_cat_0 is missing;
        // vc_event_cat_1 is added only when the first is known. For example, a missing cat_0 with
        // cat_1 present yields just [UNKNOWN].
        LogEventCategory cat0 = LogEventCategory.valueOf(Optional.ofNullable(fields.get("vc_event_cat_0")).map(fV -> fV.getValue().toUpperCase()).orElse("UNKNOWN"));
        dto.addCategory(cat0);
        if(!cat0.name().equalsIgnoreCase("UNKNOWN")) {
            LogField detailCategory1 = fields.getOrDefault("vc_event_cat_1",null);
            if(detailCategory1!=null)
                dto.addCategory(LogEventCategory.valueOf(detailCategory1.getValue().toUpperCase()));
        }

        dto.setObjectType(Optional.ofNullable(fields.get("vc_event_obj_type")).map(fv -> fv.value).orElse(null));
        dto.setObjectId(Optional.ofNullable(fields.get("vc_event_obj_id")).map(fv -> fv.value).orElse(null));
        dto.setObjectName(Optional.ofNullable(fields.get("vc_event_obj_name")).map(fv -> fv.value).orElse(null));
        dto.setEventChainID(Optional.ofNullable(fields.get("vc_event_chain_id")).map(fv -> fv.value).orElse(null));
        return dto;
    }


}
