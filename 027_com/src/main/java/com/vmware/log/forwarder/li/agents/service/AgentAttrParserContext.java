/*
 * Resolves attribute names used in agent group criteria to a fixed slot index and a value type,
 * and rejects any other name with ParseError.
 */
package com.vmware.log.forwarder.li.agents.service;

import com.vmware.log.forwarder.li.agents.expr.IndexedVarAttribs;
import com.vmware.log.forwarder.li.agents.expr.ParseError;
import com.vmware.log.forwarder.li.agents.expr.ParserContext;
import com.vmware.log.forwarder.li.agents.expr.VarType;

public class AgentAttrParserContext implements ParserContext {
	public static final String ATTR_FQDN = "hostname";
	public static final String ATTR_IP = "ip";
	public static final String ATTR_OS = "os";
	public static final String ATTR_VERSION = "version";
	public static final String ATTR_UID = "agentid";
	public static final String ATTR_CONFIG_SERVER = "configServerStatus";

	@Override
	public IndexedVarAttribs getVarIndex(String ident) throws ParseError {
		VarType type;
		int index;
		if (ident.equals(ATTR_FQDN)) {
			index = 0;
			type = VarType.STRING;
		} else if (ident.equals(ATTR_IP)) {
			index = 1;
			type = VarType.IP;
		} else if (ident.equals(ATTR_OS)) {
			index = 2;
			type = VarType.STRING;
		} else if (ident.equals(ATTR_VERSION)) {
			index = 3;
			type = VarType.VERSION;
		} else if (ident.equals(ATTR_UID)) {
			index = 4;
			type = VarType.STRING;
		} else if (ident.equals(ATTR_CONFIG_SERVER)) {
			index = 5;
			type = VarType.STRING;
		} else {
			throw new ParseError("Invalid attribute name" + ident);
		}
		return new IndexedVarAttribs(type, index);
	}
}
