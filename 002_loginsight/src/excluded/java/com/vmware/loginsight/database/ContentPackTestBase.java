/*
 * Holds shared fixtures for content pack tests that run on the Cassandra test base: four names and
 * namespaces, three prebuilt ContentPack objects plus an updated copy of the first, and the fourth
 * pack as raw JSON text. The static fields are built once when the class loads, so every test
 * shares the same instances.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraTestBase;
import com.vmware.loginsight.commons.contentpack.ContentPack;

public class ContentPackTestBase extends CassandraTestBase {

    /**
     * Fixed icon string given to each built fixture and embedded in the fourth pack's JSON.
     */
    protected static final String ICON_DATA = "R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw==";

    protected final static String cp1NameSpace = "com.batman";
    protected final static String cp2NameSpace = "com.robin";
    protected final static String cp3NameSpace = "com.superman";
    protected final static String cp4NameSpace = "com.spiderman";

    protected final static String cp1Name = "batman";
    protected final static String cp2Name = "robin";
    protected final static String cp3Name = "superman";
    protected final static String cp4Name = "spiderman";

    protected static ContentPack cp1 = buildContentPack("batman", cp1NameSpace, "2.0", "2.0", ICON_DATA);
    /**
     * Uses the same namespace as cp1 but content and format version 2.5 instead of 2.0, so it
     * counts as a newer version of cp1.
     */
    protected static ContentPack cp1Updated = buildContentPack("batman", cp1NameSpace, "2.5", "2.5", ICON_DATA);
    protected static ContentPack cp2 = buildContentPack("robin", cp2NameSpace, "2.0", "2.0", ICON_DATA);
    protected static ContentPack cp3 = buildContentPack("superman", cp3NameSpace, "2.0", "2.0", ICON_DATA);
    /**
     * Only the fourth pack exists as JSON text; its contentVersion is 1.0 and its version is 2.0.
     */
    protected static String cp4Json =
            "{ \"name\":\"spiderman\", " +
                    "\"namespace\":\"com.spiderman\", " +
                    "\"contentVersion\":\"1.0\", " +
                    "\"version\":\"2.0\", " +
                    "\"icon\":\"" + ICON_DATA +"\" }";

    /**
     * Takes the content version before the format version, so callers must pass them in this
     * signature order even though the setters run the other way round.
     */
    protected static ContentPack buildContentPack(String name, String namespace, String contentVersion, String formatVersion, String icon) {
        ContentPack cp = new ContentPack();
        cp.setName(name);
        cp.setNamespace(namespace);
        cp.setFormatVersion(formatVersion);
        cp.setContentVersion(contentVersion);
        cp.setIconData(icon);
        return cp;
    }

}
