namespace java com.vmware.loginsight.commons.parsedlog

enum FieldType {
  STRING = 0
  INT = 1
  FLOAT = 2
  VERSION = 3
}

enum FieldFlag {
  DEFAULT = 0
  INDEX = 1
}

struct LogField {
  1: FieldType type
  2: string value
  3: FieldFlag flag
  4: i32 startPosition
}

struct MessageField {
  1: string name
  2: optional string content
  3: optional i32 startPosition
  4: optional i32 length
}

struct LogMessage {
  1: i64 timestamp
  2: string originalText
  3: map<string, LogField> fields
  4: optional list<MessageField> regexFields
  5: optional list<MessageField> additionalExtractedFields
  6: optional list<MessageField> nonIndexedFields
  7: optional map<string, string> relatedUrls
  8: optional string incomingAddress
}

struct LogSection {
  1: map<string, LogField> attributes
  2: list<LogMessage> messages
}

struct LogUnit {
  1: map<string, LogField> attributes
  2: list<LogSection> sections
}
