/*
 * Holds the content-packs settings, each a SimpleSetting with a name and a default, and exposes
 * them through getters and getSettings. The default certified packs are kept as one comma-joined
 * string and split back into a set when read, and merge delegates to mergeFirstChild.
 */
package com.vmware.loginsight.config;

import com.google.common.collect.Sets;
import com.vmware.loginsight.commons.StringUtils;

import java.util.Arrays;
import java.util.Set;

import org.jdom.Element;

public class ContentPacksConfig extends SimplerWriteableSectionHandler {

	public static final String[] DEFAULT_CERTIFIED_CONTENT_PACKS = {
        "com.vmware.vsphere",
        "com.vmware.loginsight.general",
	};

	public static final String DEFAULT_CERTIFIED_CONTENT_PACKS_STRING = StringUtils.join(Arrays.asList(DEFAULT_CERTIFIED_CONTENT_PACKS), ", ");
    /**
     * Defaults to both entries of DEFAULT_CERTIFIED_CONTENT_PACKS joined into one string.
     */
    private final SimpleSetting<String> defaultCertifiedPacks = new SimpleSetting<>("default", DEFAULT_CERTIFIED_CONTENT_PACKS_STRING);
    /**
     * Returns a HashSet, so the order of entries and any duplicates in the stored string are lost.
     */
    public Set<String> getDefault() {
        return Sets.newHashSet(StringUtils.splitToList(defaultCertifiedPacks.get(), ","));
    }

    public static final String DEFAULT_MARKETPLACE_USERNAME = "example-user";
    private final SimpleSetting<String> marketplaceUsername = new SimpleSetting<String>("marketplace-username", DEFAULT_MARKETPLACE_USERNAME);
    public String getMarketplaceUsername() {
        return marketplaceUsername.get();
    }

    private final SimpleSetting<String> marketplacePassword = new SimpleSetting<String>("marketplace-password", "<MARKETPLACE_PASSWORD>");
    public String getMarketplacePassword() {
        return marketplacePassword.get();
    }

    public static final String DEFAULT_MARKETPLACE_INDEX_NAME = "index.json";
    private final SimpleSetting<String> marketplaceIndexName = new SimpleSetting<String>("marketplace-index-name", DEFAULT_MARKETPLACE_INDEX_NAME);
    public String getMarketplaceIndexName() {
        return marketplaceIndexName.get();
    }

    public static final String DEFAULT_MARKETPLACE_REPOSITORY_URL = "https://api.github.com/repos/example-org/packs/";
    private final SimpleSetting<String> marketplaceRepositoryUrl = new SimpleSetting<String>("marketplace-repository-url", DEFAULT_MARKETPLACE_REPOSITORY_URL);
    public String getMarketplaceRepositoryUrl() {
        return marketplaceRepositoryUrl.get();
    }

    /**
     * This field must stay below the settings it lists, because instance field initializers run in
     * textual order. A setting left out of this array is not returned by getSettings.
     */
    private final SimpleSetting<?>[] settings = {
            defaultCertifiedPacks,
            marketplaceUsername,
            marketplacePassword,
            marketplaceIndexName,
            marketplaceRepositoryUrl
    };

    @Override
    protected SimpleSetting<?>[] getSettings() {
        return settings;
    }

    /**
     * Same string as the CONTENT_PACKS entry in ConfigurationName, which uses its own literal, so
     * the two must be changed together.
     */
    public static final String CONFIG_SECTION = "content-packs";
    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}
