/*
 * Subnet constant parsed from CIDR notation; the inclusive host count lets range checks accept the
 * network and broadcast addresses too, and toString prints the quoted CIDR.
 */
package com.vmware.loginsight.commons.expr;

import org.apache.commons.net.util.SubnetUtils;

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
        return "\"" + this.subnet.getCidrSignature() + "\"";
    }

}
