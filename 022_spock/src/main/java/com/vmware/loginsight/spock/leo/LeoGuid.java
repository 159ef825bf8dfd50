package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.spock.util.EventTypeUtil;

/**
 * LEO guid consisting of unique long and a version. It could be local leader, "fake" leader or groundTruth leader guid.
 * Immutable.
 *
 */
public class LeoGuid {
	public final long guid;
	public final short version;

	public LeoGuid(final short version, final long guid) {
		this.guid = guid;
		this.version = version;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj != null && obj instanceof LeoGuid) {
			final LeoGuid guid = (LeoGuid) obj;
			// Equal only when both guid and version match.
			return guid.guid == this.guid && guid.version == this.version;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Example: guid 5 with version 4 hashes to 20. With version 0 every guid hashes to 0;
		// equal guids still hash equally.
		return (int) (this.guid * version);
	}

	public String toFieldValue() {
        return EventTypeUtil.toFieldValue(this);
	}

    public String forLog()
    {
        return EventTypeUtil.forLog(this);
    }

	@Override
	public String toString() {
        return forLog();
	}
}
