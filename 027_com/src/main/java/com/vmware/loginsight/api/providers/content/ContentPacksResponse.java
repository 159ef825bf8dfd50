/*
 * Converts installed content packs into plain metadata objects for a list response. Each pack's
 * descriptive fields are copied one-to-one into a metadata entry, and the finished list is sorted
 * by pack name.
 */
package com.vmware.loginsight.api.providers.content;

import com.vmware.loginsight.commons.contentpack.ContentPack;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ContentPacksResponse {

    public static class ContentPackListResponse {

        public List<ContentPackMetadata> contentPackMetadataList = new ArrayList<>();

        /**
         * Collects one metadata entry per pack, then replaces the list with a sorted copy; an
         * empty input gives an empty list.
         */
        public static ContentPackListResponse extractContentPacks(Iterable<ContentPack> cps){
            ContentPackListResponse cplr = new ContentPackListResponse();
            for (ContentPack cp : cps) {
                cplr.contentPackMetadataList.add(extractContentPackMetadata(cp));
            }
            // Sorts ascending with String.compareTo, which is case-sensitive: "Zeta" comes before
            // "alpha" because uppercase letters sort first.
            cplr.contentPackMetadataList = cplr.contentPackMetadataList.stream().sorted((object1, object2) -> object1.name.compareTo(object2.name)).collect(Collectors.toList());
            return cplr;
        }

        /**
         * Copies each descriptive field of the pack as it is, with no checks or defaults, so null
         * values stay null.
         */
        public static ContentPackMetadata extractContentPackMetadata(ContentPack cp) {
            ContentPackMetadata cpm = new ContentPackMetadata();

            cpm.name = cp.getName();
            cpm.namespace = cp.getNamespace();
            cpm.formatVersion = cp.getFormatVersion();
            cpm.contentVersion = cp.getContentVersion();
            cpm.author = cp.getAuthor();
            cpm.url = cp.getUrl();
            cpm.info = cp.getInfo();
            cpm.instructions = cp.getInstructions();
            cpm.upgradeInstructions = cp.getUpgradeInstructions();
            cpm.framework = cp.getFramework();
            cpm.iconUrl = cp.getIconUrl();

            return cpm;
        }
    }

    /**
     * Flat holder whose public fields mirror the pack getters copied in
     * extractContentPackMetadata.
     */
    public static class ContentPackMetadata {

        public String name;
        public String namespace;
        public String formatVersion;
        public String contentVersion;
        public String author;
        public String url;
        public String info;
        public String instructions;
        public String upgradeInstructions;
        public String framework;
        public String iconUrl;

    }
}
