/*
 * Reduces dashboards to their UUID and name for API responses. The list builder walks a dashboard
 * list in order and delegates each item to the single-dashboard extractor, which the content pack
 * dashboard listing also reuses.
 */
package com.vmware.loginsight.api.providers.content;

import com.vmware.loginsight.commons.contentpack.Dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DashboardsMetadataResponse implements Serializable {

    /**
     * Holds only the identifying pair of a dashboard, copied straight from its UUID and name.
     */
    public static class DashboardMetadata implements Serializable {
        public UUID id;
        public String name;
    }

    private static final long serialVersionUID = 1L;

    public List<DashboardMetadata> dashboards = new ArrayList<>();

    /**
     * Keeps the input order; an empty list yields a response with an empty dashboards list.
     */
    public static DashboardsMetadataResponse extractDashboardsMetadata(List<Dashboard> dashboards) {
        DashboardsMetadataResponse dashboardsMetadataResponse = new DashboardsMetadataResponse();
        for (Dashboard dashboard : dashboards) {
            dashboardsMetadataResponse.dashboards.add(extractDashboardMetadata(dashboard));
        }

        return dashboardsMetadataResponse;
    }

    public static DashboardMetadata extractDashboardMetadata(Dashboard dashboard) {
        DashboardMetadata dashboardMetadata = new DashboardMetadata();

        dashboardMetadata.name = dashboard.getName();
        dashboardMetadata.id = dashboard.getUuid();

        return dashboardMetadata;
    }
}
