/*
 * Holds a CIDR subnet parsed with Commons Net; a malformed string throws IllegalArgumentException,
 * which ComparisonExpr catches to fall back to a plain IP address.
 */
package com.vmware.log.forwarder.li.agents.expr;

import org.apache.commons.net.util.SubnetUtils;

/** String value that represents an IP subnet */
public class IpSubnetVal extends VarValue {

  public final SubnetUtils.SubnetInfo subnet;

  public IpSubnetVal(String subnet) {
    SubnetUtils utils = new SubnetUtils(subnet);
    utils.setInclusiveHostCount(true);
    this.subnet = utils.getInfo();
  }

  @Override
  public String typeStr() {
    return "IP subnet";
  }

  @Override
  public String toString() {
    return "\"" + subnet.getCidrSignature() + "\"";
  }
}
