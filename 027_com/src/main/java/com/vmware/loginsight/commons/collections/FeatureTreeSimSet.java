/*
 * Indexes set-like entries, each a sorted sequence of features, so that the nearest stored entry
 * within a Jaccard-style distance of a query can be found without comparing against every entry.
 * Entries are grouped into one Tree per entry length, and add and remove walk a trie whose edges
 * are features, placing the entry in several leaf maps keyed by its id. get visits only the
 * lengths that can fall within maxDist, closest first, and each Tree search follows matching
 * feature edges, pruning once too many query features have been skipped. A shared node counter is
 * raised by every Tree construction and lowered on pruning, and it caps growth through
 * CapacityExceededException. The trees map lock serializes adds and removes, and each node's
 * children map has its own lock.
 */
package com.vmware.loginsight.commons.collections;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.vmware.loginsight.commons.StringUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FeatureTreeSimSet<F, E extends FeatureTreeSimSet.DecomposableEntry<F>> extends AbstractSimSet<E> {

	public static final int DEFAULT_MAX_HEIGHT = 3;
	public static final int DEFAULT_MAX_NODES = 100000;
	private static final double EPSILON = 0.001;

	/**
	 * Features are read by position through get, and getId keys the leaf maps, so two entries with
	 * the same id replace each other in a leaf.
	 */
	public static interface DecomposableEntry<T> extends SimSet.Entry {
		public long getId();
		public int length();
		public T get(int i);
		@Override public int hashCode();
		@Override public boolean equals(Object o);
	}
	
	/**
	 * Features must be held in ascending order, because distance walks both arrays as a merge.
	 */
	public static abstract class SortedArrayEntry<T extends Comparable<T>> implements DecomposableEntry<T> {
		public static final double OVERESTIMATE = Double.MAX_VALUE;
		protected final T[] features;
		public SortedArrayEntry(T[] features) {
			this.features = features;
		}
		@Override public int length() {
			return features.length;
		}
		@Override public T get(int i) {
			return features[i];
		}
		/**
		 * Computes 1 minus matches over (matches plus mismatches) by merging the two sorted
		 * arrays. Equal elements count once as a match, the smaller element is skipped as a
		 * mismatch, and leftovers of either array are mismatches. Example: [a,b,c] against [b,c,d]
		 * gives 2 matches and 2 mismatches, so the result is 1 - 2/4 = 0.5. Returns
		 * Double.MAX_VALUE for an empty side or once mismatches pass the threshold.
		 */
		@Override
		@SuppressWarnings ("unchecked")
        public double distance(SimSet.Entry ethat, final double maxDist) {
			SortedArrayEntry<T> that = (SortedArrayEntry<T>) ethat;
			int l1 = length(), l2 = that.length();
			if (l1 == 0 || l2 == 0) return Double.MAX_VALUE;
			int mismatch = 0, match = 0;
			int i1 = 0, i2 = 0;
			
			// we'll continue improved early termination, i.e. terminate as soon as it becomes obvious 
			// that the sets can not be within some maxDist distance
			// this is true as soon as the number of mismatches exceeds (maxDist * (len1+len2))
			final int threshold = (int) (maxDist * (l1 + l2)); 
			// Pruning holds because l1 + l2 is at least the union size, so exceeding maxDist times
			// it already implies a distance above maxDist. With maxDist 0.4 and lengths 3 and 3,
			// the threshold is (int) 2.4 = 2.
			while (i1 < l1 && i2 < l2) {
				// compare 
				int c = get(i1).compareTo(that.get(i2));
				if (c == 0) {
					i1++; i2++;
					match++;
				} else {
					if (c > 0) 
						// get1 > get2 -> increment i2
						i2++;
					else
						// else increment i1
						i1++;
					mismatch++;
					// early termination
					if (mismatch > threshold) return Double.MAX_VALUE;
				}
			}
			// Features left in either array after the merge have no partner, so all of them count
			// as mismatches.
			mismatch += (l1 - i1) + (l2 - i2);
			// early termination
			if (mismatch > threshold) return Double.MAX_VALUE;
			double union = mismatch + match;
			return 1 - (match / union);
		}
	}

	/**
	 * This Tree maintains two map collections -- one contains the leaf nodes and 
	 * fixed at the max tree height.  The other is an associative array that maps 
	 * labels to nodes in a lower level.  As such, this is a trie-like structure
	 * with multiple labels per edge.
	 */
	@SuppressWarnings("synthetic-access")
    class Tree {
		/**
		 * Entries that end at this node, keyed by id. Searches read this map without holding any
		 * lock.
		 */
		protected final Map<Long, E> leaves = new ConcurrentHashMap<Long, E>();
		protected final Map<F, Tree> children = new HashMap<F, Tree>();
		
		@SuppressWarnings("cast")
        public Tree() throws CapacityExceededException {
			// allocate returns the count from before the increment. With maxNodes 2, constructions
			// seeing 0, 1 and 2 succeed, and the fourth sees 3 and throws.
			if ((int)allocate() > maxNodes) {
				deallocate();
				throw new CapacityExceededException(getNodeCount(), maxNodes);
			}
		}
		
		private int allocate() {
			return nodeCount.getAndIncrement();
		}
		
		private int deallocate() {
			return nodeCount.decrementAndGet();
		}
		
		/**
		 * @return true if this tree contains can be removed from it's parent.
		 */
		private boolean isEmpty() {
			// Recursive: a node counts as empty only if neither it nor any descendant holds
			// leaves. This is the test remove uses before pruning a child and releasing its count.
			if (!leaves.isEmpty()) return false;
			synchronized (children) {
				for (Tree child : children.values())
					if (!child.isEmpty()) return false;
			}
			return true;
		}
		
		@SuppressWarnings("synthetic-access")
		private boolean add(E entry) throws CapacityExceededException {
			return add(entry, 0);
		}
		
		@SuppressWarnings("synthetic-access")
		private boolean add(E entry, int depth) throws CapacityExceededException {
			boolean changed = false;
			
			final int length = entry.length();
			
			// if we're on the last level, it's a leaf node
			if (depth == length || depth >= maxHeight) {
				changed |= addLeaf(leaves, entry);
			} else {
				// otherwise, descend down until we are in a leaf
				for (; depth < length; depth++) {
					// get key
					F feature = entry.get(depth);
					
					// descend to child node
					Tree child = null;
					synchronized (children) {

						//Get or create node under writer lock (hopefully, on the way down we don't have to allocate memory very often).
						child = children.get(feature);
						// Creating a child can throw CapacityExceededException while the children
						// lock is held; newTree throws before put, so the map gains no new key.
						if (child == null) {
							children.put(feature, child = newTree());
						}
					}
					
					// The loop recurses once per remaining position, each time continuing after
					// that position, so one entry lands at many leaves. Example with features
					// a,b,c and maxHeight 2: leaves end up under a→b, a→c, b and c. changed is
					// true if any of those leaf puts was new.
					changed |= child.add(entry, depth + 1);
				}
			}
			
			return changed;
		}
		
		private boolean remove(DecomposableEntry<F> entry) {
			return remove(entry, 0);
		}
		
		
		private boolean remove(DecomposableEntry<F> entry, int depth) {
			boolean changed = false;

			final int length = entry.length();

			// if we're on the last level (or hit the max height), it's a leaf node
			if (depth == length || depth == maxHeight) {
				changed |= null != leaves.remove(entry.getId());		// do removal
			} else {
				// otherwise, descend down until we are in a leaf
				for (; depth < length; depth++) {
					// get key
					F feature = entry.get(depth);
					// descend to child node
					Tree child = null;
					synchronized (children) {
						child = children.get(feature);
					}
					if (child != null) {
						changed |= child.remove(entry, depth + 1);
						// A child with no leaves anywhere below it is unlinked under the lock, and
						// its node count is released.
						if (child.isEmpty()) {
							synchronized (children) {
								child.deallocate();
								children.remove(feature);
							}
						}
					}
				}
			}

			return changed;
		}
		
		private Pair<E, Double> get(E query, double maxDist) {
			return get(query, 0, 0, maxDist);
		}
		
		/**
		 * index is the next query position to try and matches counts the query features matched
		 * along this path, so index - matches is the number of query features skipped so far.
		 */
		private Pair<E, Double> get(E query, int index, int matches, double maxDist) {
			Pair<E, Double> best = null;
			
			// A node without children is where entries sit. An id hit returns distance 0;
			// otherwise every stored entry is compared, and the closest one within maxDist plus
			// EPSILON is kept.
			if (children.isEmpty()) {
				// if exact match, fast return
				E exact = leaves.get(query.getId());
				if (exact != null) return new Pair<E, Double>(exact, 0.0);
				// otherwise, have to do complex calculation
				for (E entry : leaves.values()) {
					double distance = entry.distance(query, maxDist);
					if (distance <= maxDist + EPSILON && (best == null || (best.getSecond() > distance))) {
						best = new Pair<E, Double>(entry, distance);
						// nothing can beat an exact match
						if (distance <= EPSILON)
							break;
					}
				}
				return best;
			}
		
			int length = query.length();
	
			// if we're at the "bottom" of the tree
			// continue down both paths as long as we haven't ended up with too many features in total.
			// the maximum size of two valid feature sets is bounded by (maxDist * (2*len - matches))
			
			// By construction, we know that the set at any leaf in the tree is not empty. 
			// (Otherwise the leaf could have been pruned at no cost.)
			// However, since tree construction stops creating children at maxHeight,
			// it is quite possible to exit with level < length.  If that is the case, we 
			// still want to try all of the paths. 
			if (index == length) {
				// With the query exhausted but deeper nodes present, every child is searched, as
				// long as skipped features stay within maxDist times (2·length − matches).
				// Example: length 4, matches 2 and maxDist 0.4 allow up to 0.4·6 = 2.4 skips.
				if ((index - matches) <= (maxDist * ((2 * length) - matches))) {
					synchronized (children) {
						for (Map.Entry<F, Tree> e : children.entrySet()) {
							Tree child = e.getValue();
							best = merge(best, child.get(query, index, matches, maxDist));
							if (best != null && best.getSecond() <= EPSILON)
								break;
						}
					}
				}
				return best;
			}
			
			// If we're looking at a subtree, we get the next label from the key we're searching for.
			// If we've matched/lined up enough labels, we attempt to find a node of the given label 
			// in the lower level. 
			
			boolean matched = false;
			// continue down the paths we haven't processed
			for (; index < length; index++) {
				// enforce max threshold -- if ever matched + remaining < maxDist * (len1 + len2) then we can terminate
				// there is no point even looking if there is no possible way to make the overall match

                if ((index - matches) > (maxDist * ((2 * length) - matches)))
	                break;
				
				// Only the child labelled with this query feature is followed. Passing over a
				// position without matching raises index - matches by one for the next iteration.
				F feature = query.get(index);
				Tree child = null;
				synchronized (children) {
					child = children.get(feature);				
				}
				if (child != null) {
					matched = true;
					// we have a matching feature add the best of these children
					best = merge(best, child.get(query, index + 1, matches + 1, maxDist));
					
					// we've found a match -- if we can't find anything better, stop here
					if (best != null && best.getSecond() <= EPSILON)
						break;
				}
			}
			
			
			// When no query feature had a child here, the search falls back to the exhausted-query
			// branch and scans all children while the bound still holds.
			if (!matched && (index - matches) <= (maxDist * ((2 * length) - matches)))
				best = get(query, length, matches, maxDist);
			
			return best;
		}
		
		/**
		 * Keeps the lower distance; on a tie the earlier result wins.
		 */
		private Pair<E, Double> merge(Pair<E, Double> best, Pair<E, Double> b) {
			if (best == null) return b;
			if (b == null) return best;
			return best.getSecond() > b.getSecond() ? b : best;
		}
		
		@Override
        public String toString() {
			return prettyPrint(0);
		}
		
		private String prettyPrint(int depth) {
			// The indentation is depth repetitions of two spaces.
			String tab = StringUtils.join(Iterables.limit(Iterables.cycle(new String[]{"  "}), depth), "");
			String str = "";
			
			str += tab + "{";
			boolean needNewline = false;
			if (!leaves.isEmpty()) {
				str += "leaves: " + StringUtils.join(leaves.values());
				needNewline = true;
			}
			synchronized (children) {
				for (F feature : children.keySet()) {
					if (needNewline) str += "\n" + tab + " ";
					str += "child " + feature + ":\n" + children.get(feature).prettyPrint(depth + 1);
					needNewline = true;
				}
			}
			str += "}";
			
			return str;
		}
	}
	
	
	/**
	 * Counts entries whose add reported a change and whose remove succeeded.
	 */
	private final AtomicInteger size = new AtomicInteger(0);
	/**
	 * One Tree per entry length. add and remove hold this map's monitor for the whole tree update.
	 */
	private final Map<Integer,Tree> trees = new HashMap<Integer, Tree>();
    private final int maxHeight;
    private final int maxNodes;

    /**
     * Counts live Tree nodes across all lengths and is compared against maxNodes on each
     * construction.
     */
    private final AtomicInteger nodeCount = new AtomicInteger(0);

	
	public FeatureTreeSimSet() {
		this(DEFAULT_MAX_HEIGHT, DEFAULT_MAX_NODES);
	}

	public FeatureTreeSimSet( int maxHeight, int maxNodes ) {
        super();
        this.maxHeight = maxHeight;
        this.maxNodes = maxNodes;
    }

	
	@Override
    public int size() {
		return size.get();
	}
	
    public int getNodeCount() {
		return nodeCount.get();
	}
	
    
    /**
     * Unchecked, so it propagates out of add. It carries the node count at the moment of failure
     * and the cap.
     */
    public static class CapacityExceededException extends RuntimeException {
    	private final int nodeCount;
    	private final int maxNodes;
        private static final long serialVersionUID = 1L;
    	public CapacityExceededException(int nodeCount, int maxNodes) {
    		super();
    		this.nodeCount = nodeCount;
    		this.maxNodes = maxNodes;
    	}
    	public int getNodeCount() { return nodeCount; }
    	public int getMaxNodes() { return maxNodes; }
    };

    @Override
    public boolean add(E entry) throws IllegalArgumentException, CapacityExceededException {
		// Null and empty entries are rejected: an empty entry has no features to index, and
		// distance treats it as infinitely far.
		if(entry == null || entry.length() == 0)
			throw new IllegalArgumentException();
		final int length = entry.length();
		Tree tree = null;
		boolean changed = false;
		synchronized (trees) {
			tree = trees.get(length);
			if (tree == null) {
				trees.put(length, tree = newTree());
			}
			try {
				changed = tree.add(entry);
			} catch (CapacityExceededException e) {
				tree.remove(entry);
				throw e;
			}
		}
		// size grows only if at least one leaf had no prior entry with this id. Re-adding an
		// existing id replaces the stored entry without growing size.
		if (changed)
			size.incrementAndGet();
		return changed;
	}


	@Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object object) {
		boolean changed = false;
		if (object instanceof FeatureTreeSimSet.DecomposableEntry) {
			E entry = (E) object;
			Tree tree = null;
			final int length = entry.length();
			synchronized (trees) {
				tree = trees.get(length);
				if (tree != null) {
					changed = tree.remove(entry);
					// A length bucket emptied by the removal is dropped, and the count for its
					// root is released.
					if (tree.isEmpty()) {
						tree.deallocate();
						trees.remove(length);
					}
				}
			}
			if (changed)
				size.decrementAndGet();
		}
		return changed;
	}


	@Override
    public Optional<E> get(E query, double maxDist) throws IllegalArgumentException {
		if(query == null || query.length() == 0)
			throw new IllegalArgumentException();

		Pair<E, Double> best = null;
		
		int q = query.length();
		for (Integer length : getLengths(q, maxDist)) {

			// Null slots are unused array positions. The break stops the loop once |q − length|/(q
			// + length), the least distance any entry of this length can have, is no smaller than
			// the current best.
			if (length == null) continue;
			// if our "best" match gets is good enough (better than even the 
			// absolutely minimum possible distance for this leg of the loop)
			// then we'll stop here. 
			if (best != null && Math.abs(q - length) >= best.getSecond() * (q + length))
				break;
			
			Tree tree = null;
			synchronized (trees) {
				tree = trees.get(length);
			}
		
			if (tree == null) continue;
		
			Pair<E, Double> b = tree.get(query, maxDist);
			if (b != null) {
				// Tree results can reach maxDist plus EPSILON, so maxDist is checked again
				// exactly. A distance of 0.001 or less ends the search.
				if (b.getSecond() <= maxDist && (best == null || b.getSecond() < best.getSecond())) {
					best = b;
					if (best.getSecond() <= EPSILON)
						break;
				}
			}
		}
		
		return best == null ? Optional.<E> absent() : Optional.<E> of(best.getFirst());
	}
	
	
	/**
	 * Keeps lengths e with |q − e| ≤ maxDist·(q + e), because an e-feature set differs from a
	 * q-feature set in at least |q − e| elements out of at most q + e. Example: q 5 with maxDist
	 * 0.4 keeps 3 through 11 and drops 2 and 12. The array has trees.size() slots, and only the
	 * first i are filled and sorted nearest first.
	 */
	protected Integer[] getLengths(final int q, final double maxDist) {
		Integer[] lengths = null; 
		int i = 0;
		synchronized (trees) {
			lengths = new Integer[trees.size()];
			for (int e : trees.keySet())
				if (Math.abs(q - e) <= maxDist * (q + e))
					lengths[i++] = e;
		}
		Arrays.sort(lengths, 0, i, new Comparator<Integer>() {
			@Override public int compare(Integer l1, Integer l2) {
				final int a1 = Math.abs(l1-q), a2 = Math.abs(l2-q);
				return a1 == a2 ? 0 : a1 > a2 ? 1 : -1;
			}});
		return lengths;
	}


	/**
	 * Hook for leaf insertion. Returns true only when the id was absent; a duplicate id overwrites
	 * the stored entry.
	 */
	protected boolean addLeaf(Map<Long, E> leaves, E entry) {
		return leaves.put(entry.getId(), entry) == null;
	}


	/**
	 * Every Tree creation goes through this hook, which TestSimSet overrides to count nodes.
	 */
	protected Tree newTree() {
		return new Tree();
	}

	
	@Override
    public String toString() {
		return prettyPrint(0);
	}
	
	private String prettyPrint(int depth) {
		String tab = StringUtils.join(Iterables.limit(Iterables.cycle(new String[]{"  "}), depth), "");
		String str = "";
		
		str += tab + "{";
		boolean needNewline = false;
		synchronized (trees) {
			for (int length : trees.keySet()) {
				if (needNewline) str += "\n" + tab + " ";
				str += "length " + length + ":\n" + trees.get(length).prettyPrint(depth + 1);
				needNewline = true;
			}
		}
		str += "}";
		
		return str;
	}
}
