/*
 * Gives each query error a numeric code and turns integers back into constants. It maps a few
 * constants to HTTP response codes and serializes each one as a lowercased package-plus-constant
 * string.
 */
package com.vmware.loginsight.api.errors.query;

import com.fasterxml.jackson.annotation.JsonValue;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;

import java.util.Optional;

public enum QueryError {
  ALREADY_CANCELLED(1),
  QUERY_SYNTAX_ERROR(2),
  REQUEST_TOKEN_UNKNOWN(3),
  REQUEST_TOKEN_ALREADY_EXISTS(4),
  WORKER_UNAVAILBLE(5),
  INVALID_LICENSE(6),
  CLIENT_STUBS_NOT_INITIALZED(7),
  IO_ERROR(8),
  TRUNCATED_GROUPS(9),
  TRUNCATED_EXPORT(10),
  REGEX_TIMEOUT(11),
  FIELD_EXTRACTION_TIMEOUT(12),
  ESTIMATED_RESULT(13),
  INVALID_INDEX_BUCKET(14),
  PLUGIN_INVOKE_ERROR(15),
  REQUEST_REJECTED(16),
  MAINTENANCE_NODES(17),
  SEARCH_OWNER_UNAVAILABLE(18),
  UNKNOWN(127);

  /**
   * Codes 1 to 18 run in declaration order, with UNKNOWN at 127. They must stay unique, since
   * fromInt returns the first declared match.
   */
  public final int code;

  QueryError(int c) {
    this.code = c;
  }

  /**
   * Scans values() in order. fromInt(11) returns REGEX_TIMEOUT, while an unmatched value such as 0
   * or 200 falls back to UNKNOWN, as 127 also does.
   */
  public static QueryError fromInt(int c) {
    for (QueryError e : values()) {
      if (e.code == c) {
        return e;
      }
    }
    return UNKNOWN;
  }

  /**
   * Only six constants get a response code: QUERY_SYNTAX_ERROR gives BAD_REQUEST and
   * SEARCH_OWNER_UNAVAILABLE gives INTERNAL_ERROR, for example. All others, UNKNOWN included,
   * return an empty Optional.
   */
  public Optional<HttpResponseCode> criticalErrorResponseCode() {
    switch (this) {
      case ALREADY_CANCELLED:
        return Optional.of(HttpResponseCode.CONFLICT);
      case QUERY_SYNTAX_ERROR:
        return Optional.of(HttpResponseCode.BAD_REQUEST);
      case REQUEST_TOKEN_UNKNOWN:
        return Optional.of(HttpResponseCode.BAD_REQUEST);
      case REQUEST_TOKEN_ALREADY_EXISTS:
        return Optional.of(HttpResponseCode.BAD_REQUEST);
      case INVALID_LICENSE:
        return Optional.of(HttpResponseCode.FORBIDDEN);
      case SEARCH_OWNER_UNAVAILABLE:
        return Optional.of(HttpResponseCode.INTERNAL_ERROR);
      default:
        return Optional.empty();
    }
  }

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", QueryError.class.getPackage().getName(), this.toString()).toLowerCase();
  }

  public static final String DEFAULT_ERROR_MESSAGE = "Query returned with errors.";
}
