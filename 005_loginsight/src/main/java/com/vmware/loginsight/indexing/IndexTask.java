/*
 * Turns a batch of log messages into Lucene documents and adds them to the writer of one
 * IndexDirectoryWriter, as a Callable whose result is the number added. call() walks the list, and
 * for each message addMessage fills a reused Document with the original text, the source path,
 * per-field exists, numeric and text fields, an encoded segment/message offset and timestamp
 * fields. Facet categories are then attached through addCategories before the document goes to the
 * writer. Failures on single messages are counted and logged in runs, while I/O or closed-writer
 * errors abort the batch and report nothing added.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.analytcs.util.ConversionUtils;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.FieldValueConversion;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.importer.IngestionMetricsService;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.facet.index.FacetFields;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * An <code>IndexTask</code> indexes one or more <code>LogMessage</code>s
 */
public class IndexTask implements Callable<IndexTaskResult> {
    private static final Logger logger = CustomLogger.getLogger(IndexTask.class);
    /**
     * Stored in an exists field for every message field that is present, so a field's presence can
     * be matched apart from its value.
     */
    public static final String FIELD_EXISTS_VALUE = "1";

    private final IndexDirectoryWriter indexDirWriter;
    private final IndexWriter indexWriter;
    private final FieldFactory fieldFactory;
    private final List<LogMessage> messages;
    private final int msgStartIdx;
    private final long segmentOffset;
    /**
     * One Document, category list and pair of timestamp arrays are shared by all messages of the
     * task and are cleared or overwritten for each one.
     */
    private final Document doc;
    private final List<CategoryPath> categories;
    private final FacetFields categoryBuilder;
    private final String[] timestampFacets;
    private final CategoryPath[] timestampCategories;
    private final IngestionTaskInfo taskInfo;

    /**
     * The facet builder writes categories through the directory writer's taxonomy writer with
     * LeanFacetIndexingParams; the five timestamp slots hold day, hour, minute, second and
     * millisecond.
     */
    public IndexTask(IndexDirectoryWriter indexDirWriter, List<LogMessage> messages, long segmentOffset, int msgStartIdx, IngestionTaskInfo taskInfo) throws IOException {
        this.indexDirWriter = indexDirWriter;
        this.indexWriter = indexDirWriter.indexWriter;
        this.fieldFactory = new FieldFactory();

        this.messages = messages;
        this.segmentOffset = segmentOffset;
        this.msgStartIdx = msgStartIdx;

        this.taskInfo = taskInfo;

        this.doc = new Document();
        this.categoryBuilder = new FacetFields(indexDirWriter.taxoWriter, new LeanFacetIndexingParams());
        this.categories = new ArrayList<>();
        this.timestampFacets = new String[5];
        this.timestampCategories = new CategoryPath[5];
        // Placeholders only; each slot is replaced per message in addFieldsForTimestamp.
        for (int i = 0; i < timestampCategories.length; i++) {
            timestampCategories[i] = new CategoryPath();
        }
    }

    @Override
    public IndexTaskResult call() throws IOException {
        int added = 0;
        Exception errException = null;
        int errCount = 0;
        LogMessage errMessage = null;
        List<LogMessage> addedMessages = new ArrayList<>();
        try {
            for (int i = 0; i < messages.size(); i++) {
                // If the writer closes mid-batch, the messages already added are not counted: the
                // result and the reported counts say zero added.
                if(indexDirWriter.closed()) {
                    added = 0;
                    addedMessages.clear();
                    break;
                }
                LogMessage m = messages.get(i);
                try {
                    // Null messages or messages without original text go through the per-message
                    // error path below rather than stopping the batch.
                    if (m == null || m.getOriginalText() == null) {
                        throw new Exception("Encountered a NULL message or empty orignalText in the message");
                    }
                    // The index is relative to the request's start; with msgStartIdx 100, the
                    // third message (i = 2) gets index 102.
                    addMessage(m, msgStartIdx + i);
                    added++;
                    addedMessages.add(m);
                } catch (IOException | AlreadyClosedException e) {
                    added = 0;
                    addedMessages.clear();
                    //Rethrow and catch at outer level
                    throw e;
                } catch (Exception e) {
                    //aggregate errors
                    if (errException != null && errException.getClass().equals(e.getClass())) {
                        errCount++;
                    } else {
                        if (errCount != 0) {
                            logger.error("Failed to add " + errCount + " messages to index: " + errMessage, errException);
                        }
                        errException = e;
                        errMessage = m;
                        errCount = 1;
                    }
                }
            }
            if (errCount != 0) {
                logger.error("Failed to add " + errCount + " messages to index: " + errMessage, errException);
            }
        } finally {
            // The second count is the messages not added; with 10 messages and 3 failures this
            // reports 7 and 3, and after an aborting error it reports 0 and 10.
            taskInfo.incrementFinished(added, messages.size() - added);
            IngestionMetricsService.addStorageVolume(addedMessages, taskInfo);
        }
        return new IndexTaskResult(added);
    }

