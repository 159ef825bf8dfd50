/*
 * Test support that holds one inline logparser XML configuration and turns it into a
 * ParserConfigReader. The parser elements map file-name regexes to an entry and, optionally, an
 * event grouping. The event elements decide where one event ends and the next begins. The entry
 * elements define how fields are extracted from each event. Together these cover single-line
 * syslog, multi-line kernel events, a catch-all sink, and nested sub-parsers.
 */
package com.vmware.loginsight.logparser;

import java.io.IOException;
import java.io.StringReader;

import javax.naming.InvalidNameException;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Subclasses call getConfig to obtain a reader built from configString, so they need no
 * configuration files on disk.
 */
public class LogParserTestBase {

    /**
     * Events default to line-per-event, where every line starts a new event. In kern-event, a line
     * matching "] " followed by a non-space starts an event, and a line with "]" followed by two
     * spaces joins the previous one. The syslog entry maps groups 1 to 3 to the date, systemID and
     * message, and also copies fields and sets section and log attributes. In live-syslog, the
     * ordered firstMatch regexes end in a ^.*$ fallback, so any line still gets a hostname copied
     * from the source path. Its captured remainder is parsed further by syslog-contents into
     * appname and procid.
     */
    protected static String configString = "<logparser default-event='line-per-event' default-entry='syslog'>" +

    "  <parser entry='syslog'>" +
    "    <pattern value='syslog.*(.log)?$'/>" +
    "  </parser>" +
    "  <parser entry='live-syslog'>" +
    "    <pattern value='liveSyslog.*(.log)?$'/>" +
    "  </parser>" +
    "  <parser event='kern-event' entry='kern'>" +
    "    <pattern value='kern(.log)?$'/>" +
    "  </parser>" +
    "  <parser entry='sink'>" +
    "    <pattern value='sink'/>" +
    "  </parser>" +
    "  <event name='line-per-event'>" +
    "    <newEvent regex='^.*$'/>" +
    "  </event>" +
    "  <event name='kern-event'>" +
    "    <newEvent regex='^.*\\] [^ ]'/>" +
    "    <withPrev regex='^.*\\]  '/>" +
    "  </event>" +
    "  <entry name='default-entry'>" +
    "    <parser name='LogEntry'>" +
    "      <regex pattern='^.*'/>" +
    "    </parser>" +
    "  </entry>" +
    "  <entry name='syslog'>" +
    "    <date format='MMM dd HH:mm:ss' defaultYear='2008'/>" +
    "    <parser name='LogEntry'>" +
    "      <allMatches>" +
    "        <regex pattern='(.*?[0-9]) ([-A-Za-z_0-9]+) (.*$)'>" +
    "          <field name='__li_date__' value='$1'/>" +
    "          <field name='systemID' value='$2'/>" +
    "          <field name='message' value='$3'/>" +
    "          <copy name='copy_of_message' from='message' />" +
    "          <copy name='copy_of_source' from='__li_source_path' />" +
    "          <sectionAttribute name='sys_id' id='$2'/>" +
    "          <logAttribute name='hostname' id='$2'/>" +
    "        </regex>" +
    "        <!-- reject all other messages -->" +
    "      </allMatches>" +
    "    </parser>" +
    "  </entry>" +
    "  <entry name='kern'>" +
    "    <parser name='LogEntry'>" +
    "      <allMatches>" +
    "        <regex pattern='.* message ([0-9]+)$'>" +
    "           <field name='lastnumber' value='$1' />" +
    "        </regex>" +
    "      </allMatches>" +
    "    </parser>" +
    "  </entry>" +
    "  <entry name='sink'>" +
    "    <date format='MMM dd HH:mm:ss' defaultYear='2012'/>" +
    "    <parser name='LogEntry'>" +
    "      <allMatches>" +
    "        <regex pattern='^(\\w\\w\\w \\d\\d \\d\\d:\\d\\d:\\d\\d)'>" +
    "          <field name='__li_date__' value='$1'/>" +
    "        </regex>" +
    "        <regex pattern='^.*$' />" +
    "      </allMatches>" +
    "    </parser>" +
    "  </entry>" +

