/*
 * Turns lines of nodetool status output into immutable node records. Each line starts with a
 * two-letter code: U or D for status, then N, L, J or M for state, followed by the address.
 * getStatuses splits the text into lines and keeps only those that parse. matches compares status
 * and state only, while equals and hashCode use all four fields.
 */
package com.vmware.loginsight.cassandra;

import com.vmware.loginsight.commons.StringUtils;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class NodeStatus {
    public static enum STATUS {
        /** Node is up */
        Up,
        /** Node is down */
        Down
    }

    public static enum STATE {
        /** Node is in the normal, operational state */
        Normal,
        /** Node is leaving the cluster */
        Leaving,
        /** Node is joining the cluster */
        Joining,
        /** Node is operating, but moving to another location */
        Moving
    }

    public final STATUS status;

    public final STATE state;

    public final String address;

    /**
     * Null when the line only had the short form, or when its seventh column is not a UUID.
     */
    public final String hostId;

    public NodeStatus(STATUS status, STATE state, String address, String hostId) {
        this.status = status;
        this.state = state;
        this.address = address;
        this.hostId = hostId;
    }

    /**
     * Tries a full seven-column pattern first, whose fourth column is two tokens such as "1.2 MB",
     * then a short pattern that captures only the address. For example, "UN addr 1.2 MB 256 ?
     * <uuid> rack1" yields Up, Normal, addr and the UUID. Anything else throws ParseException.
     */
    public NodeStatus(String statusLine) throws ParseException {
        Pattern pattern = Pattern.compile("^\\s*(U|D)(N|L|J|M)\\s+(\\S+)\\s+(\\S+ \\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+).*$");
        Matcher matcher = pattern.matcher(statusLine);

        if (matcher.matches()) {
            // Parsed from the trimmed line because the pattern allows leading blanks; after
            // trimming, the first two characters are the status and state letters.
            this.status = parseStatus(statusLine.trim());
            this.state = parseState(statusLine.trim());
            this.address = matcher.group(3);
            this.hostId = validatedHostId(matcher.group(7));
            return;
        }

        pattern = Pattern.compile("^\\s*(U|D)(N|L|J|M)\\s+(\\S+).*$");
        matcher = pattern.matcher(statusLine);

        if (matcher.matches()) {
            this.status = parseStatus(statusLine.trim());
            this.state = parseState(statusLine.trim());
            this.address = matcher.group(3);
            this.hostId = null;
            return;
        }

        throw new ParseException(String.format("Could not parse status from line [ %s ]", statusLine), -1);
    }

    /**
     * Lines that fail to parse, such as headers, are silently dropped, and the order of the rest
     * is kept.
     */
    public static List<NodeStatus> getStatuses(String statusFromNodeTool) {
        final List<NodeStatus> nodeStatuses = new LinkedList<>();
        List<String> lines = StringUtils.splitLines(statusFromNodeTool);
        for (String line : lines) {
            line = line.trim();
            try {
                nodeStatuses.add(new NodeStatus(line));
            } catch (ParseException ignored) {
            }
        }
        return nodeStatuses;
    }

    public boolean matches(NodeStatus that) {
        return matches(that.status, that.state);
    }

    public boolean matches(STATUS status, STATE state) {
        return this.status == status && this.state == state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeStatus that = (NodeStatus) o;

        return new EqualsBuilder()
                .append(status, that.status)
                .append(state, that.state)
                .append(address, that.address)
                .append(hostId, that.hostId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs odd, non-zero seeds, and 31 and 15 both are.
        return new HashCodeBuilder(31, 15)
                .append(status)
                .append(state)
                .append(address)
                .append(hostId)
                .toHashCode();
    }

    @Override
    public String toString() {
        return String.format("%s <%s %s Address: %s Host ID: %s>", getClass().getSimpleName(), status, state, address, hostId);
    }

    private static STATUS parseStatus(String statusLine) {
        // Any letter other than U gives Down. The constructor's patterns only admit U or D.
        return (statusLine.charAt(0) == 'U')
                ? STATUS.Up
                : STATUS.Down;
    }

    private static STATE parseState(String statusLine) {
        char stateChar = statusLine.charAt(1);
        switch (stateChar) {
            case 'N':
                return STATE.Normal;

            case 'L':
                return STATE.Leaving;

            case 'J':
                return STATE.Joining;

            // Only M reaches this case for lines that matched a pattern.
            default:
                return STATE.Moving;
        }
    }

    /**
     * Returns null rather than throwing, so a placeholder such as "?" in the host ID column leaves
     * hostId null.
     */
    private String validatedHostId(String candidate) {
        try {
            UUID.fromString(candidate);
            return candidate;
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }
}
