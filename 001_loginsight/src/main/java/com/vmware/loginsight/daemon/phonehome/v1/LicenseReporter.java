/*
 * Collects one JSON report per installed license, holding its key, count and type, and turns the
 * formatted text back into an id plus a flat key/value list. collect builds the reports from the
 * system license state through createData, and the inherited format writes them as
 * "id=...,capacity=...,cost_unit=...". reportToKeyValue then splits that text apart. The split
 * relies on id being the first field, which holds because ObjectNode keeps insertion order and
 * collect adds id first.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.license.LicenseState;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.database.cache.LicenseCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LicenseReporter extends JsonReporter {
    public static final String ID = "id";
    public static final String CAPACITY = "capacity";
    public static final String COST_UNIT = "cost_unit";

    public LicenseReporter (long interval, long dumInterval) {
        super(interval, dumInterval);
    }

    public LicenseReporter() {
        super(DAILY_INTERVAL_IN_HOUR, DEFAULT_DUMP_INTERVAL_IN_HOUR);
    }

    @Override
    Pair<String, ArrayList<Object>> reportToKeyValue(final String formattedReport) {
        final ArrayList<Object> resource = new ArrayList<>();
        // This local hides the ID constant inside this method.
        String ID = "";
        // example: id=<license key>,capacity=50,cost_unit=3
        final String keyValues[] = formattedReport.split("\\,");

        // The first pair's value becomes the id, and the remaining pairs are flattened in order.
        // For example, "id=K,capacity=50,cost_unit=3" gives id "K" and the list [capacity, 50,
        // cost_unit, 3].
        ID = keyValues[0].split("\\=")[1];
        for (int i = 1; i < keyValues.length; i++){
            final String[] keyValue = keyValues[i].split("\\=");
            resource.add(keyValue[0]);
            resource.add(keyValue[1]);
        }

        return new Pair(ID, resource);
    }

    @Override
    protected List<ObjectNode> collect() {
        ArrayList<ObjectNode> states = new ArrayList<>();
        SystemLicenseState systemLicenseState;

        // Returns null, not an empty list, when no license check instance is available.
        if (getLicenseCheck() == null) {
            return null;
        }

        systemLicenseState = getLicenseCheck().getSystemLicenseState();
        Collection<LicenseState> licenseStateCollection = systemLicenseState.getLicenses().values();

        for (LicenseState licenseState : licenseStateCollection) {
            // Adds one report per value in the license map, in the order the map yields them, so
            // an empty map gives an empty list.
            states.add(createData(ID, licenseState.getLicenseKey(), CAPACITY, licenseState.getCount(), COST_UNIT, licenseState.getTypeEnum()));
        }
        logger.info(getReporterName() + "successfully collect data for sending super collider");
        return states;
    }

    /**
     * Protected, so a subclass can supply a LicenseCheck other than the shared instance.
     */
    protected LicenseCheck getLicenseCheck() {
        return LicenseCheck.getInstance();
    }

    @Override
    public String getReporterName() {
        return "license";
    }
}
