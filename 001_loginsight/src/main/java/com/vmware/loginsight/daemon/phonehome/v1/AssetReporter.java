/*
 * Reports one asset record for each license known to the license cache, each keyed by the license
 * key joined to the cluster token. collect builds the records. The overriding reportToKeyValue
 * takes the resource id from the first key-value entry of the formatted report, not from the
 * cluster token the base class uses.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.license.LicenseState;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.database.cache.LicenseCheck;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AssetReporter extends JsonReporter {

    public static final String ID = "id";
    public static final String COST_UNIT = "cost_unit";
    public static final String FILE_VER = "file_ver";
    public static final String HAS_SCOPE = "has_scope";
    public static final String LICENSE_FK = "license__fk";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_VER = "product_ver";
    public static final String UNITS_USED = "units_used";
    private static final SimpleDateFormat TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

    public AssetReporter(long interval, long dumInterval) {
            super(interval, dumInterval);
    }

    public AssetReporter(){
        this(DAILY_INTERVAL_IN_HOUR,DEFAULT_DUMP_INTERVAL_IN_HOUR);
    }

    // The first entry holds the resource id; the remaining entries are the key-value pairs
    @Override
    Pair<String, ArrayList<Object>> reportToKeyValue(String formattedReport){
        ArrayList<Object> resource = new ArrayList<>();
        String id = "";
        String[] keyValues = formattedReport.split("\\,");
        // The first comma-separated part must have the form key=value, and its value becomes the
        // id. For "id=k||t,cost_unit=X" the id is "k||t" and the list is [cost_unit, X].
        id= keyValues[0].split("\\=")[1];
        // Starting at 1 skips the id part, so the id is not repeated in the key-value list.
        for (int i = 1; i< keyValues.length; i++) {
            String[] keyValue = keyValues[i].split("\\=");
            resource.add(keyValue[0]);
            resource.add(keyValue[1]);
        }
        return new Pair(id,resource);
    }

    @Override
    protected List<ObjectNode> collect() {
        List<ObjectNode> states = new ArrayList<>();
        if(getLicenseCheck() == null)
        {
            // Returning null is handled like an empty list: output treats both as nothing to send.
            return null;
        }
        SystemLicenseState systemLicenseState = getLicenseCheck().getSystemLicenseState();
        // A null license map is treated as having no licenses, so the report is empty.
        Collection<LicenseState> licenseStateCollection = (systemLicenseState.getLicenses() == null) ? new ArrayList<>(): systemLicenseState.getLicenses().values();

        for(LicenseState licenseState : licenseStateCollection) {
            // The id field is the license key, two pipes, then the cluster token; if the token
            // lookup failed, the token part is a single space.
            states.add(createData(
                    ID, licenseState.getLicenseKey()+"||"+this.getClusterToken(),
                    COST_UNIT, licenseState.getTypeEnum(),
                    FILE_VER, "4.0",
                    HAS_SCOPE, false,
                    LICENSE_FK, licenseState.getLicenseKey(),
                    PRODUCT_NAME, "VMware Aria Operations for Logs",
                    PRODUCT_VER, "4.0",
                    UNITS_USED, null)
            );
        }
        logger.info(getReporterName() + "successfully collect data for sending super collider");
        return states;
    }

    protected LicenseCheck getLicenseCheck()
    {
        // This is an overridable method, so a subclass can supply another LicenseCheck instance.
        return LicenseCheck.getInstance();
    }

    @Override
    public String getReporterName() {
        return "asset";
    }
}
