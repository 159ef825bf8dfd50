package com.vmware.loginsight.analytics.collections;

import com.vmware.loginsight.commons.thrift.FileThriftDeserializer;
import com.vmware.loginsight.commons.thrift.FileThriftSerializer;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.PriorityQueue;

/**
 * Maintains a list of top 'k' elements in a concurrent environment
 * <p>
 * Provides a thread-safe function to add elements to the 'k' most frequent elements. The elements can then be read back
 * in an ordered manner.
 */
public class TopElementsStore<T extends Stringable> {
  private static final Logger logger = CustomLogger.getLogger(TopElementsStore.class);

  /**
   * The store holds at most k * MAX_ELEMENTS_FACTOR entries. With k = 5, adding a 51st distinct
   * entry triggers a prune back down to 46.
   */
  protected static final int MAX_ELEMENTS_FACTOR = 10;
  protected static final int AGE_REDUCTION_FACTOR = 2;
  protected static final int INITIATE_AGING_AT_FACTOR = 5;
  // a weight multiplier to ensure smooth aging
  // 0 : (empty slot) - N - 1 : (reserved for aging) - N*32 : (actual weight)
  protected static final int WEIGHT_MULTIPLIER = 32;

  private final String storeName;
  private final T builder;
  private final int k;
  private final List<String> members; // keeps track of the current list of elements in store
  private final Map<String, Integer> weights; // a hash of the current weights for our keys
  private final Object weightsMutex; // needed to make all operations atomic
  private int initiateAgingAtFactor; // the count after which aging will start kicking in (to handle skew data)
  private int totalElementsAdded;

  /**
   * Creates a new instance
   *
   * @param builder the definition of the element stored in the store. Can be used to parse elements stored as a string.
   * @param k       the top 'k' elements to track
   */
  public TopElementsStore(String storeName, T builder, int k) {
    if (k < 1) {
      throw new IllegalArgumentException("k must be at least 1");
    }
    this.storeName = storeName;
    this.builder = builder;
    this.k = k;
    this.members = new LinkedList<>();
    this.weights = new HashMap<>();
    this.weightsMutex = new Object();
    // A value of -1 keeps automatic aging off until initiateAutoAging sets a factor above 1.
    this.initiateAgingAtFactor = -1;
    this.totalElementsAdded = 0;
  }

  /**
   * Initiates aging with a default factor
   */
  public void initiateAutoAging() {
    initiateAutoAging(INITIATE_AGING_AT_FACTOR);
  }

  /**
   * Initiates aging after a factor of total elements added
   *
   * @param factor initiates aging every k*MAX_ELEMENTS_FACTOR*factor element adds
   */
  public void initiateAutoAging(int factor) {
    if (factor <= 1) {
      throw new IllegalArgumentException("Aging factor should be > 1");
    }
    this.initiateAgingAtFactor = factor;
  }

  /**
   * Ages elements by reducing the weights by a given factor
   * <p>
   * Elements with reduced weight not greater than 1 are aged out of the store.
   *
   * @param factor the factor by which to reduce existing weights
   */
  public void ageElements(int factor) {
    if (factor <= 1) {
      throw new IllegalArgumentException("Reduction factor should be > 1");
    }
    // Java monitors are reentrant, so add can call this while it already holds weightsMutex.
    synchronized (weightsMutex) {
      Iterator<String> mIter = members.iterator();
      while (mIter.hasNext()) {
        String elem = mIter.next();
        // Take an element added once with weight 1, so it is stored as 32, and age it by a factor
        // of 2. It survives four agings (16, 8, 4, 2) and is dropped on the fifth, when it reaches
        // 1.
        int weight = weights.get(elem) / factor;
        if (weight > 1) {
          weights.put(elem, weight);
        } else {
          weights.remove(elem);
          mIter.remove();
        }
      }
    }
  }

  /**
   * @return the total number of elements currently maintained in the store
   */
  public int getTotalElements() {
    synchronized (weightsMutex) {
      return weights.size();
    }
  }

  /**
   * Adds the given element to the store with default weight
   */
  public void add(T elem) {
    add(elem, 1);
  }

  /**
   * Adds the given element to the store with a given weight
   * <p>
   * If the element already exists, its weight will be updated
   */
  public void add(T elem, int weight) {
    String s = elem.toString();
    synchronized (weightsMutex) {
      totalElementsAdded++;
      // perform aging every k * MAX_ELEMENTS_FACTOR * initiateAgingAtFactor adds
      if (initiateAgingAtFactor > 1 && (totalElementsAdded % (k * MAX_ELEMENTS_FACTOR * initiateAgingAtFactor)) == 0) {
        ageElements(AGE_REDUCTION_FACTOR);
      }
      // members must list exactly the keys of weights, so a key is appended only when no weight
      // was recorded for it.
      int currWeight = (weights.containsKey(s) ? weights.get(s) : 0);
      weights.put(s, currWeight + (weight * WEIGHT_MULTIPLIER)); // add the weight
      if (currWeight == 0) {
        members.add(s);
      }
      // if we are beyond the max limit, prune the bottom k
      if (weights.size() > (k * MAX_ELEMENTS_FACTOR)) {
        pruneBottomKElements();
      }
    }
  }

  /**
   * Prunes the bottom k elements to keep the maintained list size within bounds
   * <p>
   * NOTE: this method has to be called in a mutex context
   */
  private void pruneBottomKElements() {
    // Ascending mode keeps the k lowest weights, and Integer.MAX_VALUE lets every one of them pass
    // the filter.
    List<T> bottomK = getTopElementsInOrder(false, Integer.MAX_VALUE);
    for (T elem : bottomK) {
      weights.remove(elem.toString());
      // LinkedList removal scans the list, so each prune costs time linear in the store size.
      members.remove(elem.toString());
    }
  }

