package com.vmware.loginsight.web.display;

import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.commons.highlighter.Position;
import com.vmware.loginsight.commons.highlighter.Region;
import com.vmware.loginsight.commons.highlighter.RegionHighlighter;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.highlighting.LogMessageHighlighter;
import com.vmware.loginsight.highlighting.MessageToken;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

import static com.vmware.loginsight.commons.StringUtils.empty;
import static com.vmware.loginsight.commons.StringUtils.escapeHtml;

public class MessagePreviewGenerator {
    private static final Logger logger = CustomLogger.getLogger(MessagePreviewGenerator.class);

    public List<MessagePreview> retrieveMessagePreviews(List<MessageIdTimestamp> requests, String piqlQuery,
                                                        boolean messageTextToHtml) {
        List<MessagePreview> resultList = new ArrayList<>();

        LogMessageHighlighter highlighter = null;
        // A construction failure is only logged, and the highlighter stays null.
        if (messageTextToHtml) {
            try {
                highlighter = new LogMessageHighlighter(piqlQuery);
            } catch (Exception e) {
                logger.error("Unable to initialize highlighter", e);
            }
        }

        for (MessageIdTimestamp req : requests) {
            try {
                LogMessage message = req.getMsgContent();
                if (message != null) {
                    // Field contents must be filled in before toHtmlSnippet, which reads them
                    // through getContent.
                    if (message.getAdditionalExtractedFields() != null) {
                        for (MessageField mf : message.getAdditionalExtractedFields()) {
                            mf.setContent(LogStructUtility.getMessageFieldContent(mf, message));
                        }
                    }
                    if (message.getRegexFields() != null) {
                        for (MessageField mf : message.getRegexFields()) {
                            mf.setContent(LogStructUtility.getMessageFieldContent(mf, message));
                        }
                    }
                    if (messageTextToHtml) {
                        String html = toHtmlSnippet(message, true, highlighter);
                        message.setOriginalText(html);
                    }
                    resultList.add(new MessagePreview(req, message));
                }
            } catch (Exception e) {
                logger.error("Failed to retrieve message for preview.", e);
            }
        }
        return resultList;
    }

    static class FieldWrapper implements Comparable<FieldWrapper> {
        // This can be the internal name or an extracted field name
        public final String fieldName;
        public final LogField field;

        FieldWrapper(String name, LogField field) {
            this.fieldName = name;
            this.field = field;
        }

        @Override
        public int compareTo(FieldWrapper that) {
            // Orders by start position and, for equal starts, puts the longer value first. An
            // enclosing field therefore precedes the fields nested inside it, which highlightField
            // relies on.
            int positionDiff = this.field.startPosition - that.field.startPosition;
            return positionDiff != 0 ?
                    positionDiff :
                    that.field.value.length() - this.field.value.length();
        }
    }

    /**
     * Convert a message to HTML
     */
    protected String toHtmlSnippet(LogMessage message, boolean highlightFields, LogMessageHighlighter highlighter) {
        String resultText = message.getOriginalText();

        // Without field highlighting the text is not HTML-escaped here.
        if (highlightFields) {
            resultText = highlightFields(message);
        }
        try {
            // A null highlighter, left by a failed construction, throws here and is caught below,
            // so the result keeps only the field markup.
            Collection<List<MessageToken>> terms = highlighter.locateMatches(message);
            // Regions are located in the raw message text, not in the escaped HTML built above.
            Collection<Region> regions = messageTokensToRegions(terms,
                    message.getOriginalText(),
                    true);
            resultText = RegionHighlighter.highlightRegions(regions, resultText);
            resultText = addCollapseDivs(resultText);
        } catch (Exception e) {
            logger.error("Error highlighting log message", e);
        }
        return resultText;
    }

