/*
 * Holds an example's tokens and polarity, printed as '+' when true, and counts how many distinct
 * tokens two examples share.
 */
package com.vmware.loginsight.spock.rex;

import com.google.common.collect.Sets;
import com.vmware.loginsight.commons.collections.TinySet;

import java.util.Arrays;
import java.util.Set;

/*
 * An example string, either positive or negative.
 */
class Example {

	public final String[] tokens;
	public final boolean polarity;

	public Example(String[] ts, boolean p) {
		this.tokens = ts;
		this.polarity = p;
	}

	@Override public String toString() {
		return Arrays.toString(tokens) + (polarity? '+':'-');
	}

	public int overlap(Example example) {
		return Sets.intersection(getTokenSet(), example.getTokenSet()).size();
	}

	private Set<String> stokens = null;
	/**
	 * Built on first use and cached; duplicate tokens collapse, so tokens a,a,b and a,c overlap by
	 * one.
	 */
	private Set<String> getTokenSet() {
		if (stokens == null) {
			stokens = new TinySet<>(tokens.length);
			stokens.addAll(Arrays.asList(tokens));
		}
		return stokens;
	}

}