    "  <entry name='live-syslog'>" +
    "    <date defaultTimeZone='+0000' />" +
    "     <parser name='syslog-file'>" +
    "         <!-- try to match all patterns -->" +
    "         <firstMatch>" +
    "             <!-- vCenter 5.x -->" +
    "             <regex pattern='^\\w+\\s+\\d+\\s+\\d+:\\d+:\\d+\\s+([\\-A-Za-z_0-9.]+)\\s+(.*)$'>" +
    "                 <example>" +
    "                     Jun 18 13:41:31 host-a.example ntpd_initres[2070]: host name not found: wuarchive.wustl.edu" +
    "                 </example>" +
    "                 <field name='hostname' value='$1' />" +
    "                 <!-- further parse message using parser 'syslog-contents' -->" +
    "                 <field value='$2' parser='syslog-contents'/>" +
    "             </regex>" +
    "             <!-- ESXi 5.x -->" +
    "             <regex pattern='^\\d+-\\d+-\\d+(?:[T :])\\d+:\\d+:\\d+(?:[.,]\\d+)?(?:Z|[+-]\\d+(?::?\\d+)?)?\\s+([\\-A-Za-z_0-9.]+)\\s+(.*)$'>" +
    "                 <example>" +
    "                     2012-06-18T13:41:31.000Z host-a.example ntpd_initres[2070]: host name not found: wuarchive.wustl.edu" +
    "                 </example>" +
    "                 <field name='hostname' value='$1' />" +
    "                 <!-- further parse message using parser 'syslog-contents' -->" +
    "                 <field value='$2' parser='syslog-contents'/>" +
    "             </regex>" +
    "             <!-- ESXi 4.1 -->" +
    "             <regex pattern='^\\w+\\s+\\d+\\s+\\d+:\\d+:\\d+\\s+(.*)$'>" +
    "                 <example>" +
    "                     Jun 18 13:41:31 ntpd_initres: host name not found: wuarchive.wustl.edu" +
    "                 </example>" +
    "                 <copy name='hostname' from='__li_source_path' />" +
    "                 <!-- further parse message using parser 'syslog-contents' -->" +
    "                 <field value='$1' parser='syslog-contents'/>" +
    "             </regex>" +
    "             <!-- Fallback -->" +
    "             <regex pattern='^.*$'>" +
    "                 <copy name='hostname' from='__li_source_path' />" +
    "             </regex>" +
    "         </firstMatch>" +
    "     </parser>" +
    "     <parser name='syslog-contents'>" +
    "         <!-- try to find the first matching pattern only -->" +
    "         <firstMatch>" +
    "             <regex pattern='^([A-Za-z0-9_.\\-]+)(?:\\[(\\d+)\\])?:\\s'>" +
    "                 <field name='appname' value='$1'/>" +
    "                 <field name='procid' value='$2'/>" +
    "             </regex>" +
    "         </firstMatch>" +
    "     </parser>" +
    "    <parser name='LogEntry'>" +
    "      <allMatches>" +
    "        <regex pattern='^(.*)'>" +
    "          <field value='$1' parser='syslog-file'/>" +
    "        </regex>" +
    "      </allMatches>" +
    "    </parser>" +
    "  </entry>" +

    "  <logfiles>" +
    "    <include pattern='\\.log$'/>" +
    "  </logfiles>" + "</logparser>";

    public ParserConfigReader getConfig() throws IOException, JDOMException,
            InvalidNameException, ParserNotFoundException {

        // A null parser name is passed because this configuration is not loaded by name from a
        // parser directory.
        return new ParserConfigReader(parseXml(configString), null);
    }

    protected Element parseXml(String configStr) throws JDOMException,
            IOException {
        // Parses the whole string in memory and returns only the root logparser element that
        // ParserConfigReader expects.
        return (new SAXBuilder()).build(new StringReader(configStr))
                .getRootElement();
    }

}
