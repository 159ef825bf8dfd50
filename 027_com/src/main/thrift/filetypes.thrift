namespace java com.vmware.loginsight.commons.filetypes

// A file type's language as it crosses the wire: only its name (Language.fromTLanguage maps it back).
struct TLanguage {
  1: string name
}
