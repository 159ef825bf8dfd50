/*
 * Turns a map of content packs into a serializable response that lists, for each pack, its
 * namespace, name and the id and name of every dashboard in its dashboard group.
 */
package com.vmware.loginsight.api.providers.content;

import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.Dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Top-level container whose only data is the list of per-pack entries.
 */
public class ContentPackDashboardsMetadataResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<ContentPackDashboardMetadata> contentPacks = new ArrayList<>();

    public static class ContentPackDashboardMetadata implements Serializable {

        public String namespace;

        public String name;

        public List<DashboardsMetadataResponse.DashboardMetadata> dashboards = new ArrayList<>();

    }

    /**
     * Builds one entry per map value in the map's iteration order; an empty map yields a response
     * with an empty list. Dashboard entries reuse
     * DashboardsMetadataResponse.extractDashboardMetadata, so they carry the same id and name
     * fields as the single-pack dashboard listing.
     */
    public static ContentPackDashboardsMetadataResponse extractContentPackDashboardsMetadata(Map<String, ContentPack> contentPacks) {
        ContentPackDashboardsMetadataResponse cpDashboardsMetadataResponse = new ContentPackDashboardsMetadataResponse();
        for (String key : contentPacks.keySet()) {
            ContentPackDashboardMetadata cpMetadata = new ContentPackDashboardMetadata();
            ContentPack cp = contentPacks.get(key);

            cpMetadata.namespace = cp.getNamespace();
            cpMetadata.name = cp.getName();

            List<Dashboard> dashboards = cp.getDashboardGroup().getDashboards();
            // Dashboards keep the order returned by the pack's dashboard group.
            for (Dashboard dashboard : dashboards) {
                cpMetadata.dashboards.add(DashboardsMetadataResponse.extractDashboardMetadata(dashboard));
            }

            cpDashboardsMetadataResponse.contentPacks.add(cpMetadata);
        }

        return cpDashboardsMetadataResponse;
    }
}
