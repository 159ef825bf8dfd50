package com.vmware.log.forwarder.li.agents.expr;

import java.net.InetAddress;

/** String value that represents an IP address */
public class IpAddrVal extends StringVal {

  IpAddrVal(String val) {
    super(val);
  }

  public IpAddrVal(InetAddress addr) {
    // A null address is stored as an empty string, not as null.
    super(addr != null ? addr.getHostAddress() : "");
  }

  @Override
  public String typeStr() {
    return "IP address";
  }

  /**
   * Compare for match. If right value is IP subnet, check that matches the subnet. Otherwise fallback
   * to default behaviour.
   *
   * @param right the other value
   */
  public boolean matches(VarValue right) throws ValueError {
    if (right instanceof IpSubnetVal) {
      IpSubnetVal subnetVal = (IpSubnetVal) right;
      // Membership is checked for this address text against the parsed subnet range.
      return subnetVal.subnet.isInRange(val);
    }
    return super.matches(right);
  }

  @Override
  public int compareTo(VarValue value) throws ValueError {
    // Addresses have no order, so <, >, <= and >= on them always evaluate to false.
    throw new ValueError("Comparison is not supported for values of type " + typeStr());
  }
}
