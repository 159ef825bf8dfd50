/*
 * One GROUP BY term. It groups a field either by a fixed bin width or by explicit bucket
 * boundaries.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;

import java.util.List;
import java.util.Optional;

class GroupByDef extends BaseClauseDef {
    private final String field;
    private Double width = null;
    private List<Double> bins = null;

    GroupByDef(String field) {
        this.field = field;
    }

    GroupByDef(String field, double width) {
        this.field = field;
        setWidth(width);
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setBins(List<Double> bins) {
        this.bins = bins;
    }

    @Override
    protected Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> toPIQL() {
        Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> piqlField = toPIQLField(field);
        String piql = "event" + "." + piqlField.getFirst();

        // event_type is always expanded through EventTypes and ignores width and bins. Otherwise
        // width wins over bins. For example, field x with bins 1 and 10 renders as
        // BUCKETS(event.x, followed by the bins joined with commas.
        if (field.equals("event_type")) {
            piql = "INVOKE EventTypes.expand" + "(" + piql + ")";
        } else if (width != null) {
            // The width is written after a slash in the form produced by
            // StringUtils.toCleanNumber.
            piql += "/" + StringUtils.toCleanNumber(width.toString());
        } else if (bins != null) {
            piql = "BUCKETS(" + piql + "," + StringUtils.join(bins, ",") + ")";
        }

        return new Pair<>(piql, piqlField.getSecond());
    }

    /**
     * Unboxing throws NullPointerException for a group without a width. Only groups built with a
     * width, such as the default timestamp group, can be read here.
     */
    public double getWidth() {
        return width;
    }

    public List<Double> getBins() {
        return bins;
    }

    public String getField() {
        return field;
    }

}
