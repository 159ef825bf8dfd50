/*
 * A forwarder's stored record: id, cspOrgId, a string config map and millisecond timestamps;
 * Lombok generates accessors, constructors and a builder.
 */
package com.vmware.log.forwarder.persistence.v2;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LogForwarderPersistenceDto {
    private String id;
    private String cspOrgId;
    private Map<String, String> config;
    private Long createdTimeMillis;
    private Long lastUpdatedTimeMillis;
}
