/*
 * Checks a content pack, given as a file path or a JSON string, against a set of content rules and
 * sorts the resulting messages into per-section error and warning lists. Each validate call clears
 * those lists, parses the JSON into a ContentPack, and records an MD5 checksum and a short
 * validation id. It then runs the metadata, dashboard, query, alert and extracted-field checks in
 * that order. Small predicate methods hold the individual rules as regular expressions and length
 * tests, and the section validators apply them and append messages. Callers read the outcome
 * through isValid, which looks only at errors, through getResults as text, or through the list
 * getters.
 */
package com.vmware.loginsight.commons.contentpack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Validate a content pack and collect its errors and warnings.
 */
public class ContentPackValidator {

    /**
     * Accepts a first segment of letters, digits or hyphens followed by one or more dot-separated
     * segments that may also use underscores. For example, "ext.example.product" passes, "example"
     * fails for lack of a dot, and "ext_a.b" fails because the first segment may not contain an
     * underscore.
     */
    public static final String NAMESPACE_VALIDATOR = "[a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9_\\-]+)+";

    /**
     * Set only by validateFromPath; it stays null when only validateFromString has been used.
     */
    String packPath;
    String packJSONString;
    ContentPack pack;

    /**
     * Holds the MD5 hex digest of the raw JSON text, and stays empty when parsing fails.
     */
    String checksum = "";
    /**
     * Read only by getResults, where it fills the "Submitted By" line.
     */
    String contactEmail = "";
    /**
     * Not reset at the start of a validation, so a parse failure leaves the id from the previous
     * run in place.
     */
    String validateId = "";

    // validation results
    List<String> metadataErrors; // used for content pack data like name, namespace, description etc
    List<String> metadataWarnings; // used for content pack data like name, namespace, description etc
    List<String> dashboardErrors;
    List<String> dashboardWarnings;
    List<String> queryErrors;
    List<String> alertErrors;
    List<String> extractedFieldErrors;
    List<String> extractedFieldWarnings;

    /**
     * Filled only through setExceptionText and shown by getResults.
     */
    String exceptionReason = "";

    /**
     * All eight lists are created here and then only cleared and refilled, so the getters always
     * return the same list objects.
     */
    public ContentPackValidator() {
        pack = null;
        metadataErrors = new ArrayList<>();
        metadataWarnings = new ArrayList<>();
        dashboardErrors = new ArrayList<>();
        dashboardWarnings = new ArrayList<>();
        queryErrors = new ArrayList<>();
        alertErrors = new ArrayList<>();
        extractedFieldErrors = new ArrayList<>();
        extractedFieldWarnings = new ArrayList<>();

        // Seeding one error makes isValid return false until a validate call clears the lists.
        metadataErrors.add("Content Pack has not been loaded and validated");
    }

