// Entry of the top-elements store file (analytics.collections.TopElementsStore).
namespace java com.vmware.loginsight.analytics.collections

struct TTopElementsStoreEntry {
  1: string data
  2: i32 weight
}
