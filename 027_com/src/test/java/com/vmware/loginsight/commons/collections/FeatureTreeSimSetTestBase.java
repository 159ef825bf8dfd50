/*
 * Shared fixtures for concurrent tests of the feature tree set: random entries, a string-based
 * entry type, set subclasses that count work, and random-number helpers. TestEntry builds a sorted
 * random feature array and takes a unique id from a static counter. It also tallies every distance
 * call, and every Double.MAX_VALUE result, in static counters. tweak derives a nearby entry by
 * replacing random features and rebuilding it through reflection. TestSimSet overrides the addLeaf
 * and newTree hooks to count leaves and nodes. All counters are static, so they accumulate across
 * instances and tests.
 */
package com.vmware.loginsight.commons.collections;

import com.vmware.loginsight.commons.ConcurrentTestingBase;
import com.vmware.loginsight.commons.StringUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.math.RandomUtils;

public class FeatureTreeSimSetTestBase extends ConcurrentTestingBase {
	protected static final int REPS = 1000, THREADS = 10;
	protected static final int MIN_FEATURES = 1, MAX_FEATURES = 10;
	protected static final double MAX_DIST = 0.4;
	protected static final double EPSILON = 1.E-5;
	protected static final int MAX_NODES = 100000;
	
	public FeatureTreeSimSetTestBase() {
		this(THREADS);
	}

	public FeatureTreeSimSetTestBase(int threads) {
        super(threads);
    }

	protected abstract static class TestEntry<F extends Comparable<F>> extends FeatureTreeSimSet.SortedArrayEntry<F> {
		private static AtomicInteger ID = new AtomicInteger(0);
		/**
		 * Equality and hashing rest on this id, so two entries with equal features stay distinct
		 * in the set and in leaf maps.
		 */
		private final int id = ID.getAndIncrement();
		public long getId() { return id; }
		
		protected TestEntry(Class<F> clazz) {
			this(clazz, randInt(MIN_FEATURES, MAX_FEATURES));
		}
		@SuppressWarnings("unchecked")
		protected TestEntry(Class<F> clazz, int n) {
			// The array passed up is the one stored as features, so the loop fills it in place,
			// and sorting then restores the ascending order that distance relies on.
			this((F[]) Array.newInstance(clazz, n));
			for (int i = 0; i < n; i++)
				features[i] = randomFeature();
			Arrays.sort(features);
		}
		protected TestEntry(F[] features) {
			super(features);
		}

		@Override public int hashCode() {
			return id;
		}
		@Override @SuppressWarnings ("rawtypes")
        public boolean equals(Object o) {
			return (o instanceof TestEntry) && id == ((TestEntry) o).id;
		}

		// TODO: this can (and probably should) be implemented as a copy constructor
		public <T extends TestEntry<F>> T tweak(Class<T> clazz, int ntweaks) {
			// copy features
			F[] features = this.features.clone();
			// Replaces ntweaks randomly chosen positions, which may repeat, so fewer features than
			// ntweaks can actually change. The clone leaves this entry's array untouched.
			for (int tweak = 0; tweak < ntweaks; tweak++)
				// tweak a random feature
				features[randInt(features.length)] = randomFeature();
			Arrays.sort(features);
			return instantiate(clazz, features);
		}
		
		private <T> T instantiate(Class<T> clazz, F[] features) {
			// Takes the first public constructor with a single array parameter, such as
			// StringEntry(Character[]); the new entry receives a fresh id.
			for (Constructor<?> constructor : clazz.getConstructors()) {
				if (constructor.getParameterTypes().length != 1) continue;
				if (!constructor.getParameterTypes()[0].isArray()) continue;
				try {
					@SuppressWarnings("unchecked")
					T entry = (T) constructor.newInstance(new Object[]{features});
					return entry;
				} catch (Exception e) {
					throw new RuntimeException("Can't tweak " + this + " -- invalid constructor: " + e, e);
				}
			}
			throw new RuntimeException("Can't tweak " + this + " -- missing constructor");
		}

		@Override
        public double distance(SimSet.Entry that, double maxDist) {
			double d = super.distance(that, maxDist);
			synchronized (TestEntry.class) {
				distancesCalculated++;
				// Double.MAX_VALUE is what distance returns for an empty side or early termination, so
				// this counter tallies those pruned comparisons.
				if (d == FeatureTreeSimSet.SortedArrayEntry.OVERESTIMATE) distancesOverestimated++;
			}
			return d;
		}
		
		protected abstract F randomFeature();
		
		public static long distancesCalculated = 0;
		public static long distancesOverestimated = 0;
	}

	
	protected static class StringEntry extends TestEntry<Character> {
		public StringEntry(Character[] features) {
			super(features);
		}
		public StringEntry() {
			super(Character.class);
		}
		public StringEntry(int n) {
			super(Character.class, n);
		}
		public StringEntry(String s) {
			// Fills the array handed to the super constructor with the string's characters and
			// then sorts it, so "cab" becomes the features a, b, c.
			this(new Character[s.length()]);
			for (int i = 0; i < features.length; i++)
				features[i] = s.charAt(i);
			Arrays.sort(features);
		}
		@Override
        public String toString() {
			return StringUtils.join(Arrays.asList(features), "");
		}
		@Override
        protected Character randomFeature() {
			return randomCharacter();
		}
		private static Character randomCharacter() {
			// Picks digit, uppercase or lowercase with equal odds, then a character inside that
			// range.
			switch(randInt(3)) {
			case 0: return (char) randInt('0', '9');
			case 1: return (char) randInt('A', 'Z');
			default: return (char) randInt('a', 'z');
			}
		}
	}

	protected static class TestSimSet<F extends Comparable<F>, E extends TestEntry<F>> extends FeatureTreeSimSet<F, E> {

		public TestSimSet() {
			// The default tree height here is 5, deeper than the set's own default of 3.
			this(5, MAX_NODES);
		}

		public TestSimSet(int maxHeight, int maxNodes) {
	        super(maxHeight, maxNodes);
        }

		@Override
		protected boolean addLeaf(Map<Long, E> leaves, E entry) {
			// Counted on every call, including calls that overwrite an existing id.
			treeLeaves++;
			return super.addLeaf(leaves, entry);
		}
		@Override
		protected FeatureTreeSimSet<F, E>.Tree newTree() {
			treeNodes++;
			return super.newTree();
		}

		public static long treeNodes = 0;
		public static long treeLeaves = 0;
	}

	protected static class StringSimSet extends TestSimSet<Character, StringEntry> {
		public StringSimSet() { }
		public StringSimSet(int maxHeight, int maxNodes) {
	        super(maxHeight, maxNodes);
        }
	}

	public static int randInt() {
		return RandomUtils.nextInt();
	}

	
	public static int randInt(int i) {
		return randInt() % i;
	}

	public static int randInt(int i, int j) {
		// Adds i to a value taken modulo j − i + 1, so randInt('0', '9') uses modulus 10.
		return i + randInt(j - i + 1);
	}
	
	public static boolean randBool(double p) {
		// True with probability p, by comparing p against a uniform double.
		return RandomUtils.nextDouble() < p;
	}
}
