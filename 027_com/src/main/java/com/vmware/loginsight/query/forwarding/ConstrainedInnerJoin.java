package com.vmware.loginsight.query.forwarding;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * An inner join that is restricted by the number of elements it maintains in-memory and an expiration time
 * at which elements are removed from the join. The join is used to associate related log messages.
 * 
 * 
 * @param <T> Type of left-side of the tuples
 * @param <U> Type of right-side of the tuples
 */
public class ConstrainedInnerJoin<T, U> {
  /**
   * Each of the four caches is bounded on its own by size and write-time expiry. An entry or
   * translation that never meets its partner is dropped after 3 hours, or earlier once 10000 newer
   * entries crowd it out. These initializers call the overridable getters during construction, so
   * an override must not read subclass fields, which are still unset at that point.
   */
  private final Cache<String, T> leftEntries = Caffeine.newBuilder()
      .maximumSize(getCacheMaxSize())
      .expireAfterWrite(getCacheEntriesExpirationTimeMillis(), TimeUnit.MILLISECONDS)
      .build();
  private final Cache<String, U> rightEntries = Caffeine.newBuilder()
      .maximumSize(getCacheMaxSize())
      .expireAfterWrite(getCacheEntriesExpirationTimeMillis(), TimeUnit.MILLISECONDS)
      .build();
  private final Cache<String, String> leftToRightKeyTranslation = Caffeine.newBuilder()
      .maximumSize(getCacheMaxSize())
      .expireAfterWrite(getCacheEntriesExpirationTimeMillis(), TimeUnit.MILLISECONDS)
      .build();
  private final Cache<String, String> rightToLeftKeyTranslation = Caffeine.newBuilder()
      .maximumSize(getCacheMaxSize())
      .expireAfterWrite(getCacheEntriesExpirationTimeMillis(), TimeUnit.MILLISECONDS)
      .build();

  private static final long CACHE_ENTRIES_EXPIRATION_TIME_MILLIS = TimeUnit.HOURS.toMillis(3);
  private static final int CACHE_MAX_SIZE = 10000;

  /**
   * invalidateAll alone may leave eviction work pending. The cleUp calls below run that
   * maintenance now rather than on some later cache access.
   */
  public void cleanUp() {
    leftEntries.invalidateAll();
    rightEntries.invalidateAll();
    leftToRightKeyTranslation.invalidateAll();
    rightToLeftKeyTranslation.invalidateAll();

    //calling this to ensure immediate cleanup
    leftEntries.cleanUp();
    rightEntries.cleanUp();
    leftToRightKeyTranslation.cleanUp();
    rightToLeftKeyTranslation.cleanUp();
  }

  /**
   * Joins only when both entries are already waiting. In that case the translation itself is never
   * stored. Otherwise the key mapping is recorded both ways, and a later addLeft or addRight
   * completes the join.
   */
  public Optional<JoinedEntry> addTranslation(String leftKey, String rightKey) {
    T leftEntry = leftEntries.getIfPresent(leftKey);
    U rightEntry = rightEntries.getIfPresent(rightKey);

    if (leftEntry != null && rightEntry != null) { //an entry was pending for the other side
      leftEntries.invalidate(leftKey);
      rightEntries.invalidate(rightKey);
      return Optional.of(new JoinedEntry(leftKey, rightKey, leftEntry, rightEntry));
    } else { //waiting for other side
      leftToRightKeyTranslation.put(leftKey, rightKey);
      rightToLeftKeyTranslation.put(rightKey, leftKey);
      return Optional.empty();
    }
  }

  /**
   * A join needs both the translation and a waiting right entry. The translation and the right
   * entry are consumed, and the incoming left entry is never stored. Without a match the left
   * entry is cached, replacing any earlier entry under the same key.
   */
  public Optional<JoinedEntry> addLeft(String leftKey, T leftEntry) {
    String rightKey = leftToRightKeyTranslation.getIfPresent(leftKey);
    if (rightKey != null) { //a translation was added
      U rightEntry = rightEntries.getIfPresent(rightKey);
      if (rightEntry != null) { //an entry was pending for the other side
        leftToRightKeyTranslation.invalidate(leftKey);
        rightToLeftKeyTranslation.invalidate(rightKey);
        rightEntries.invalidate(rightKey);
        return Optional.of(new JoinedEntry(leftKey, rightKey, leftEntry, rightEntry));
      }
    }

    leftEntries.put(leftKey, leftEntry);
    return Optional.empty();
  }

  /**
   * Mirror of addLeft with the sides swapped. A match consumes the translation and the waiting
   * left entry; otherwise the right entry is cached under its key.
   */
  public Optional<JoinedEntry> addRight(String rightKey, U rightEntry) {
    String leftKey = rightToLeftKeyTranslation.getIfPresent(rightKey);
    if (leftKey != null) { //a translation was added
      T leftEntry = leftEntries.getIfPresent(leftKey);
      if (leftEntry != null) { //an entry was pending for the other side
        leftToRightKeyTranslation.invalidate(leftKey);
        rightToLeftKeyTranslation.invalidate(rightKey);
        leftEntries.invalidate(leftKey);
        return Optional.of(new JoinedEntry(leftKey, rightKey, leftEntry, rightEntry));
      }
    }

    rightEntries.put(rightKey, rightEntry);
    return Optional.empty();
  }

  protected long getCacheEntriesExpirationTimeMillis() {
    return CACHE_ENTRIES_EXPIRATION_TIME_MILLIS;
  }

  protected int getCacheMaxSize() {
    return CACHE_MAX_SIZE;
  }

  /**
   * Non-static inner class, so every instance is tied to the enclosing join and shares its T and
   * U.
   */
  public class JoinedEntry {
    private final String leftKey;
    private final String rightKey;
    private final T leftEntry;
    private final U rightEntry;

    public JoinedEntry(String leftKey, String rightKey, T leftEntry, U rightEntry) {
      this.leftKey = leftKey;
      this.rightKey = rightKey;
      this.leftEntry = leftEntry;
      this.rightEntry = rightEntry;
    }

    public String getLeftKey() {
      return leftKey;
    }

    public String getRightKey() {
      return rightKey;
    }

    public T getLeftEntry() {
      return leftEntry;
    }

    public U getRightEntry() {
      return rightEntry;
    }
  }
}
