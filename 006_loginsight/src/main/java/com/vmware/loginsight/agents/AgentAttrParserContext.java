/*
 * Tells the criteria expression parser which agent attributes a class criteria string may name,
 * and what each one resolves to. Each accepted name becomes a value type plus an index into
 * AgentStatusData's ATTR_ constants, and AgentStatusData.getIndexedVarVal reads that index back
 * when the parsed expression is evaluated against an agent.
 */
package com.vmware.loginsight.agents;

import com.vmware.loginsight.commons.expr.IndexedVarAttribs;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.ParserContext;
import com.vmware.loginsight.commons.expr.VarType;
import com.vmware.loginsight.i18n.I18nUtil;

public class AgentAttrParserContext implements ParserContext {

    /**
     * These literal strings are the attribute names written in criteria text; they are separate
     * from AgentStatusData's integer constants of the same names.
     */
    public final static String ATTR_FQDN = "hostname";
    public final static String ATTR_IP = "ip";
    public final static String ATTR_OS = "os";
    public final static String ATTR_VERSION = "version";
    public final static String ATTR_UID = "agentid";
    public final static String ATTR_CONFIG_SERVER = "configServerStatus"; // Whether the server is a config server.

    @Override
    public IndexedVarAttribs getVarIndex(String ident) throws ParseError {
        int idx;
        VarType tpe;
        // Matching uses String.equals, so it is exact and case-sensitive: "Hostname" is rejected.
        if (ident.equals(ATTR_FQDN)) {
            idx = AgentStatusData.ATTR_FQDN;
            tpe = VarType.STRING;
        }
        else if (ident.equals(ATTR_IP)) {
            idx = AgentStatusData.ATTR_IP;
            tpe = VarType.IP;
        }
        else if (ident.equals(ATTR_OS)) {
            idx = AgentStatusData.ATTR_OS;
            tpe = VarType.STRING;
        }
        else if (ident.equals(ATTR_VERSION)) {
            idx = AgentStatusData.ATTR_VERSION;
            // VERSION typing lets criteria compare versions as versions, matching the VersionVal
            // that AgentStatusData returns for this index.
            tpe = VarType.VERSION;
        }
        else if (ident.equals(ATTR_UID)) {
            idx = AgentStatusData.ATTR_UID;
            tpe = VarType.STRING;
        } else if (ident.equals(ATTR_CONFIG_SERVER)) { // Whether the server is a config server.
            idx = AgentStatusData.ATTR_CONFIG_SERVER;
            tpe = VarType.STRING;
        } else {
            // Any other identifier fails at parse time, with the bad name appended to the
            // localized message.
            throw new ParseError(I18nUtil.getMessage(
                    "com.vmware.loginsight.agents.AgentAttrParserContext.invalidAttributeName") + ident);
        }
        return new IndexedVarAttribs(tpe, idx);
    }
}
