/*
 * Builds two kinds of log query strings around a vMotion event, plus a character-escaping helper.
 * OpIdRetriever searches a time window before and after the event for the log line that starts a
 * VM migration, matched on the VM id and on whichever source or destination host details were
 * given. VMotionDetailRetriever searches a window around the event for the result lines of one
 * operation id. Both fill queryTemplate in two steps: String.format inserts a text-search
 * fragment, then StrSubstitutor replaces the ${...} placeholders, including any that the inserted
 * fragment brought in. Every builder value except opId is escaped through RegexUtil first.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents;

import com.vmware.loginsight.commons.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrSubstitutor;

public class LIVMotionDetailQuery {
    /**
     * The %s slot takes a text condition and goes before "as item0", so the text condition joins
     * the timestamp range; ${startTime} and ${endTime} are filled in afterwards.
     */
    private static final String queryTemplate = "SELECT item0 FROM timestamp >= ${startTime} AND timestamp <= ${endTime} %s as item0 ORDER BY item0.timestamp DESC";

    public static class OpIdRetriever {
        /**
         * The first %s becomes the source-host part and the second the destination-host part, as
         * getTextSearchFragment passes fromRegex before toRegex.
         */
        private static final String mainRegex = "vpxd-main.*info vpxd.*local-vc host.*migrate of poweredon vm.*\\(${vmId},.*%s.*%s";
        /**
         * The placeholders stay unresolved until build substitutes them, which happens after this
         * template has been formatted into mainRegex.
         */
        private static final String fromHostRegex = "on ${fromHostId} \\(${fromHostName}\\)";
        private static final String toHostRegex = "to ${toHostId} \\(${toHostName}\\)";
        /**
         * Stands in for a host part whose details are incomplete, so that part matches any text.
         */
        private static final String defaultRegex = ".*";
        private long timestamp;
        private String srcHostName;
        private String srcHostId;
        private String destHostName;
        private String destHostId;
        private String vmId;
        private String vcName;

        private OpIdRetriever() {}

        public static OpIdRetriever builder() {
            return new OpIdRetriever();
        }

        public OpIdRetriever timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public OpIdRetriever srcHostName(String name) {
            // Each string setter stores the RegexUtil-escaped value, so a host name such as esx-01
            // is stored as esx\-01 and matches itself literally inside the regex.
            this.srcHostName = RegexUtil.escapeSpecialCharacters(name);
            return this;
        }

        public OpIdRetriever srcHostId(String id) {
            this.srcHostId = RegexUtil.escapeSpecialCharacters(id);
            return this;
        }

        public OpIdRetriever destHostName(String name) {
            this.destHostName = RegexUtil.escapeSpecialCharacters(name);
            return this;
        }

        public OpIdRetriever destHostId(String id) {
            this.destHostId = RegexUtil.escapeSpecialCharacters(id);
            return this;
        }

        public OpIdRetriever vmId(String windsId) {
            this.vmId = RegexUtil.escapeSpecialCharacters(windsId);
            return this;
        }

        public OpIdRetriever vcName(String vcName) {
            this.vcName = RegexUtil.escapeSpecialCharacters(vcName);
            return this;
        }

        public String build() {
            String toRegex = toHostRegex;
            String fromRegex = fromHostRegex;
            // Search from 30 minutes before until 3 minutes after the timestamp, capped at now
            long startTime = timestamp - 1800000L;
            long endTime = Math.min(timestamp + 180000L, System.currentTimeMillis());

            Map<String,String> valuesMap = new HashMap<String,String>();
            valuesMap.put("startTime", String.valueOf(startTime));
            valuesMap.put("endTime", String.valueOf(endTime));
            valuesMap.put("vmId", vmId);
            // A side's host placeholders are added only when StringUtils.notEmpty accepts both its
            // id and its name; otherwise that side becomes the wildcard, so a half-filled side is
            // ignored rather than partly matched.
            if (!StringUtils.notEmpty(srcHostId) || !StringUtils.notEmpty(srcHostName)) {
                fromRegex = defaultRegex;
            } else {
                valuesMap.put("fromHostId", srcHostId);
                valuesMap.put("fromHostName", srcHostName);
            }

            if (!StringUtils.notEmpty(destHostId) || !StringUtils.notEmpty(destHostName)) {
                toRegex = defaultRegex;
            } else {
                valuesMap.put("toHostId", destHostId);
                valuesMap.put("toHostName", destHostName);
            }

            // At least one side must contribute real host details, or the query would match any
            // migration of the VM.
            if (defaultRegex.equalsIgnoreCase(toRegex) && defaultRegex.equalsIgnoreCase(fromRegex)) {
                throw new RuntimeException("Source and Destination host info not supplied");
            }

            // Formatting must come before substitution: the host templates carry their own ${...}
            // placeholders, and these are resolved only because they are already in the string
            // that StrSubstitutor processes.
            String formatted = String.format(queryTemplate, getTextSearchFragment(toRegex, fromRegex));
            StrSubstitutor strSubstitutor = new StrSubstitutor(valuesMap);
            return strSubstitutor.replace(formatted);
        }

        private String getTextSearchFragment(String toRegex, String fromRegex) {
            // The regex is wrapped in double quotes after text=~, which is why RegexUtil also
            // escapes the double-quote character.
            return "AND text=~\"" + String.format(mainRegex, fromRegex, toRegex) + "\"";
        }
    }

    public static class VMotionDetailRetriever {
        /**
         * Matches either the source-side or the destination-side result line (SrcVMotionResult or
         * DstVMotionResult) logged under the given operation id.
         */
        private static final String mainRegex = "vpxd-main.*info vpxd.*opId=${opId}\\].*(Src|Dst)VMotionResult:";
        private long timestamp;
        private String opId;

        private VMotionDetailRetriever() {}

        public static VMotionDetailRetriever builder(){
            return new VMotionDetailRetriever();
        }

        public VMotionDetailRetriever timestamp(long timestamp){
            this.timestamp = timestamp;
            return this;
        }

        public VMotionDetailRetriever opId(String opId){
            this.opId = opId;
            return this;
        }

        public String build(){
            String formatted = String.format(queryTemplate, getTextSearchFragment());
            // Search 5 minutes around the timestamp, capped at now
            long startTime = timestamp - 300000L;
            long endTime = Math.min(timestamp + 300000L, System.currentTimeMillis());
            Map<String,String> valuesMap = new HashMap<String,String>();
            valuesMap.put("startTime", String.valueOf(startTime));
            valuesMap.put("endTime", String.valueOf(endTime));
            valuesMap.put("opId", opId);
            StrSubstitutor strSubstitutor = new StrSubstitutor(valuesMap);
            return strSubstitutor.replace(formatted);
        }

        private String getTextSearchFragment(){
            return " AND text=~\"" + mainRegex + "\" ";
        }
    }

    public static class RegexUtil {
        /**
         * Holds the same 18 characters that isSpecialCharacter lists; the two must be kept in
         * step.
         */
        private static final Pattern SPECIAL_CHARACTERS_PATTERN = Pattern.compile("[+\\-!(){}\\[\\]^\"~*?:\\\\/|]");

        public static String escapeSpecialCharacters(String input) {
            // When no special character is present, the input is returned unchanged without
            // building a copy.
            if (SPECIAL_CHARACTERS_PATTERN.matcher(input).find()) {
                StringBuilder escapedString = new StringBuilder();
                for (char c : input.toCharArray()) {
                    if (isSpecialCharacter(c)) {
                        // Each special character gets one backslash in front of it, so a?b becomes
                        // a\?b and a\b becomes a\\b.
                        escapedString.append('\\').append(c);
                    } else {
                        escapedString.append(c);
                    }
                }
                return escapedString.toString();
            }
            return input;
        }

        private static boolean isSpecialCharacter(char c) {
            switch (c) {
                case '+':
                case '-':
                case '!':
                case '(':
                case ')':
                case '{':
                case '}':
                case '[':
                case ']':
                case '^':
                case '"':
                case '~':
                case '*':
                case '?':
                case ':':
                case '\\':
                case '/':
                case '|':
                    return true;
                default:
                    return false;
            }
        }
    }
}
