/*
 * Serves a read-only summary of the metrics held in the two registries of the MetricsService
 * singleton, primary and tenant. handleGet parses the query string and picks the JSON form for
 * format=json; every other request gets an HTML page. The HTML path builds one table per metric
 * kind spanning both registries, escaping names and gauge values before they are inserted. The
 * JSON path flattens the counters, gauges, histograms and meters of each registry into one array
 * of objects keyed by the constant field names. Nothing is kept between requests, so each call
 * reads the registries as they are at that moment.
 */
package com.vmware.ingestion.service;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.StatelessService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsSummaryService extends StatelessService {

    /**
     * Path under which the host serves this stateless service; GET requests to it reach handleGet.
     */
    public static final String SELF_LINK = "/ops/summary";

    /**
     * Keys used only by the JSON format: every object gets METRIC for the registry name, plus
     * TOTAL_COUNT for counters or VALUE for gauges.
     */
    private final String METRIC = "metric";
    private final String TOTAL_COUNT = "total-count";
    private final String VALUE = "value";

    /**
     * Keys for a meter's three moving rates, filled from getOneMinuteRate, getFiveMinuteRate and
     * getFifteenMinuteRate.
     */
    private final String LAST_1_MIN_EVENTS_PER_SEC = "last-1-min(events/sec)";
    private final String LAST_5_MIN_EVENTS_PER_SEC = "last-5-min(events/sec)";
    private final String LAST_15_MIN_EVENTS_PER_SEC = "last-15-min(events/sec)";

    /**
     * Keys for histogram snapshot statistics; the numbers are passed through exactly as recorded
     * in the histogram, with no unit conversion here.
     */
    private final String MEAN_TIME_IN_MILLIS = "MEAN_TIME_IN_MILLIS";
    private final String SEVENTY_FIVE_PERCENTILE_IN_MILLIS = "75th_PERCENTILE_IN_MILLIS";
    private final String NINETY_FIVE_PERCENTILE_IN_MILLIS = "95th_PERCENTILE_IN_MILLIS";
    private final String NINETY_NINE_PERCENTILE_IN_MILLIS = "99th_PERCENTILE_IN_MILLIS";

    @Override
    public void authorizeRequest(Operation op) {

        // Completes authorization without inspecting the operation, so every request proceeds to
        // handleGet.
        op.complete();
    }

    /**
     * Chooses the output format from the query string; any exception from parsing or rendering
     * fails the operation rather than propagating to the host.
     */
    @Override
    public void handleGet(Operation getOp) {
        try {
            getOp.addResponseHeader("Accept", "text/html");
            URI uri = getOp.getUri();
            // Parses the raw query of the request URI as UTF-8 name/value pairs; a URI with no
            // query gives an empty list, so the default format applies.
            List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8);

            // Collectors.toMap throws IllegalStateException when a name repeats, e.g.
            // ?format=json&format=html, and the catch below turns that into a failed operation.
            Map<String, String> mapped = queryParams.stream()
                    .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
            String format = "html";

            if (mapped.containsKey("format")) {
                format = mapped.get("format");
            }

            // Only the exact value json selects JSON; html and any other value, such as format=xml
            // or format=JSON, render the HTML page.
            switch (format) {
                case "json":
                    getMetricsSummaryJSON(getOp);
                    break;
                case "html":
                default:
                    getMetricsSummaryHTML(getOp);
                    break;
            }
        } catch (Exception e) {
            getOp.fail(e);
        }
    }

    /**
     * Builds the whole page in memory: a timestamp, then histogram, meter and gauge tables, each
     * listing the primary registry before the tenant registry. Counters are not shown in this
     * format.
     */
    private void getMetricsSummaryHTML(Operation getOp) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>\n");
        sb.append("<style> table { border-collapse: collapse; } table, td, th { border: 1px solid black; } </style> ");
        sb.append("<body>" );
        sb.append("<p>Current Time: " + Instant.now().toString() + "</p>");
        List<MetricRegistry> registries = new ArrayList<>(2);
        registries.add(MetricsService.getInstance().primaryRegistry);
        registries.add(MetricsService.getInstance().tenantRegistry);
        sb.append(addHistogramsToSummary(registries, "Histograms"));
        sb.append(addMetersToSummary(registries, "Meters"));
        sb.append(addGuageToSummary(registries, "Gauges"));
        sb.append("</body>");
        sb.append("</html>");
        // setBodyNoCloning hands the string over as it is, and the text/html content type lets a
        // browser render the tables.
        getOp.setContentType("text/html").setBodyNoCloning(sb.toString()).complete();
    }

    /**
     * Emits one row per histogram; metric names are escaped because they are placed inside HTML
     * text.
     */
    private String addHistogramsToSummary(List<MetricRegistry> metricRegistries, String title) {
        StringBuilder histogramBuilder = new StringBuilder();
        histogramBuilder.append("<h2><u>" + title + "</u></h2>");
        histogramBuilder.append("<p>last 1028 items for each histogram is used for computation</p>");
        histogramBuilder.append("<table border=\"1\">");
        histogramBuilder.append("<tr>");
        histogramBuilder.append("<th width=\"400\">metric</th>");
        histogramBuilder.append("<th>count</th>");
        histogramBuilder.append("<th>max</th>");
        histogramBuilder.append("<th>mean</th>");
        histogramBuilder.append("<th>min</th>");
        histogramBuilder.append("<th>50%</th>");
        histogramBuilder.append("<th>75%</th>");
        histogramBuilder.append("<th>95%</th>");
        histogramBuilder.append("<th>99%</th>");
        histogramBuilder.append("</tr>");

        for (MetricRegistry metricRegistry: metricRegistries) {
            for (Map.Entry<String, Histogram> histogramEntry : metricRegistry.getHistograms().entrySet()) {
                Histogram histogram = histogramEntry.getValue();
                histogramBuilder.append("<tr>");
                histogramBuilder.append("<td>" + escapeHtml(histogramEntry.getKey()) + "</td>");
                // This count column is the number of values in the current snapshot, not the
                // histogram's total update count.
                histogramBuilder.append("<td>" + histogram.getSnapshot().size() + "</td>");
                histogramBuilder.append("<td>" + formatDouble(histogram.getSnapshot().getMax()) + "</td>");
                histogramBuilder.append("<td>" + formatDouble(histogram.getSnapshot().getMean()) + "</td>");
                histogramBuilder.append("<td>" + formatDouble(histogram.getSnapshot().getMin()) + "</td>");
                histogramBuilder.append("<td>" + formatDouble(histogram.getSnapshot().getMedian()) + "</td>");
                histogramBuilder.append("<td>" + formatDouble(histogram.getSnapshot().get75thPercentile()) + "</td>");
                histogramBuilder.append("<td>" + formatDouble(histogram.getSnapshot().get95thPercentile()) + "</td>");
                histogramBuilder.append("<td>" + formatDouble(histogram.getSnapshot().get99thPercentile()) + "</td>");
                histogramBuilder.append("</tr>");
            }
        }

        histogramBuilder.append("</table><br/>");
        return histogramBuilder.toString();
    }

    /**
     * Gauge values can be any object, so each one is turned into text with String.valueOf and then
     * escaped like the names; a null value shows as "null".
     */
    private String addGuageToSummary(List<MetricRegistry> metricRegistries, String title) {
        StringBuilder guageSummaryBuilder = new StringBuilder();
        guageSummaryBuilder.append("<h2><u>" + title + "</u></h2>");
        guageSummaryBuilder.append("<table border=\"1\">");
        guageSummaryBuilder.append("<tr>");
        guageSummaryBuilder.append("<th width=\"400\">metric</th>");
        guageSummaryBuilder.append("<th>value</th>");
        guageSummaryBuilder.append("</tr>");

        for (MetricRegistry metricRegistry : metricRegistries) {
            for (Map.Entry<String, Gauge> guageEntry : metricRegistry.getGauges().entrySet()) {
                Gauge guage = guageEntry.getValue();
                guageSummaryBuilder.append("<tr>");
                guageSummaryBuilder.append("<td>" + escapeHtml(guageEntry.getKey()) + "</td>");
                guageSummaryBuilder.append("<td>" + escapeHtml(String.valueOf(guage.getValue())) + "</td>");
                guageSummaryBuilder.append("</tr>");
            }
        }
        guageSummaryBuilder.append("</table><br/>");
        return guageSummaryBuilder.toString();
    }

    /**
     * One row per meter: the total count of marked events and the three rates in events per
     * second, each rounded by formatDouble.
     */
    private String addMetersToSummary(List<MetricRegistry> metricRegistries, String title) {
        StringBuilder meterSummaryBuilder = new StringBuilder();
        meterSummaryBuilder.append("<h2><u>" + title + "</u></h2>");
        meterSummaryBuilder.append("<table border=\"1\">");
        meterSummaryBuilder.append("<tr>");
        meterSummaryBuilder.append("<th width=\"400\">metric</th>");
        meterSummaryBuilder.append("<th>count</th>");
        meterSummaryBuilder.append("<th>last 1 min events/sec</th>");
        meterSummaryBuilder.append("<th>last 5 min events/sec</th>");
        meterSummaryBuilder.append("<th>last 15 min events/sec</th>");
        meterSummaryBuilder.append("</tr>");

        for (MetricRegistry metricRegistry: metricRegistries) {
            for (Map.Entry<String, Meter> meterEntry : metricRegistry.getMeters().entrySet()) {
                Meter meter = meterEntry.getValue();
                meterSummaryBuilder.append("<tr>");
                meterSummaryBuilder.append("<td>" + escapeHtml(meterEntry.getKey()) + "</td>");
                meterSummaryBuilder.append("<td>" + meter.getCount() + "</td>");
                meterSummaryBuilder.append("<td>" + formatDouble(meter.getOneMinuteRate()) + "</td>");
                meterSummaryBuilder.append("<td>" + formatDouble(meter.getFiveMinuteRate()) + "</td>");
                meterSummaryBuilder.append("<td>" + formatDouble(meter.getFifteenMinuteRate()) + "</td>");
                meterSummaryBuilder.append("</tr>");
            }
        }
        meterSummaryBuilder.append("</table><br/>");
        return meterSummaryBuilder.toString();
    }

    /**
     * Rounds to at most two decimals and drops trailing zeros, so 3.14159 gives "3.14" and 2.0
     * gives "2". A new DecimalFormat per call means no instance is shared between concurrent
     * requests, since DecimalFormat is not thread-safe.
     */
    private String formatDouble(double doubleVal) {
        return new DecimalFormat("#.##").format(doubleVal);
    }

    /**
     * Escapes the five characters that are significant in HTML text and attributes, so "a<b"
     * becomes "a&lt;b". Null becomes an empty string so that concatenation never prints "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // Starting capacity equals the input length; the builder grows when a character expands to
        // an entity, e.g. "&" becomes "&amp;", adding four characters.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Fills one flat array in a fixed order: counters, gauges, histograms, then meters, with the
     * primary registry before the tenant registry for each kind. The objects carry no type field,
     * so only their key sets tell the kinds apart.
     */
    private void getMetricsSummaryJSON(Operation getSummaryOp) {
        JSONArray jsonArray = new JSONArray();
        addCountersToSummary(MetricsService.getInstance().primaryRegistry, jsonArray);
        addCountersToSummary(MetricsService.getInstance().tenantRegistry, jsonArray);

        addGaugesToSummry(MetricsService.getInstance().primaryRegistry, jsonArray);
        addGaugesToSummry(MetricsService.getInstance().tenantRegistry, jsonArray);

        addHistogramsToSummary(MetricsService.getInstance().primaryRegistry, jsonArray);
        addHistogramsToSummary(MetricsService.getInstance().tenantRegistry, jsonArray);

        addMetersToSummary(MetricsService.getInstance().primaryRegistry, jsonArray);
        addMetersToSummary(MetricsService.getInstance().tenantRegistry, jsonArray);

        // toString(2) pretty-prints with two-space indentation; the body is set as that JSON text
        // string.
        getSummaryOp.setBody(jsonArray.toString(2)).complete();
    }

    /**
     * The registry returns its counters as a map sorted by name, so within each registry and kind
     * the array entries are alphabetical; an empty map adds nothing.
     */
    private void addCountersToSummary(MetricRegistry metricRegistry, JSONArray jsonArray) {
        if (metricRegistry.getCounters() != null && metricRegistry.getCounters().size() > 0) {
            metricRegistry.getCounters().forEach((counterName, counter) ->
                    jsonArray.put(createJSONObjectForCounter(counter, counterName)));
        }
    }

    private void addGaugesToSummry(MetricRegistry metricRegistry, JSONArray jsonArray) {
        if (metricRegistry.getGauges() != null && metricRegistry.getGauges().size() > 0) {
            metricRegistry.getGauges().forEach((gaugeName, gauge) ->
                    jsonArray.put(createJSONObjectForGauge(gauge, gaugeName)));
        }
    }

    /**
     * This overload appends JSON objects for one registry; the overload of the same name that
     * takes a List builds the HTML table instead.
     */
    private void addHistogramsToSummary(MetricRegistry metricRegistry, JSONArray jsonArray) {
        if (metricRegistry.getHistograms() != null && metricRegistry.getHistograms().size() > 0) {
            metricRegistry.getHistograms().forEach((histogramName, histogram) ->
                    jsonArray.put(createJSONObjectForHistogram(histogram, histogramName)));
        }
    }

    private void addMetersToSummary(MetricRegistry metricRegistry, JSONArray jsonArray) {
        if (metricRegistry.getMeters() != null && metricRegistry.getMeters().size() > 0) {
            metricRegistry.getMeters().forEach((meterName, meter) ->
                    jsonArray.put(createJSONObjectForMeter(meter, meterName)));
        }
    }

    /**
     * Unlike the HTML table, the JSON meter object omits the total count and keeps the rates
     * unrounded.
     */
    private JSONObject createJSONObjectForMeter(Meter meter, String metricName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(METRIC, metricName);
        jsonObject.put(LAST_1_MIN_EVENTS_PER_SEC, meter.getOneMinuteRate());
        jsonObject.put(LAST_5_MIN_EVENTS_PER_SEC, meter.getFiveMinuteRate());
        jsonObject.put(LAST_15_MIN_EVENTS_PER_SEC, meter.getFifteenMinuteRate());
        return jsonObject;
    }

    /**
     * Exposes the mean and the 75th, 95th and 99th percentiles but not min, max or median, which
     * only the HTML page shows.
     */
    private JSONObject createJSONObjectForHistogram(Histogram histogram, String metricName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(METRIC, metricName);
        jsonObject.put(MEAN_TIME_IN_MILLIS, histogram.getSnapshot().getMean());
        jsonObject.put(SEVENTY_FIVE_PERCENTILE_IN_MILLIS, histogram.getSnapshot().get75thPercentile());
        jsonObject.put(NINETY_FIVE_PERCENTILE_IN_MILLIS, histogram.getSnapshot().get95thPercentile());
        jsonObject.put(NINETY_NINE_PERCENTILE_IN_MILLIS, histogram.getSnapshot().get99thPercentile());
        return jsonObject;
    }

    /**
     * A counter contributes only its current count, stored under total-count.
     */
    private JSONObject createJSONObjectForCounter(Counter counter, String metricName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(METRIC, metricName);
        jsonObject.put(TOTAL_COUNT, counter.getCount());
        return jsonObject;
    }

    /**
     * JSONObject.put with a null value removes the key, so a gauge that returns null yields an
     * object holding only the metric name. A Double that is NaN or infinite makes put throw, which
     * fails the whole request through handleGet's catch.
     */
    private JSONObject createJSONObjectForGauge(Gauge gauge, String metricName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(METRIC, metricName);
        jsonObject.put(VALUE, gauge.getValue());
        return jsonObject;
    }
}
