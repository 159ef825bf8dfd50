/*
 * Loads a CSV resource that maps event type names to up to two category names, then answers
 * category lookups for event types. A lazily created singleton reads the table once, in its
 * constructor, into two maps. One map is keyed by each name as written in the file, the other by
 * the name with a leading "vim.event" replaced by "com.vmware.vim25". categorizeEvent tries both
 * maps with the full name, then both again with only the last dot-separated segment, and returns
 * an empty array when nothing matches.
 */
package com.vmware.loginsight.vsphere.events;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.Logger;

public class VimEventsCategorizer {
    private static final Logger logger = CustomLogger.getLogger(VimEventsCategorizer.class);

    private final Map<String, String[]> eventCategoriesProcessed;
    private final Map<String, String[]> eventCategoriesOriginal;
    private static final String path = "resources/event-categories.csv";

    /**
     * volatile lets the double-checked creation in getInstance publish a fully loaded instance to
     * other threads.
     */
    private static volatile VimEventsCategorizer instance;

    private VimEventsCategorizer() {
        this.eventCategoriesProcessed = new HashMap<>();
        this.eventCategoriesOriginal = new HashMap<>();
        loadData(); // Load data from file upon initialization
    }

    public static VimEventsCategorizer getInstance() {
        if (instance == null) {
            synchronized (VimEventsCategorizer.class) {
                if (instance == null) {
                    instance = new VimEventsCategorizer();
                }
            }
        }
        return instance;
    }

    private void loadData() {
        logger.info("Initializing Events Categories from CSV file");

        // Any failure while reading is logged and swallowed; the maps keep the rows read before
        // it, and categorizeEvent throws while either map is empty.
        try (InputStream is = VimEventsCategorizer.class.getClassLoader().getResourceAsStream(path)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            // The first row is taken as the header, column names match regardless of case, and
            // values are trimmed.
            CSVParser csvParser =
                    new CSVParser(reader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim());

            for (CSVRecord csvRecord : csvParser) {
                String eventType = csvRecord.get("EventType");
                String cat1 = csvRecord.get("Category_1");
                String cat2 = csvRecord.get("Category_2");

                String processedEventType = eventType;

                if (StringUtils.notEmpty(eventType) && eventType.startsWith("vim.event")) {
                    // For example, "vim.event.VmPoweredOnEvent" is also stored as
                    // "com.vmware.vim25.VmPoweredOnEvent".
                    processedEventType = eventType.replace("vim.event", "com.vmware.vim25");
                }

                // Blank category columns are dropped, so a row yields zero, one or two categories
                // in column order.
                String[] categories = Stream.of(cat1, cat2).filter(s -> s != null && !s.isEmpty()).toArray(String[]::new);

                // When a type appears in several rows, the first row wins in each map.
                if (!eventCategoriesOriginal.containsKey(eventType)) {
                    eventCategoriesOriginal.put(eventType, categories);
                }

                if (!(processedEventType.isEmpty()) && !eventCategoriesProcessed.containsKey(processedEventType)) {
                    eventCategoriesProcessed.put(processedEventType, categories);
                }

            }
            logger.info("Initialized Events Categories. Read {} Records", eventCategoriesProcessed.size());
        } catch (Exception e) {
            logger.error("Exception during csv resource file read: {}", e.getMessage());
        }
    }

    public String[] categorizeEvent(String eventType) {
        if (eventType == null) {
            return new String[0];
        }

        if (eventCategoriesProcessed.isEmpty() || eventCategoriesOriginal.isEmpty()) {
            throw new RuntimeException("Event Categories not Initialized");
        }

        // The stored arrays are returned as they are, so callers share them with the maps.
        if (eventCategoriesOriginal.containsKey(eventType)) {
            return eventCategoriesOriginal.get(eventType);
        } else if (eventCategoriesProcessed.containsKey(eventType)) {
            return eventCategoriesProcessed.get(eventType);
        } else {
            // For example, "com.vmware.vim25.VmPoweredOnEvent" that is missing from both maps is
            // retried as "VmPoweredOnEvent".
            String processedEventType = VimEventsObjectClassifier.stripPrefix(eventType);
            if (eventCategoriesOriginal.containsKey(processedEventType)) {
                return eventCategoriesOriginal.get(processedEventType);
            } else if (eventCategoriesProcessed.containsKey(processedEventType)) {
                return eventCategoriesProcessed.get(processedEventType);
            }
            return new String[0];
        }
    }
}