    /**
     * Fields are added in a fixed order, and addCategories runs only after the timestamp step,
     * because the category list must be complete before the facet fields are built.
     */
    protected void addMessage(LogMessage message, int msgIdx) throws IOException {
        // Required because the Document and category list are reused; without clearing, fields
        // from the previous message would be indexed again.
        doc.getFields().clear();
        categories.clear();

        // Adds text field
        doc.add(fieldFactory.getTextField(Fields.textFieldName(), new StringReader(message.getOriginalText())));

        String fieldableName;

        // The source path is handled here rather than in addMessageFields, which skips it. It
        // becomes a value field, an exists marker and a facet, and its value is lowercased.
        String sourcePath = getMessageSourcePath(message);
        if (sourcePath != null) {
            fieldableName = Fields.sourcePathFieldName();
            doc.add(fieldFactory.getStringField(fieldableName, sourcePath));
            fieldableName = Fields.existsFieldNameFromMessageField("__li_source_path");
            doc.add(fieldFactory.getStringField(fieldableName, FIELD_EXISTS_VALUE));
            categories.add(new CategoryPath("__li_source_path", sourcePath));
        }

        addMessageFields(doc, message);

        // Add mapping from lucene-segment-lifecycle-docId to (segmentOffset, msgIdx)
        fieldableName = Fields.segmentMessageOffsetFieldName();
        // The segment offset and message index are encoded into one stored long, so a hit can be
        // traced back to its message in the segment.
        long offset = OffsetEncoder.encodeSegmentMessageOffset(segmentOffset, msgIdx);
        doc.add(fieldFactory.getStoredLongField(fieldableName, offset));

        addFieldsForTimestamp(doc, message.getTimestamp(), categories);

        // Add category fields
        addCategories(indexDirWriter, categoryBuilder, doc, categories);

        // The writer's in-memory commit data is updated with this message's timestamp before the
        // document is added.
        indexDirWriter.updateCommitDataInMemory(message.getTimestamp());

        // ingest
        indexWriter.addDocument(doc);
    }

    /**
     * Adds the category fields to the document, serialized per index writer.
     * If the batch is rejected, the categories are added one at a time.
     */
    protected static void addCategories(IndexDirectoryWriter indexDirWriter, FacetFields categoryBuilder, Document doc, List<CategoryPath> categories) throws IOException {
        // Locking on the directory writer serializes facet building among tasks that share it.
        synchronized (indexDirWriter) {
            try {
                categoryBuilder.addFields(doc, categories);
            } catch (IllegalArgumentException ex) {
                logger.info("Failed to add field to message, attempting to add one at a time " + ex.getMessage());
                categories.forEach((cat) -> {
                    try {
                        categoryBuilder.addFields(doc, Collections.singletonList(cat));
                    } catch (IllegalArgumentException | IOException iex) {
                        logger.error("Failed to add field " + cat + " to message", iex);
                    }
                });
            }
        }
    }