    /**
     * Reads the whole file into memory and decodes it in one step with the given charset.
     */
    static String readFile(String path, Charset encoding) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return encoding.decode(ByteBuffer.wrap(encoded)).toString();
    }

    /**
     * Everything runs inside a single outer try. If parsing fails, pack stays null and the
     * NullPointerException from pack.getName() in validateMetadata is caught below. In that case
     * no later section runs, and the metadata errors hold both the file message and the load
     * message.
     */
    public void validateFromPath(String _packPath) {
        packPath = _packPath;

        //reset validation lists
        metadataErrors.clear();
        metadataWarnings.clear();
        dashboardErrors.clear();
        dashboardWarnings.clear();
        queryErrors.clear();
        alertErrors.clear();
        extractedFieldErrors.clear();
        extractedFieldWarnings.clear();

        // The pack and checksum are reset so that a failed parse cannot leave the previous pack's
        // data behind for the checks or getResults.
        pack = null;
        checksum = "";

        try {
            File f = new File(packPath);
            try {
                // The checksum is taken over the decoded string rather than the file bytes, so it
                // matches what validateFromString would compute for the same text.
                packJSONString = readFile(packPath, StandardCharsets.UTF_8);
                pack = ContentPack.fromJsonString(packJSONString);
                checksum = DigestUtils.md5Hex(packJSONString);

                // The id is the first four hex characters of the checksum, a hyphen, and the
                // minutes since the epoch modulo 100000. For example, a checksum starting "9b1c"
                // at minute 29000123 gives "9b1c-123".
                validateId = checksum.substring(0, 4) + "-" + (System.currentTimeMillis() / 60000) % 100000;

            } catch (Exception e) {
                // Parse and read failures are recorded by file name only; the exception text is
                // dropped here.
                metadataErrors.add("Content Pack file is invalid : " + f.getName());
            }

            // These calls depend on the order above: each one dereferences pack, so they only do
            // useful work after a successful parse.
            validateMetadata();
            validateDashboards();
            validateQueries();
            validateAlerts();
            validateExtractedFields();
        } catch (Exception e) {
            // Catches any exception thrown by the section validators. Validation stops at the
            // first section that throws.
            metadataErrors.add("Content Pack could not be loaded and validated : " + e.toString());
        }
    }

    /**
     * Unlike validateFromPath, each section runs in its own try block, so an exception in one
     * section is recorded in that section's error list and the rest still run. After a parse
     * failure, every section therefore adds its own "could not be validated" message.
     */
    public void validateFromString(String jsonString) {

        packJSONString = jsonString;

        //reset validation lists
        metadataErrors.clear();
        metadataWarnings.clear();
        dashboardErrors.clear();
        dashboardWarnings.clear();
        queryErrors.clear();
        alertErrors.clear();
        extractedFieldErrors.clear();
        extractedFieldWarnings.clear();

        pack = null;
        // packPath is left untouched here, so getPackFileName still refers to an earlier path, if
        // any.
        checksum = "";

        try {
            pack = ContentPack.fromJsonString(packJSONString);
            checksum = DigestUtils.md5Hex(packJSONString);

            // Built from the checksum prefix and minute count in the same way as in
            // validateFromPath.
            validateId = checksum.substring(0, 4) + "-" + (System.currentTimeMillis() / 60000) % 100000;

        } catch (Exception e) {
            // The parse exception is not kept; the section checks that follow then fail on the
            // null pack and add their own messages.
            metadataErrors.add("Content Pack is invalid");
        }

        try {
            validateMetadata();
        } catch (Exception e) {
            metadataErrors.add("Content Pack could not be validated : " + e.toString());
        }

        try {
            validateDashboards();
        } catch (Exception e) {
            dashboardErrors.add("Dashboards could not be validated : " + e.toString());
        }

        try {
            validateQueries();
        } catch (Exception e) {
            queryErrors.add("Queries could not be validated : " + e.toString());
        }

        try {
            validateAlerts();
        } catch (Exception e) {
            alertErrors.add("Alerts could not be validated : " + e.toString());
        }

        try {
            validateExtractedFields();
        } catch (Exception e) {
            extractedFieldErrors.add("Extracted fields could not be validated : " + e.toString());
        }
    }

    public String getValidateId() {
        return validateId;
    }

    public void setValidateId(String validateId) {
        this.validateId = validateId;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public ContentPack getPack() {
        return pack;
    }

    public String getPackJSONString() {
        return packJSONString;
    }

    /**
     * Requires validateFromPath to have set packPath, because new File throws NullPointerException
     * on a null path.
     */
    public String getPackFileName() {
        File f = new File(packPath);
        return f.getName();
    }

    /**
     * Appends each message followed by a newline, so an empty list adds nothing to the report.
     */
    private String listToString(List<String> ss) {
        String result = "";
        Iterator<String> i = ss.iterator();
        while (i.hasNext()) {
            String s = i.next();
            result += s + "\n";
        }
        return result;
    }

    /**
     * Errors are printed in section order: metadata, dashboards, queries, alerts, extracted
     * fields. Only metadata, dashboard and extracted-field warnings follow, because queries and
     * alerts have no warning lists.
     */
    public String getResults() {
        return "Submitted By : " + contactEmail + "\n"
                + "Checksum : " + checksum + "\n"
                + "Exception Reason : " + exceptionReason + "\n"
                + "Errors : " + "\n"
                 + listToString(metadataErrors)
                 + listToString(dashboardErrors)
                 + listToString(queryErrors)
                 + listToString(alertErrors)
                 + listToString(extractedFieldErrors)
                 + "Warnings : " + "\n"
                 + listToString(metadataWarnings)
                 + listToString(dashboardWarnings)
                 + listToString(extractedFieldWarnings);
    }

    public String getChecksum() {
        return checksum;
    }

    public void setExceptionText(String exceptionText) {
        this.exceptionReason = exceptionText;
    }

    /**
     * Warnings never affect the result; any single message in any of the five error lists makes
     * the pack invalid.
     */
    public Boolean isValid() {
        return metadataErrors.isEmpty() && dashboardErrors.isEmpty() && queryErrors.isEmpty()
                            && alertErrors.isEmpty() && extractedFieldErrors.isEmpty();
    }

    /**
     * String.matches must cover the whole string, so the name must contain " - " with spaces on
     * both sides. "Example - Product" passes and "Example-Product" fails.
     */
    public boolean isValidName(String name) {
        return name != null && !name.isEmpty() && name.matches(".*? - .*?");
    }

    public static boolean isValidNamespace(String namespace) {
        return namespace != null && !namespace.isEmpty() && namespace.matches(NAMESPACE_VALIDATOR);
    }

    /**
     * Accepts only letters, digits, underscores, hyphens and dots, so "1.0-beta" passes and "v
     * 1.0" fails because of the space.
     */
    public boolean isValidContentVersion(String contentVersion) {
        return contentVersion != null && !contentVersion.isEmpty() && contentVersion.matches("[a-zA-Z0-9_\\-\\.]+");
    }

    /**
     * Passes when the author contains at least one word character anywhere.
     */
    public boolean isValidAuthor(String author) {
        return author != null && !author.isEmpty() && author.matches(".*\\w+.*");
    }

    /**
     * Takes an optional http or https scheme, a host label, and one or more dot segments. Each
     * segment needs at least two characters after its dot, followed by an optional path or query.
     * "example.com/docs" passes and "example.c" fails.
     */
    public boolean isValidUrl(String url) {
        return url != null && !url.isEmpty() && url.matches("(http(s)?://)?[a-zA-Z_0-9\\-]+(\\.\\w[a-zA-Z_0-9\\-]+)+([/#&\\n\\-=?\\+\\%/\\.\\w]+)?");
    }

    /**
     * Only the length counts; a description of exactly 100 characters passes.
     */
    public boolean isValidInfo(String info) {
        return info != null && !info.isEmpty() && info.length() >= 100;
    }

    public boolean isValidIcon(String icon) {
        return icon != null && !icon.isEmpty();
    }

    public boolean isValidQueryInfo(String queryInfo) {
        return queryInfo != null && !queryInfo.isEmpty();
    }

    public boolean isInfoWithLink(String info) {
        return info != null && info.matches(".*(http[s]?://).*");
    }

    /**
     * Flags names that contain a run of at least three segments joined by underscores.
     * "Example_Router_Errors" is flagged, but "Router_Errors" is not, because the pattern needs
     * two or more "_segment" groups.
     */
    public boolean isNameUsingFieldName(String name) {
        return name != null && name.matches(".*[a-zA-Z0-9\\-]+(\\_[a-zA-Z0-9\\-]+){2,}+.*");
    }

    /**
     * Needs at least one character, then a space or '!', then "text:" or "text=", then at least
     * one more character. So `a text:"fail"` matches, while a query that begins with `text:` does
     * not. A null query throws here.
     */
    public boolean isQueryUsingText(String query) {
        return query.matches(".+[ \\!]{1}text[:=]{1}.+");
    }

    /**
     * Like the hostname check below, this needs at least one character before the term and at
     * least one after the opening quote.
     */
    public boolean isQueryUsingSource(String query) {
        return query.matches(".+__li_source_path:\".+");
    }

    public boolean isQueryUsingHostname(String query) {
        return query.matches(".+hostname:\".+");
    }

    /**
     * The escaped asterisk matches a literal `facility:"local*` term, not any facility value that
     * merely starts with "local".
     */
    public boolean isQueryUsingFacilityLocal(String query) {
        return query.matches(".+facility:\"local\\*.+");
    }

    /**
     * A null title counts as being used, which makes the callers report an error. A null info
     * counts as not used.
     */
    public boolean isInfoUsingTitle(String info, String title) {
        return info != null && (title == null || info.contains(title));
    }

    /**
     * A title of "Errors" (6 characters) needs info of at least 12 characters. If either argument
     * is null, the check fails.
     */
    public boolean isInfoTwiceLengthOfTitle(String info, String title) {
        return info != null && title != null && info.length() >= (title.length() * 2);
    }

    public boolean isValidAlertName(String alertName) {
        return alertName != null && !alertName.isEmpty();
    }

    public boolean isValidAlertInfo(String alertInfo) {
        return alertInfo != null && !alertInfo.isEmpty();
    }

    /**
     * The threshold is 10 * 60 * 1000 = 600000. The matching error text reads this as at most six
     * runs an hour.
     */
    public boolean isValidAlertInterval(long interval) {
        return interval >= 10 * 60 * 1000L;
    }

    /**
     * Requires at least one underscore between segments. "Example_Code" passes, while "Example"
     * and "Example_" fail.
     */
    public boolean isValidFieldName(String fieldName) {
        return fieldName != null && !fieldName.isEmpty() && fieldName.matches("[a-zA-Z0-9\\-]+(\\_[a-zA-Z0-9\\-]+){1,}+");
    }

    /**
     * Returns the text before the first underscore, so "Example_Error_Code" gives "Example".
     * Callers must first pass isValidFieldName, because without an underscore indexOf returns -1
     * and substring throws.
     */
    public String getFieldNamePrefix(String fieldName) {
        return fieldName.substring(0, fieldName.indexOf("_"));
    }

    /**
     * Passes if the regex contains at least one of . * + ? ( [ or a backslash. "(\d+)" passes and
     * a literal word like "error" fails.
     */
    public boolean isValidFieldRegex(String regex) {
        return regex != null && !regex.isEmpty() && regex.matches(".*[\\.\\*\\+\\?\\(\\[\\\\]{1}.*");
    }

    /**
     * True when the context holds at least one letter, digit, underscore or hyphen.
     */
    public boolean isUsingFullText(String context) {
        return context != null && !context.isEmpty() && context.matches(".*[a-zA-Z0-9_\\-]+.*");
    }

    /**
     * Null sides are treated as empty before joining.
     */
    public boolean isUsingThreeKeywords(String preContext, String postContext) {
        String pre = preContext;
        String post = postContext;
        if (pre == null) pre = "";
        if (post == null) post = "";

        // A trailing space is added so that every token, including the last, is followed by one
        // space.
        String context = pre + " " + post + " ";

        // Needs three or more non-space tokens, each followed by exactly one space. Pre "user id"
        // and post "ms" give "user id ms ", which passes. An empty side gives a leading space, and
        // doubled spaces break the pattern, so both make the check fail.
        return context.matches("(\\S+ ){3,}+");
    }

    /**
     * A bad name is only a warning; every other metadata rule produces an error.
     */
    public void validateMetadata() {

        if (!isValidName(pack.getName())) {
            metadataWarnings.add("The Content Pack Name should be in the format <Company> - <Product>");
        }

        if (!isValidNamespace(pack.getNamespace())) {
            metadataErrors.add("REQUIRED: the Content Pack Namespace must be in the format ext.yourcompany.yourproduct");
        }

        if (!isValidContentVersion(pack.getContentVersion())) {
            metadataErrors.add("The Content Pack requires a version number");
        }

        if (!isValidAuthor(pack.getAuthor())) {
            metadataErrors.add("The Content Pack requires an author");
        }

        if (!isValidUrl(pack.getUrl())) {
            metadataErrors.add("The Content Pack requires a website url");
        }

        if (!isValidInfo(pack.getInfo())) {
            metadataErrors.add("The Content Pack requires a description that is at least 100 characters");
        }

        if (!isValidIcon(pack.getIconData())) {
            metadataErrors.add("The Content Pack requires an icon");
        }
    }

    /**
     * Each Dashboard in the group is counted as a "dashboard group" in the messages. Widgets are
     * counted per row and per dashboard, and the dashboards themselves are counted across the
     * whole pack.
     */
    public void validateDashboards() {
        List<Dashboard> dashboards = pack.getDashboardGroup().getDashboards();
        Iterator<Dashboard> dashIter = dashboards.iterator();

        // The two flags make each general advice warning appear only once per run, even though the
        // per-widget warnings repeat.
        int groupCount = 0;
        boolean didLinkWarning = false;
        boolean didInfoWarning = false;
        while (dashIter.hasNext()) {
            int widgetCount = 0;
            int rowCount = 0;

            Dashboard dash = dashIter.next();
            groupCount++;
            String dashName = dash.getName();

            List<List<DashboardWidget>> dashRows = dash.getRows();
            Iterator<List<DashboardWidget>> dashRowsIter = dashRows.iterator();

            while (dashRowsIter.hasNext()) {
                rowCount++;
                int widgetRowCount = 0;

                List<DashboardWidget> dashRowWidgets = dashRowsIter.next();
                Iterator<DashboardWidget> dashRowWidgetsIter = dashRowWidgets.iterator();

                while (dashRowWidgetsIter.hasNext()) {

                    DashboardWidget widget = dashRowWidgetsIter.next();

                    widgetCount++;
                    widgetRowCount++;
                    String widgetName = widget.getName();

                    String widgetInfo = widget.getInfo();

                    if (isNameUsingFieldName(widgetName)) {
                        dashboardErrors.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' should not use an extracted field name");
                    }

                    if (!isValidQueryInfo(widgetInfo)) {
                        dashboardErrors.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' needs descriptive information");
                    }

                    if (isInfoUsingTitle(widgetInfo, widgetName)) {
                        dashboardErrors.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' info should not use widget name");
                    }

                    // This single general link warning is separate from the per-widget "has no
                    // hyperlinks" warning below, which is added for every widget without a link.
                    if (!didLinkWarning && !isInfoWithLink(widgetInfo)) {
                        dashboardWarnings.add("Some dashboard widget have information without hyperlinks, consider adding links to knowledge base articles or other documentation");
                        didLinkWarning = true;
                    }

                    // The first short widget also triggers the general advice. Every short widget,
                    // including the first, also gets its own entry.
                    if (!isInfoTwiceLengthOfTitle(widgetInfo, widgetName)) {
                        if (!didInfoWarning) {
                            didInfoWarning = true;
                            dashboardWarnings.add("Some dashbord widget have information that is short, consider explaining what the graph is, why it is important and what values are good or bad.");

                        }
                        dashboardWarnings.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' info length is short");
                    }

                    // Evaluated again per widget, so a widget lacking links adds a per-widget
                    // warning even after the general one.
                    if (!isInfoWithLink(widgetInfo)) {
                        dashboardWarnings.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' has no hyperlinks");
                    }

                    // Each query of the widget is checked on its own, so one widget can produce
                    // several errors of the same kind.
                    List<String> queries = widget.getAllQueries();
                    Iterator<String> queryIter = queries.iterator();

                    while (queryIter.hasNext()) {
                        String query = queryIter.next();

                        if (!isQueryUsingText(query)) {
                            dashboardErrors.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' query needs at least one complete text keyword");
                        }
                        if (isQueryUsingSource(query)) {
                            dashboardErrors.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' query may not use a source");
                        }
                        if (isQueryUsingHostname(query)) {
                            dashboardErrors.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' query may not use a hostname");
                        }
                        if (isQueryUsingFacilityLocal(query)) {
                            dashboardErrors.add("Dashboard group '" + dashName + "' widget '" + widgetName + "' query may not use the 'facility' starts with 'local'");
                        }
                    }
                }

                // A row with 4 or more widgets is an error and a row with exactly 3 is a warning.
                // The row number reported starts at 1.
                if (widgetRowCount > 3) {
                    dashboardErrors.add("Dashboard group '" + dashName + "' row " + rowCount + " may not have more than 3 widgets (found " + widgetRowCount + ")");
                } else if (widgetRowCount > 2) {
                    dashboardWarnings.add("Dashboard group '" + dashName + "' row " + rowCount + " has more than 2 widgets (found " + widgetRowCount + ")");
                }
            }

            // The total widget count is checked against a floor of 3. Above the floor, 7 or 8
            // widgets give a warning and 9 or more give the stronger warning.
            if (widgetCount < 3) {
                dashboardErrors.add("Dashboard group '" + dashName + "' may not have less than 3 widgets (found " + widgetCount + ")");
            }

            if (widgetCount > 8) {
                dashboardWarnings.add("Dashboard group '" + dashName + "' should not have more than 8 widgets (found " + widgetCount + ")");
            } else if (widgetCount > 6) {
                dashboardWarnings.add("Dashboard group '" + dashName + "' has more that 6 widgets (found " + widgetCount + ")");
            }

        }

        // Fewer than three dashboards is an error, including the case where there are none.
        if (groupCount < 3) {
            dashboardErrors.add("Must have at least 3 dashboard groups (found " + groupCount + ")");
        }
    }

    /**
     * Query names are not null-checked; a null name prints as "null", but a null message query
     * throws from isQueryUsingText.
     */
    private void validateQueries() {
        List<BookmarkedQuery> queries = pack.getQueries();
        Iterator<BookmarkedQuery> queryIter = queries.iterator();

        while (queryIter.hasNext()) {
            BookmarkedQuery query = queryIter.next();
            String messageQuery = query.getMessageQuery();
            String name = query.getName();
            String info = query.getInfo();

            if (isNameUsingFieldName(name)) {
                queryErrors.add("Query '" + name + " should not use an extracted field name");
            }
            if (info == null || info.isEmpty()) {
                queryErrors.add("Query '" + name + "' needs descriptive information");
            }
            if (!isQueryUsingText(messageQuery)) {
                queryErrors.add("Query '" + name + "' needs at least one full text keyword");
            }
            if (isQueryUsingSource(messageQuery) || isQueryUsingHostname(messageQuery)) {
                queryErrors.add("Query '" + name + "' may not use source or hostname");
            }
            if (isQueryUsingFacilityLocal(messageQuery)) {
                queryErrors.add("Query '" + name + "' may not use facility starts with local");
            }
        }

    }

    /**
     * Any alert without a name adds the same generic error, and its info checks are skipped. The
     * interval check below runs for every alert regardless.
     */
    public void validateAlerts() {
        List<Alert> alerts = pack.getAlerts();
        Iterator<Alert> alertIter = alerts.iterator();

        int alertCount = 0;
        while (alertIter.hasNext()) {
            Alert alert = alertIter.next();
            alertCount++;
            String alertName = alert.getName();

            if (!isValidAlertName(alertName)) {
                alertErrors.add("All alerts must have a name");
            } else {
                // The info checks run in this order, so an empty info also fails the title-length
                // check and adds two messages.
                if (isInfoUsingTitle(alert.getInfo(), alertName)) {
                    alertErrors.add("Alert '" + alertName + "' info should not use the alert title");
                }

                if (!isValidAlertInfo(alert.getInfo())) {
                    alertErrors.add("Alert '" + alertName + "' is missing a description");
                }

                if (!isInfoTwiceLengthOfTitle(alert.getInfo(), alert.getName())) {
                    alertErrors.add("Alert '" + alertName + "' description is very short, consider adding more detail");
                }
            }

            if (!isValidAlertInterval(alert.getSearchInterval())) {
                alertErrors.add("Alert '" + alertName + "' should not run more often than 6 times an hour");
            }
        }

        // Alerts with bad names still count toward the minimum of five.
        if (alertCount < 5) {
            alertErrors.add("Content Pack must have at least 5 alerts (found " + alertCount + ")");
        }
    }

    /**
     * Collects the distinct prefixes of well-formed field names, in first-seen order, so they can
     * be compared after the loop. Fields with malformed names add no prefix.
     */
    public void validateExtractedFields() {
        boolean didShortWarning = false;

        List<ExtractedField> fields = pack.getFields();
        Iterator<ExtractedField> fieldIter = fields.iterator();
        List<String> prefixes = new ArrayList<>();

        int fieldCount = 0;
        while (fieldIter.hasNext()) {
            ExtractedField field = fieldIter.next();
            String fieldName = field.getDisplayName();

            fieldCount++;
            if (!isValidFieldName(fieldName)) {
                extractedFieldErrors.add("Extracted field '" + fieldName + "' name must be in the format of <Prefix>_<Field>_<Name>");
            } else {
                String prefix = getFieldNamePrefix(fieldName);
                if (!prefixes.contains(prefix)) {
                    prefixes.add(prefix);
                }
            }


            if (!isValidFieldRegex(field.getRegexValue())) {
                extractedFieldErrors.add("Extracted field '" + fieldName + "' must have a regular expression that extracts a match");
            }

            // An error is raised only when both contexts lack any word character. The
            // three-keyword warning applies only to fields that pass this test.
            if (!isUsingFullText(field.getPreContext()) && !isUsingFullText(field.getPostContext())) {
                extractedFieldErrors.add("Extracted field '" + fieldName + "' must have at least one complete text keyword");
            } else {
                if (!isUsingThreeKeywords(field.getPreContext(), field.getPostContext())) {
                    if (!didShortWarning) {
                        didShortWarning = true;
                        extractedFieldWarnings.add("Some extracted fields have few keywords, for the better performance consider using three or more keywords in each extracted field.");
                    }
                    extractedFieldWarnings.add("Extracted field '" + fieldName + "' has less than three keywords");
                }
            }
        }

        // Every field counts toward the minimum of 20, including fields that have other errors.
        if (fieldCount < 20) {
            extractedFieldErrors.add("At least 20 extracted fields are required");
        }

        // For example, fields named "A_x" and "B_y" give the prefix list [A, B] and one error, no
        // matter how many fields share each prefix.
        if (prefixes.size() > 1) {
            extractedFieldErrors.add("All extracted fields should have the same prefix, found " + prefixes.size() + " : " + prefixes.toString());
        }
    }


    /**
     * An added error makes isValid return false until the next validate call clears the list.
     */
    public void addMetadataError(String error) {
        metadataErrors.add(error);
    }

    /**
     * The getters return the live lists, so a caller that changes them also changes what isValid
     * and getResults report.
     */
    public List<String> getMetadataErrors() {
        return metadataErrors;
    }

    public List<String> getMetadataWarnings() {
        return metadataWarnings;
    }

    public List<String> getDashboardErrors() {
        return dashboardErrors;
    }

    public List<String> getDashboardWarnings() {
        return dashboardWarnings;
    }

    public List<String> getAlertErrors() {
        return alertErrors;
    }

    public List<String> getExtractedFieldErrors() {
        return extractedFieldErrors;
    }

    public List<String> getExtractedFieldWarnings() {
        return extractedFieldWarnings;
    }

    public List<String> getQueryErrors() {
        return queryErrors;
    }
}
