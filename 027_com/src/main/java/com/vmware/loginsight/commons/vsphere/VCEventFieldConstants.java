/*
 * Holds the string field names under which vCenter event attributes are stored, plus a nested
 * group for vMotion source and destination host fields and the two status strings those events can
 * carry. All members are public static final constants with no behaviour.
 */
package com.vmware.loginsight.commons.vsphere;

public class VCEventFieldConstants {

    public static final String VC_EVENT_TYPE = "vc_event_type";
    public static final String VC_EVENT_CHAINID = "vc_event_chain_id";
    public static final String VC_EVENT_USER = "vc_username";
    public static final String VC_EVENT_SEVERITY = "vc_event_severity";
    public static final String VC_EVENT_OBJ_TYPE = "vc_event_obj_type";
    public static final String VC_EVENT_OBJ_ID = "vc_event_obj_id";
    public static final String VC_EVENT_OBJ_NAME = "vc_event_obj_name";
    public static final String VC_EVENT_DESC = "vc_event_desc";
    public static final String VC_EVENT_LONG_DESC = "vc_details";
    public static final String VC_EVENT_VMNAME = "vc_vm_name";
    /**
     * These two names use the "vmw_" prefix rather than "vc_", so they differ from the rest of
     * this group.
     */
    public static final String VC_EVENT_VCENTER_NAME = "vmw_vcenter";
    public static final String VC_EVENT_VCENTER_UUID = "vmw_vcenter_id";
    public static final String VC_EVENT_CATEGORY_0 = "vc_event_cat_0";
    public static final String VC_EVENT_CATEGORY_1 = "vc_event_cat_1";
    public static final String VC_EVENT_CATEGORY = "vc_event_category";
    /**
     * Unlike the other names, this one carries no prefix at all.
     */
    public static final String VC_EVENT_APPNAME = "appname";

    public static final String VC_EVENT_VMW_CLUSTER = "vmw_cluster";
    public static final String VC_EVENT_VMW_DC = "vmw_datacenter";

    /**
     * vMotion fields name both the source and the destination host, each by name and by id.
     */
    public static class VMotion {
        public static final String VC_EVENT_VMOTION_SRC_NAME = "vc_vmotion_srchost_name";
        public static final String VC_EVENT_VMOTION_SRC_ID = "vc_vmotion_srchost_id";
        public static final String VC_EVENT_VMOTION_DST_NAME = "vc_vmotion_dsthost_name";
        public static final String VC_EVENT_VMOTION_DST_ID = "vc_vmotion_dsthost_id";
        public static final String VC_EVENT_VMOTION_STATUS = "vc_vmotion_status";

        /**
         * The only values defined here for the vMotion status field.
         */
        public static final String VMOTION_STATUS_SUCCESS = "success";
        public static final String VMOTION_STATUS_FAILURE = "failure";
    }
}
