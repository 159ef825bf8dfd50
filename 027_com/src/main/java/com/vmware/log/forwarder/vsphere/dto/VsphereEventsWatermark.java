/*
 * Holds an id with an event time and event hash, with Lombok all-args and no-args constructors.
 */
package com.vmware.log.forwarder.vsphere.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class VsphereEventsWatermark {
    public String id;
    public long eventTime;
    public String eventHash;
}
