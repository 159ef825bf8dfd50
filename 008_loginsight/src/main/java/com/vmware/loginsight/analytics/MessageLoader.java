/*
 * Fills in message content for a list of message locations by reading each one from the repository
 * reader, with optional alias rewriting and optional lower-casing of field names. Entries are
 * changed in place: the reader callback stores the timestamp and the processed message on each
 * entry, and loadToArray then copies the contents out in list order. When a read fails with
 * IOException, the loader's own bucket is checked with the validator. An invalid bucket raises
 * InvalidBucketException; otherwise the entry gets the shared empty message. A second path reads
 * from an already decompressed segment and passes the processed message to a caller callback.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.analytics.alias.AliasQueryMutator;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogMessageUtility;
import com.vmware.loginsight.ingestion.InvalidBucketException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.RepositoryReader;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.logging.log4j.Logger;

public class MessageLoader {
  private static final Logger logger = CustomLogger.getLogger(MessageLoader.class);

  private final RepositoryReader repoReader;
  public final BucketId bucketId;

  public RepositoryReader getRepoReader() {
    return this.repoReader;
  }
  
  public BucketId getBucketId(){
	  return this.bucketId;
  }
  
  private final IndexBucketValidator bucketValidator;
  private final AliasQueryMutator aliasQueryMutator;

  public MessageLoader(RepositoryReader repoReader, BucketId bucketId, IndexBucketValidator bucketValidator,
                       AliasQueryMutator aliasQueryMutator) {
    this.repoReader = repoReader;
    this.bucketId = bucketId;
    this.bucketValidator = bucketValidator;
    this.aliasQueryMutator = aliasQueryMutator;
  }

  /**
   * Same as loadToArray with lower-casing off: field names keep their case, but aliasing still
   * applies.
   */
  public LogMessage[] load(List<MessageIdTimestamp> ids) throws InvalidBucketException {
    return loadToArray(ids, false);
  }

  /**
   * Runs the in-place load first, so each array slot i holds the content of ids.get(i), index for
   * index.
   */
  public LogMessage[] loadToArray(List<MessageIdTimestamp> ids, boolean lowerCaseFieldNames) throws InvalidBucketException {
    load(ids, lowerCaseFieldNames);
    LogMessage msgs[] = new LogMessage[ids.size()];
    for (int i=0; i<msgs.length; i++) {
      msgs[i] = ids.get(i).getMsgContent();
    }
    return msgs;
  }

  /**
   * Entries are read one at a time. An InvalidBucketException stops the loop and leaves later
   * entries unfilled.
   */
  public void load(List<MessageIdTimestamp> ids, boolean lowerCaseFieldNames) throws InvalidBucketException {
    for (int i=0; i<ids.size(); i++) {
      MessageIdTimestamp m = ids.get(i);
      try {
        repoReader.getMessage(m.getBucketId(), m.getSegOffset(), m.getMsgId(), (message) -> {
          m.setTimestamp(message.getTimestamp());
          // Aliasing runs before lower-casing, so alias rewrites see field names in their original
          // case.
          m.setMsgContent((lowerCaseFieldNames)? lowerCaseFields(aliasFields(message)): aliasFields(message));
          return true;
        });
      } catch (IOException e) {
        logger.info(String.format("IOException loading message from bucket %s, segment %d, msg %d",
            m.getBucketId(), m.getSegOffset(), m.getMsgId()));
        // With a null validator, every IOException is treated as a missing message rather than a
        // bad bucket.
        if (bucketValidator != null && !bucketValidator.isValidBucket(bucketId)) {
          throw new InvalidBucketException("Bucket " + bucketId + " is invalid", e);
        } else {
          // The message was probably removed, so return an empty message.

          m.setMsgContent(emptyMessage());

        }
      }
    }
  }

  /**
   * Returns the same instance when no name changes: {"host","app"} comes back as is, while
   * {"Host"} yields a shallow copy with fields {"host"}. If two keys differ only in case, such as
   * "Host" and "host", the one iterated last keeps the lowered key.
   */
  private LogMessage lowerCaseFields(LogMessage m) {
    if (!m.isSetFields()) {
      return m;
    } else {
      Map<String, LogField> lowered = new TinyMap<>();
      boolean modified = false;

      for (Map.Entry<String, LogField> f: m.getFields().entrySet()) {
        String k = f.getKey().toLowerCase();
        modified |= !k.equals(f.getKey());
        lowered.put(k, f.getValue());
      }

      if (!modified) {
        return m;
      } else {
        return LogMessageUtility.shallowCopy(m).setFields(lowered);
      }
    }
  }

  /**
   * A null mutator passes messages through unchanged.
   */
  private LogMessage aliasFields(LogMessage m) {
    if (this.aliasQueryMutator != null) {
      return this.aliasQueryMutator.rewriteLogMessage(m);
    } else {
      return m;
    }
  }

  public AliasQueryMutator getAliasQueryMutator() {
    return aliasQueryMutator;
  }

  @SneakyThrows
  public boolean loadWithLowerFieldNamesFromSegment(RepositoryReader.DecompressedSegment seg, long segment, int msgId, IMessageCallback callback) throws IOException {
    try {
      // Unlike load, this path always lower-cases after aliasing, and it has no empty-message
      // fallback: if the bucket is still valid, the IOException is rethrown as is.
      return repoReader.getMessageFromSegment(seg, bucketId, segment, msgId, (m) -> callback.onMessage(lowerCaseFields(aliasFields(m))));
    } catch (IOException e) {
      throw (bucketValidator != null && !bucketValidator.isValidBucket(bucketId))?
          new InvalidBucketException("Bucket " + bucketId + " is invalid.", e): e;
    }
  }

  public interface IMessageCallback {
    boolean onMessage(LogMessage message) throws IOException;
  }

  protected static final String MISSING_MESSAGE_CONTENT = null;
  /**
   * Every missing message receives this one instance, with null original text and an empty field
   * map.
   */
  protected static final LogMessage MISSING_LOG_MESSAGE = new LogMessage()
      .setOriginalText(MISSING_MESSAGE_CONTENT)
      .setFields(new TinyMap<>());

  public static LogMessage emptyMessage() {
    return MISSING_LOG_MESSAGE;
  }
}