    /**
     * Every field with a non-null value, other than the excluded names, gets an exists marker,
     * plus numeric and/or text fields by type. A facet label is produced unless a numeric
     * conversion fails.
     */
    protected void addMessageFields(Document doc, LogMessage message) {
        if (!message.isSetFields()) {
            return;
        }

        for (Map.Entry<String, LogField> e : message.getFields().entrySet()) {
            // Field names are lowercased, so keys differing only in case map to the same index
            // fields.
            String n = e.getKey().toLowerCase();
            if (isIgnoredMessageField(n) || e.getValue() == null || e.getValue().getValue() == null) {
                continue;
            }
            String fieldableName;
            fieldableName = Fields.existsFieldNameFromMessageField(n);
            doc.add(fieldFactory.getStringField(fieldableName, FIELD_EXISTS_VALUE));

            LogField f = e.getValue();
            String facetLabel = null;
            // INT and VERSION values are read as long but indexed as double. A value that fails
            // conversion keeps only its exists marker and gets no facet, because facetLabel stays
            // null.
            if (f.getType() == FieldType.INT || f.getType() == FieldType.VERSION) {
                Long value = null;
                fieldableName = Fields.numericFieldNameFromMessageField(n);
                try {
                    value = FieldValueConversion.getLongValue(f);
                    facetLabel = ConversionUtils.longValueToFacetLabel(value);
                    doc.add(fieldFactory.getDoubleField(fieldableName, value.doubleValue()));
                } catch (NumberFormatException nfe) {
                    logger.trace("Ignored invalid integer field: " + n + "=" + f);
                }
            } else if (f.getType() == FieldType.FLOAT) {
                Double value = null;
                fieldableName = Fields.numericFieldNameFromMessageField(n);
                try {
                    value = FieldValueConversion.getDoubleValue(f);
                    facetLabel = ConversionUtils.doubleValueToFacetLabel(value);
                    doc.add(fieldFactory.getDoubleField(fieldableName, value));
                } catch (NumberFormatException nfe) {
                    logger.trace("Ignored invalid floating field: " + n + "=" + f);
                }
            } else {
                // Untyped values that parse as numbers also get a numeric field, but every such
                // value is still indexed as text and faceted on its lowercased form.
                try {
                    if (NumberUtils.isNumber(f.getValue())) {
                        double value = FieldValueConversion.extractNumericValue(f.getValue());
                        fieldableName = Fields.numericFieldNameFromMessageField(n);
                        doc.add(fieldFactory.getDoubleField(fieldableName, value));
                    }
                } catch (NumberFormatException e1) {
                    // not numeric, indexed as text only
                }

                fieldableName = Fields.fieldNameFromMessageField(n);
                doc.add(fieldFactory.getTextField(fieldableName, new StringReader(f.getValue())));

                facetLabel = f.getValue().toLowerCase();

            }
            if (facetLabel != null) {
                // Labels are truncated before the category is built; see truncateLabelIfNecessary.
                facetLabel = truncateLabelIfNecessary(n, facetLabel);
                categories.add(new CategoryPath(n, facetLabel));
            }
        }
    }

    /**
     * Each timestamp is written three ways: as decimal text, as a numeric long field, and as five
     * facet categories from day down to millisecond.
     */
    private void addFieldsForTimestamp(Document doc, long timestamp, List<CategoryPath> categories) {
        String fieldName;

        // Add timestamp text field, string is easy to read when displaying to user
        fieldName = Fields.timestampTextFieldName();
        doc.add(fieldFactory.getStringField(fieldName, Long.toString(timestamp)));

        // Add timestamp numeric field
        fieldName = Fields.timestampNumberFieldName();
        doc.add(fieldFactory.getLongField(fieldName, timestamp));

        // Add timestamp category fields
        TimestampUtils.timestampToFacetFields(timestamp, timestampFacets);
        // Each call builds new CategoryPath objects, so the ones already copied into a previous
        // message's category list are left unchanged.
        timestampCategories[0] = new CategoryPath(Fields.timestampDayFieldName(), timestampFacets[0]);
        timestampCategories[1] = new CategoryPath(Fields.timestampHourFieldName(), timestampFacets[1]);
        timestampCategories[2] = new CategoryPath(Fields.timestampMinuteFieldName(), timestampFacets[2]);
        timestampCategories[3] = new CategoryPath(Fields.timestampSecondFieldName(), timestampFacets[3]);
        timestampCategories[4] = new CategoryPath(Fields.timestampMilliFieldName(), timestampFacets[4]);
        categories.addAll(Arrays.asList(timestampCategories));
    }

    /**
     * Keeps name plus delimiter plus label within 16383 characters. For example, name "host" (4)
     * with a 20000-character label is cut to 16383 - 4 - 1 = 16378 characters.
     */
    private String truncateLabelIfNecessary(String fieldName, String facetLabel) {
        if (facetLabel.length() + fieldName.length() + 1/* The delimeter length*/ > 16383) {
            return facetLabel.substring(0, 16383 - fieldName.length() - 1/* The delimeter length*/);
        } else {
            return facetLabel;
        }
    }

    /**
     * Expects the lowercased name; "__li_source_path" is indexed separately by addMessage, and
     * "text" is not indexed as a message field.
     */
    private static boolean isIgnoredMessageField(String fieldName) {
        if ("__li_source_path".equals(fieldName)) {
            return true;
        }

        if ("text".equals(fieldName)) {
            return true;
        }

        return false;
    }

    /**
     * Looks up the exact key "__li_source_path" and returns its value lowercased, or null when
     * there are no fields, the key is absent or the value is null.
     */
    private static String getMessageSourcePath(LogMessage message) {
        if (!message.isSetFields() || !message.getFields().containsKey("__li_source_path")) {
            return null;
        }
        LogField field = message.getFields().get("__li_source_path");
        if (field == null || field.getValue() == null) {
            return null;
        }
        return field.getValue().toLowerCase();
    }
}