    /**
     * Note: highlightFields will HTML escape the message.
     */
    private String highlightFields(LogMessage message) {
        StringBuilder result = new StringBuilder();
        if (message == null) {
            return result.toString();
        }
        String originalText = message.getOriginalText();
        // A null message or empty text yields an empty string, not the original text.
        if (empty(originalText)) {
            return result.toString();
        }
        Map<String, LogField> fields = message.getFields();
        if (fields == null) {
            fields = new TinyMap<>();
        }
        List<FieldWrapper> wraps = new ArrayList<>(fields.size());
        for (String fieldName : fields.keySet()) {
            LogField field = fields.get(fieldName);
            wraps.add(new FieldWrapper(fieldName, field));
        }
        if (message.getAdditionalExtractedFields() != null) {
            for (MessageField rf : message.getAdditionalExtractedFields()) {
                String fieldVal = rf.getContent();
                LogField field =
                        new LogField().setStartPosition(rf.getStartPosition()).setValue(fieldVal);
                wraps.add(new FieldWrapper(rf.getName(), field));
            }
        }
        if (message.getRegexFields() != null) {
            for (MessageField rf : message.getRegexFields()) {
                String fieldVal = rf.getContent();
                LogField field =
                        new LogField().setStartPosition(rf.getStartPosition()).setValue(fieldVal);
                wraps.add(new FieldWrapper(rf.getName(), field));
            }
        }

        Collections.sort(wraps);

        int lastPos = 0;
        for (int currentIndex = -1; ; ) {
            currentIndex++;
            if (currentIndex >= wraps.size()) {
                break;
            }

            FieldWrapper wrap = wraps.get(currentIndex);
            String fieldValue = wrap.field.value;
            int startPos = wrap.field.startPosition;
            // A negative start position gives the field no place in the text, so it is skipped.
            if (startPos < 0) {
                continue;
            }
            // A field starting inside one already written is dropped rather than producing
            // crossing tags.
            if (startPos < lastPos) {
                logger.warn("Found overlapping fields in LogMessage: " + originalText);
                continue;
            }
            int maxPos = startPos + fieldValue.length();
            result.append(escapeHtml(originalText.substring(lastPos, startPos)));
            lastPos = startPos;

            // Returns the index of the last nested field it consumed, so the loop resumes after
            // it. -1 means the text did not match, and the field's text is then written later
            // without a span.
            int indexProcessed = highlightField(originalText, result, wraps, currentIndex, startPos, maxPos);
            if (indexProcessed >= 0) {
                currentIndex = indexProcessed;
                lastPos = maxPos;
            }
        }
        result.append(escapeHtml(originalText.substring(lastPos)));
        return result.toString();
    }

    private int highlightField(String originalText,
                               StringBuilder result,
                               List<FieldWrapper> wraps,
                               final int currentIndex,
                               int currentPos,
                               final int maxPos) {

        FieldWrapper wrap = wraps.get(currentIndex);
        String fieldValue = wrap.field.value;

        // The recorded position must point at exactly the field value in the original text.
        String found = originalText.substring(currentPos, currentPos + fieldValue.length());
        if (!found.contentEquals(fieldValue)) {
            logger.warn("Substring expected: [" + fieldValue + "] but found: [" + found + "]");
            return -1;
        }

        int returnIndex = currentIndex;
        String internalName = wrap.fieldName;
        Pair<String, String> name = LogStructUtility.internalNameToDisplayName(internalName);
        String displayName = name.getSecond();

        // If it's not an extracted field, it's probably an internal field
        if (!FieldInfo.fromEncodedName(internalName).isExtracted()) {
            internalName = internalName.toLowerCase();
            displayName = displayName.toLowerCase();
        }
        // Wrap the field in a span carrying its names
        result.append("<span class=\"messagefield\" "
                + "data-internalname=\"" + escapeHtml(internalName) + "\" "
                + "data-displayname=\"" + escapeHtml(displayName) + "\">");

        int nextIndex = currentIndex;

        // Now see if any spans are in the range currentPos and maxPos
        // They must be in order
        while (true) {
            nextIndex++;
            if (nextIndex >= wraps.size()) {
                break;
            }
            FieldWrapper nextWrap = wraps.get(nextIndex);
            int nextPos = nextWrap.field.startPosition;
            int endPos = nextPos + nextWrap.field.value.length();
            // Only fields ending within this one's range are nested. The first one reaching past
            // maxPos ends the nesting, which depends on the sort order.
            if (endPos > maxPos) {
                break;
            }

            result.append(escapeHtml(originalText.substring(currentPos, nextPos)));
            currentPos = nextPos;
            // A failed nested match (-1) leaves currentPos unchanged, so its text is written as
            // plain inner text.
            int indexProcessed = highlightField(originalText, result, wraps, nextIndex, nextPos, endPos);
            if (indexProcessed >= nextIndex) {
                currentPos = endPos;
                nextIndex = indexProcessed;
                returnIndex = indexProcessed; // currentIndex will be set to returnValue
            }
        }

        // Now append the last bit of the inner text
        result.append(escapeHtml(originalText.substring(currentPos, maxPos)));
        result.append("</span>");
        return returnIndex;
    }

