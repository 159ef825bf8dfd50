/*
 * Holds candidate hypotheses, seeded with one, and reports which members conflict with an example
 * and whether any member is strictly more general or more specific than a given hypothesis.
 */
package com.vmware.loginsight.spock.rex;

import com.google.common.base.Predicate;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

class Hypotheses extends HashSet<Hypothesis> {

	public Hypotheses(Hypothesis h) {
		add(h);
	}

	public Iterable<Hypothesis> getConflicts(Example e) throws InterruptedException {
		List<Hypothesis> conflicts = new LinkedList<>();
		for (Hypothesis h : this) {
			if (h.conflicts(e)) {
				conflicts.add(h);
			}
		}
		return conflicts;
	}

	public Hypothesis first() {
		// The member follows HashSet order, so it is arbitrary; an empty set throws
		// NoSuchElementException.
		return iterator().next();
	}

	public Predicate<Hypothesis> hasMoreGeneral = new Predicate<Hypothesis>() {
		@Override
		public boolean apply(Hypothesis h) {
			// The test is strict, so a member never counts as more general than itself.
			for (Hypothesis g : self) {
				if (g.isMoreGeneralThan(h)) {
					return true;
				}
			}
			return false;
		}
	};

	public Predicate<Hypothesis> hasMoreSpecific = new Predicate<Hypothesis>() {
		@Override
		public boolean apply(Hypothesis h) {
			for (Hypothesis s : self) {
				if (s.isMoreSpecificThan(h)) {
					return true;
				}
			}
			return false;
		}
	};

	private final Hypotheses self = this;

	private static final long serialVersionUID = 1L;

}
