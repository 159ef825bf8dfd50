namespace java com.vmware.loginsight.commons.exceptions

enum TServiceExceptionType {
  EXCEPTION = 0
  AUTHENTICATION_EXCEPTION = 1
  DATABASE_EXCEPTION = 2
  FILE_ALREADY_EXISTS_EXCEPTION = 3
  FILE_NOT_FOUND_EXCEPTION = 4
  ILLEGAL_ARGUMENT_EXCEPTION = 5
  NOT_FOUND_EXCEPTION = 6
  NO_RESULTS_IN_DB_EXCEPTION = 7
}

exception TServiceException {
  1: TServiceExceptionType type
  2: string message
  3: optional string stringStackTrace
}
