/*
 * Holds a gauge value read from the JSON key "value" and returns it unchanged from getValue.
 */
package com.vmware.lemans.commons.base.model;

import com.codahale.metrics.Gauge;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ExportedGauge<T> implements Gauge<T> {
    @JsonProperty("value")
    public T value;

    @Override
    public T getValue() {
        return this.value;
    }
}