    /**
     * A helper function that converts a given collection of matched token groups into regions.
     *
     * @param terms               a collection of matched tokens (in order!).
     * @param originalMessageText the original message this pattern was matched against.
     * @param removeSubregions    if <code>true</code>, this function will remove any
     *                            regions that are subsets of other regions, to avoid issues with
     *                            highlighting overlapping regions.
     * @return the collection of regions.
     */
    protected Collection<Region> messageTokensToRegions(
            Collection<List<MessageToken>> terms,
            String originalMessageText,
            boolean removeSubregions) {

        String openTag = "<span class=\"foundToken\">";
        String closeTag = "</span>";

        // Insertion order is kept, matching the order of the terms.
        Collection<Region> regions = new LinkedHashSet<>();
        List<String> lines = StringUtils.splitLines(originalMessageText, true);

        Position startPos;

        // while we're going through the items, for each term we look for one of several
        // possible events:
        // 1. We reached the end of the term.
        // 2. The next subterm starts on the next line, so we can just mark this
        //    region as "done" and move on to the next one.
        // 3. We reached the end of the current line.
        //
        // In any other case, we have a pretty long region.
        // We have to handle this using multiple <span> tags, since we have
        // several per-line highlight requirements
        for (List<MessageToken> tokens : terms) {
            int startOffset = -1;
            int endOffset = -1;
            int i = 0;
            startPos = null;
            for (MessageToken token : tokens) {
                boolean isLastToken = (i == tokens.size() - 1);

                if (startOffset < 0) {
                    // We reached a new term, so we need to figure out
                    // the term's starting position.
                    startOffset = token.getStartOffset();
                    startPos = positionFromCharacterIndex(lines, startOffset);
                }

                endOffset = token.getEndOffset();
                // -1 keeps the next-token check false for the last token.
                int nextTokenStartOffset = isLastToken ? -1 : tokens.get(i + 1).getStartOffset();

                int endOfLineIndex = getEndOfLineIndex(lines, startPos.row);
                // A region closes at the last token, when a token reaches the end of the start
                // line, or when the next token starts past it. Tokens that continue on the same
                // line merge into one region.
                if (endOffset >= endOfLineIndex || nextTokenStartOffset > endOfLineIndex || isLastToken) {
                    Position endPos = positionFromCharacterIndex(lines, endOffset);
                    regions.add(new Region(openTag, closeTag, startPos, endPos));

                    // That's the end of this token.
                    startOffset = -1;
                }

                i++;
            }
        }
        if (removeSubregions) {
            Collection<Region> regionsToRemove = new HashSet<>();

            // O(n^2) loop to remove any region that's fully contained in another
            // region.
            for (Region region : regions) {
                for (Region r : regions) {
                    if (r == region) {
                        continue;
                    }
                    // Containment is tested on columns only, and only for regions starting on the
                    // same row.
                    if (region.startPosition.row == r.startPosition.row
                            && r.startPosition.column >= region.startPosition.column
                            && r.endPosition.column <= region.endPosition.column) {
                        regionsToRemove.add(r);
                    }
                }
            }
            regions.removeAll(regionsToRemove);
        }

        return regions;
    }

    /**
     * Retrieve the character index of the last character in a line, given
     * the line number.
     *
     * @param lines   a list of all lines.
     * @param lineNum the required line.
     * @return the character index of the last character of lines[lineNum].
     */
    protected int getEndOfLineIndex(List<String> lines, int lineNum) {
        int counter = 0;
        int i = 0;
        for (String line : lines) {
            counter += line.length();
            if (i == lineNum) {
                break;
            }
            i++;
        }
        return Math.max(0, counter - 1);
    }

    /**
     * Converts a character index to a row/column pair.
     *
     * @param lines a list of all lines.
     * @param index the character index.
     * @return a Position object that represents the character
     * index, measured in lines and columns.
     */
    protected Position positionFromCharacterIndex(List<String> lines, int index) {
        int row = 0, col = -1;
        int counter = 0;
        int len = 0;
        for (String line : lines) {
            len = line.length();
            if (len + counter > index) {
                col = index - counter;
                break;
            } else {
                counter += len;
                row++;
            }
        }
        // An index at or past the end of the text maps to the end of the last line. Example: with
        // lines "ab\n" and "cd", index 4 is row 1, column 1, and index 9 is row 1, column 2.
        if (col < 0) {
            col = len;
            row = Math.max(0, row - 1);
        }
        return new Position(col, row);
    }

