namespace java com.vmware.loginsight.commons

struct BucketId {
  1: string uuid
  2: i64 createTime
}

// Built from the hand-kept commons/TimeRange.java, whose fields are named from and to; "from" is
// a reserved word of the IDL, so the names here differ while ids and types match.
struct TimeRange {
  1: i64 fromTime
  2: i64 toTime
}

// "end" is a reserved word of the IDL; the capital E keeps getEnd/setEnd.
struct TRange {
  1: i32 start
  2: i32 End
}
