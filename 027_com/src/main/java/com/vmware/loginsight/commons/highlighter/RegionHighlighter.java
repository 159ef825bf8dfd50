/*
 * Wraps regions of an HTML string in each region's open and close tags. Every region becomes a
 * begin event at its start position and an end event at its end position, and all events go into
 * one priority queue. highlightRegions drains that queue in position order. At each event,
 * skipTags closes every open highlight, lets the base class pass over markup, then reopens only
 * the regions that end past the current position. The stack of open regions is the state these
 * steps share, which keeps the tags nested when regions overlap or touch HTML tags.
 */
package com.vmware.loginsight.commons.highlighter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.PriorityQueue;

/**
 * A highlighter which will highlight a set of regions
 *
 * To perform the highlighting it will insert open and close tags at the specified start and end positions
 *
 * Note that although text *between* adjacent regions may be highlighted, text *across* adjacent regions will not.
 * What this means is that adjacent regions which are highlighting consecutive pieces of text will still be split
 * into multiple tags.
 *
 * For example, given a==b==c, with a==b and b==c being highlighted regions:
 *
 * a&lt;highlight&gt;==b&lt;/highlight&gt;&lt;highlight&gt;==c&lt;/highlight&gt;
 *
 * however for text where highlighted regions a==b are separated:
 *
 * a&lt;highlight&gt;==b&lt;/highlight&gt;===c
 *
 */
public final class RegionHighlighter extends AbstractRegionHighlighter {
    /**
     * Begin and end events for all regions, ordered by position and, at equal positions, with
     * begins before ends.
     */
    private PriorityQueue<HighlightEvent> highlightEventQueue;
    /**
     * Regions whose open tag has been written but not yet closed; the last one pushed is the
     * innermost.
     */
    private Stack<Region> currentOpenRegionsStack;

    /**
     * Highlights a set of regions at the specified positions in the input html string
     * @param regions The set of regions to highlight
     * @param inputHtml The input html to highlight
     * @return The input html, with the regions highlighted
     */
    public static String highlightRegions(Collection<Region> regions, String inputHtml) {
        // Any exception during highlighting returns the input unchanged, never partly tagged HTML.
        try {
            return new RegionHighlighter(inputHtml, regions).highlightRegions();
        } catch (Exception e) {
            return inputHtml;
        }
    }

    private RegionHighlighter(String inputHtml, Collection<Region> regions) {
        super(inputHtml);
        this.highlightEventQueue = buildHighlightEventQueue(regions);
        this.currentOpenRegionsStack = new Stack<>();
    }

    /**
     * Each region adds two events, so a region listed twice is opened and tracked twice.
     */
    private static PriorityQueue<HighlightEvent> buildHighlightEventQueue(Collection<Region> regions) {
        PriorityQueue<HighlightEvent> highlightEventQueue = new PriorityQueue<>();
        for (Region region : regions) {
            highlightEventQueue.add(new BeginHighlightEvent(region));
            highlightEventQueue.add(new EndHighlightEvent(region));
        }
        return highlightEventQueue;
    }

    private String highlightRegions() throws IOException {
        while (!highlightEventQueue.isEmpty()) {
            HighlightEvent highlightEvent = highlightEventQueue.remove();

            skipToPosition(highlightEvent.getPosition());

            if (highlightEvent instanceof BeginHighlightEvent) {
                // The close, skip and reopen step runs before the open tag is written, so the new
                // tag lands after any HTML tags at this position and becomes the innermost open
                // region.
                skipTags();

                Region region = ((BeginHighlightEvent) highlightEvent).region;

                outputStringBuilder.append(region.openTag);
                currentOpenRegionsStack.push(region);
            } else if (highlightEvent instanceof EndHighlightEvent) {
                skipTags();
            }
        }
        // Regions still open after the last event are closed innermost first before skipToEnd.
        assert currentOpenRegionsStack.isEmpty();
        while (!currentOpenRegionsStack.isEmpty()) {
            outputStringBuilder.append(currentOpenRegionsStack.pop().closeTag);
        }

        skipToEnd();

        return outputStringBuilder.toString();
    }

    /**
     * Stack order matters: open regions are closed innermost first and pushed onto a temporary
     * stack, so popping that stack reopens them outermost first and the rebuilt stack keeps its
     * original order.
     */
    @Override
    protected void skipTags() throws IOException {
        //First close off all currently open regions
        Stack<Region> temporarilyClosedRegionsStack = new Stack<>();
        while (!currentOpenRegionsStack.isEmpty()) {
            Region region = currentOpenRegionsStack.pop();

            outputStringBuilder.append(region.closeTag);
            temporarilyClosedRegionsStack.push(region);
        }

        super.skipTags();

        // Nothing follows at end of input, so reopening here would only add tag pairs around no
        // text.
        if (atEOF()) {
            //Being at EOF so there is no reason to reopen currently open regions
            return;
        }

        //If any of the regions are still open, then open them
        while (!temporarilyClosedRegionsStack.isEmpty()) {
            Region region = temporarilyClosedRegionsStack.pop();

            // A region that ends exactly at the current position stays closed, because compareTo
            // must be strictly positive.
            if (region.endPosition.compareTo(getCurrentPosition()) > 0) {
                outputStringBuilder.append(region.openTag);
                currentOpenRegionsStack.push(region);
            }
        }
    }

    /**
     * Ties on position are broken by priority, 1 for begin and 2 for end. Two events compare equal
     * only when they share both position and kind, and the queue orders those arbitrarily.
     */
    private static abstract class HighlightEvent implements Comparable<HighlightEvent> {

        @Override
        public int compareTo(HighlightEvent other) {
            int result = this.getPosition().compareTo(other.getPosition());

            if (result == 0) {
                result = this.getPriority().compareTo(other.getPriority());
            }

            return result;
        }

        protected abstract Position getPosition();

        protected abstract Integer getPriority();
    }

    private static final class BeginHighlightEvent extends HighlightEvent {
        public final Region region;

        public BeginHighlightEvent(Region region) {
            this.region = region;
        }

        @Override
        protected Position getPosition() {
            return region.startPosition;
        }

        @Override
        protected Integer getPriority() {
            return 1;
        }
    }

    private static final class EndHighlightEvent extends HighlightEvent {
        public final Region region;

        public EndHighlightEvent(Region region) {
            this.region = region;
        }

        @Override
        protected Position getPosition() {
            return region.endPosition;
        }

        @Override
        protected Integer getPriority() {
            return 2;
        }
    }

    /**
     * A minimal list-backed stack whose pop returns null when empty instead of throwing; every
     * caller here checks isEmpty first.
     */
    private static final class Stack<T> {
        private ArrayList<T> stack;

        public Stack() {
            stack = new ArrayList<>();
        }

        public boolean isEmpty() {
            return stack.size() == 0;
        }

        public void push(T value) {
            stack.add(value);
        }

        public T pop() {
            if (isEmpty()) {
                return null;
            }
            return stack.remove(stack.size() - 1);
        }
    }
}