    /**
     * Returns true if the String has no foundToken or messagefield <span> tag
     *
     * @param line The string in HTML form to check
     * @return false if such a <span> tag is present. True otherwise.
     */
    private boolean noSpan(String line) {
        return line.indexOf("<span class=\"foundToken") == -1 && line.indexOf("<span class=\"messagefield") == -1;
    }

    /**
     * Add '<span class="collapsible" data-numlines=x>' and '</span>' tags
     * around consecutive lines that occur without any highlighting
     *
     * @param oldResultText The message with original highlighting
     * @return The message in HTML format with "collapsible" span tags
     * around non-highlighted chunks of lines
     */
    private String addCollapseDivs(String oldResultText) {
        List<String> lines = StringUtils.splitLines(oldResultText, true);
        int N = lines.size();
        // the first lines are never collapsed
        int ignoreN = 6;
        // With fewer than seven lines there is nothing to collapse beyond the fixed head.
        if (N < ignoreN + 1) {
            return oldResultText;
        }
        int onePadding = 1;
        int[] count = new int[N];
        int[] numLinesCollapse = new int[N / 2];
        int numBlocks = 0;
        int numLinesIdx = 0;
        int lineIdx = 0;
        for (lineIdx = 0; lineIdx < N; lineIdx++) {
            if (lineIdx < ignoreN - onePadding) {
                count[lineIdx] = -1;
            } else {
                // count is the length of the current run of span-free lines minus one. It is -1
                // for a highlighted or head line, 0 for the padding line right after it, and 1 and
                // up for collapsible lines.
                count[lineIdx] =
                        noSpan(lines.get(lineIdx)) ?
                                count[lineIdx - 1] + 1 :
                                -1;
                if (count[lineIdx] == -1 && count[lineIdx - 1] > onePadding) {
                    numBlocks += 1;
                    // One line of the run is kept as padding before the highlight, hence the minus
                    // one.
                    numLinesCollapse[numLinesIdx++] = count[lineIdx - 1] - onePadding;
                }
            }
        }
        // A run reaching the end has no highlight after it, so no trailing padding is kept and all
        // counted lines collapse.
        if (count[lineIdx - 1] > 0) {
            numBlocks += 1;
            numLinesCollapse[numLinesIdx++] = count[lineIdx - 1];
        }
        if (numBlocks == 0) {
            return oldResultText;
        }
        String openTagStart = "<span class=\"collapsible\" data-numlines=\"";
        String openTagEnd = "\">";
        String closeTag = "</span>";
        StringBuilder result = new StringBuilder(
                oldResultText.length() +
                        numBlocks * (openTagStart.length() + 3 + openTagEnd.length() + closeTag.length())
        );

        numLinesIdx = 0;

        for (lineIdx = 0; lineIdx < N - 1; lineIdx++) {
            if (lineIdx < ignoreN - onePadding) {
                result.append(lines.get(lineIdx));
            } else {
                // numBlocks counts down as blocks close; once it reaches zero no further tags are
                // written.
                if (numBlocks > 0) {
                    int currentLineCount = count[lineIdx];
                    // Opens a block at the second line of a plain run (count 1 followed by 2). The
                    // run's first line, with count 0, stays visible as padding after the preceding
                    // highlight or head.
                    if (currentLineCount == onePadding && count[lineIdx + 1] == onePadding + currentLineCount) {
                        result.append(openTagStart).append(numLinesCollapse[numLinesIdx++])
                                .append(openTagEnd);
                    } else if (count[lineIdx + 1] == -1 && currentLineCount > onePadding) {
                        result.append(closeTag);
                        numBlocks -= 1;
                    }
                }
                result.append(lines.get(lineIdx));
            }
        }
        // Closes a trailing block opened earlier. A trailing block of a single line was never
        // opened in the loop, so it gets its own span here.
        if (count[lineIdx] > onePadding) {
            result.append(lines.get(lineIdx)).append(closeTag);
        } else if (count[lineIdx] == onePadding) {
            result.append(openTagStart).append(onePadding)
                    .append(openTagEnd)
                    .append(lines.get(lineIdx)).append(closeTag);
        } else {
            result.append(lines.get(lineIdx));
        }

        return result.toString();
    }
}
