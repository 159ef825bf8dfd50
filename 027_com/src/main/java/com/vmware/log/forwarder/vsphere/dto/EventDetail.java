/*
 * Holds an event's key and long description, with Lombok-generated getters and setters.
 */
package com.vmware.log.forwarder.vsphere.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EventDetail {
    private String longDescription;
    private String key;
}