  /**
   * An internal priority queue for the top 'k' elements based on the weight
   * <p>
   * Used inside getTopElementsInOrder
   */
  private class TopElementsQueue extends PriorityQueue<String> {
    private final boolean inDescendingOrder;

    public TopElementsQueue(boolean inDescendingOrder) {
      super(k);
      this.inDescendingOrder = inDescendingOrder;
    }

    /**
     * Lucene's queue evicts and pops whichever element lessThan ranks least. Descending mode ranks
     * lower weights as least, so the k heaviest are kept; ascending mode does the reverse.
     */
    @Override
    protected boolean lessThan(String first, String second) {
      if (inDescendingOrder) {
        return weights.get(first) < weights.get(second);
      } else {
        return weights.get(second) < weights.get(first);
      }
    }
  }

  /**
   * Returns the members in the store as a list in the order specified
   *
   * @param inDescendingOrder whether the members are in the top k of descending or ascending order
   * @param filterLimit       elements with weights below (for descending) or above (for ascending) this value will not
   *                          be added to the list
   * @return the ordered list of elements
   */
  private List<T> getTopElementsInOrder(boolean inDescendingOrder, int filterLimit) {
    // Callers must hold weightsMutex, because the queue reads weights during every insert and pop.
    PriorityQueue<String> pq = new TopElementsQueue(inDescendingOrder);
    for (String elem : members) {
      pq.insertWithOverflow(elem);
    }
    int size = pq.size();
    List<T> topElements = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      String elem = pq.pop();
      int weight = weights.get(elem);
      // The filter applies after the k entries are chosen, so fewer than k may be returned.
      if (inDescendingOrder && weight >= filterLimit || !inDescendingOrder && weight <= filterLimit) {
        // This unchecked cast holds only if builder.constructFromString returns an instance of T.
        topElements.add(0, (T) builder.constructFromString(elem));
      }
    }
    return topElements;
  }

  /**
   * Gets the top k elements in descending order
   */
  public List<T> getTopElements() {
    synchronized (weightsMutex) {
      return getTopElementsInOrder(true, Integer.MIN_VALUE);
    }
  }

  /**
   * Gets the top elements (<= k elements) that have a weight greater than or equal to the given value
   *
   * @param minWeight elements with weight less than this value are excluded from the returned list
   */
  public List<T> getTopElements(int minWeight) {
    synchronized (weightsMutex) {
      // Callers pass weights in add units; for example, minWeight 3 is compared against an
      // internal 96.
      return getTopElementsInOrder(true, minWeight * WEIGHT_MULTIPLIER);
    }
  }

  /**
   * Gets the top elements along with their weights in descending order of their weights
   * <p>
   * Will return an ordered map containing the top k elements
   */
  public Map<T, Integer> getTopElementsWithWeights() {
    synchronized (weightsMutex) {
      List<T> topValues = getTopElementsInOrder(true, Integer.MIN_VALUE);
      Map<T, Integer> results = new LinkedHashMap<>(topValues.size());
      for (T elem : topValues) {
        // Reported weights are the internal ones: a single add of weight 1 shows as 32, and each
        // default aging halves it.
        results.put(elem, weights.get(elem.toString()));
      }
      return results;
    }
  }

  /**
   * Persists all elements and their weights to disk for recovery over a crash
   */
  public void persistToDisk(File file) {
    synchronized (weightsMutex) {
      FileThriftSerializer<TTopElementsStoreEntry> serializer = null;
      try {
        serializer = new FileThriftSerializer<>(file);
        // Raw internal weights are written, so loadFromDisk restores them without rescaling. I/O
        // failures are logged, not thrown.
        for (String elem : weights.keySet()) {
          TTopElementsStoreEntry entry = new TTopElementsStoreEntry(elem, weights.get(elem));
          serializer.serialize(entry);
        }
      } catch (IOException e) {
        logger.error("Could not save to checkpoint file [" + file + "] for top elements store: " + storeName, e);
      } finally {
        if (serializer != null) {
          try {
            serializer.close();
          } catch (IOException e) {
            logger.warn("Could not close checkpoint file for store: " + storeName, e);
          }
        }
      }
    }
  }

  /**
   * Loads top elements back from disk for recovery from a crash.
   */
  public void loadFromDisk(File file) {
    synchronized (weightsMutex) {
      // Clearing comes first, so a missing file leaves the store empty. A failed read keeps only
      // the entries read before the failure.
      weights.clear();
      members.clear();
      FileThriftDeserializer<TTopElementsStoreEntry> deserializer = null;
      try {
        deserializer = new FileThriftDeserializer<>(file, TTopElementsStoreEntry.class);
        TTopElementsStoreEntry entry = null;
        while ((entry = deserializer.next()) != null) {
          // The size bound is not checked here, so an oversized file is pruned only on the next
          // add. totalElementsAdded is untouched, so the aging schedule keeps its count.
          members.add(entry.getData());
          weights.put(entry.getData(), entry.getWeight());
        }
      } catch (FileNotFoundException e) {
        logger.warn("Checkpoint file for top elements store [" + storeName + "] not found. Running for first time?");
      } catch (IOException e) {
        logger.error("Could not load top elements for store [" + storeName + "] from disk", e);
      } finally {
        if (deserializer != null) {
          try {
            deserializer.close();
          } catch (IOException e) {
            logger.warn("Could not close checkpoint file for store: " + storeName, e);
          }
        }
      }
    }
  }
}
