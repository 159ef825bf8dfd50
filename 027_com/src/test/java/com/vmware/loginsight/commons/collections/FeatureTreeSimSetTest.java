package com.vmware.loginsight.commons.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FeatureTreeSimSetTest extends FeatureTreeSimSetTestBase {

	@Test
	public void anAddRefusedForCapacityLeavesNoEntryOrNodesBehind() {
		// "ab" needs four nodes (root, a, a-b, b); with a cap of 2 the fourth is refused.
		StringSimSet set = new StringSimSet(5, 2);
		StringEntry entry = new StringEntry("ab");
		try {
			set.add(entry);
			fail("the add went past the node cap");
		} catch (FeatureTreeSimSet.CapacityExceededException e) {
			// expected
		}
		set.remove(entry);
		assertEquals(0, set.size());
		assertEquals(0, set.getNodeCount());
	}
}
