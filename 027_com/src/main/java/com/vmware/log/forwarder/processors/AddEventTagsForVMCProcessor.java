/*
 * Stamps every event in a payload's batch with a fixed component tag taken from the processor's
 * JSON config, plus SDDC, org, region, org type and MSP identifiers read from the shared static
 * LogForwarderConfigProperties. initializeProcessor must run before process, otherwise the
 * component tag is written as null. The identifiers are read again for each event, so a change to
 * the static properties during a batch can tag later events differently from earlier ones.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public class AddEventTagsForVMCProcessor implements Processor {
    private String component;

    @Override
    public void initializeProcessor(JSONAware jsonAware) {
        JSONObject jsonObject = (JSONObject) jsonAware;
        // The config must contain "component": get returns null for a missing key, and toString on
        // it throws a NullPointerException.
        component = jsonObject.get("component").toString();
    }

    @Override
    public EventPayload process(EventPayload eventPayload) {
        eventPayload.batch.forEach(e -> {
            //add component tag
            e.put("component",component);

            //add sddc tag
            String sddcId = LogForwarderConfigProperties.sddcId;
            String orgId = LogForwarderConfigProperties.orgId;
            String region = LogForwarderConfigProperties.logForwarderArgs.region;
            String orgType = LogForwarderConfigProperties.logForwarderArgs.orgType;
            String mspPartnerOrgId = LogForwarderConfigProperties.logForwarderArgs.mspPartnerOrgId;
            String mspParentOrgId = LogForwarderConfigProperties.logForwarderArgs.mspParentOrgId;
            // isNotEmpty is false for both null and "", so an unset identifier leaves its tag off
            // the event instead of adding an empty value.
            if (StringUtils.isNotEmpty(sddcId)) {
                e.put("sddc_id",sddcId);
            }
            //add org id tag
            if(StringUtils.isNotEmpty(orgId)) {
                e.put("org_id",orgId);
            }

            if(StringUtils.isNotEmpty(region)) {
                e.put("region",region);
            }

            if(StringUtils.isNotEmpty(orgType)) {
                e.put("org_type",orgType);
            }

            if(StringUtils.isNotEmpty(mspPartnerOrgId)) {
                e.put("msp_partner_org_id",mspPartnerOrgId);
            }

            if(StringUtils.isNotEmpty(mspParentOrgId)) {
                e.put("msp_parent_org_id",mspParentOrgId);
            }
        });
        return eventPayload;
    }

    @Override
    public String toString() {
        return "AddEventTagsForVMCProcessor{" +
                "component='" + component + '\'' +
                '}';
    }
}
