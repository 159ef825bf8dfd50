/*
 * String value that holds an IP address. A match against a subnet value tests range membership,
 * and other matches defer to StringVal. Ordering always throws ValueError, so ordered comparisons
 * on IPs evaluate to false.
 */
package com.vmware.loginsight.commons.expr;

import com.vmware.loginsight.i18n.I18nUtil;

import java.net.InetAddress;

public class IpAddrVal extends StringVal {

    IpAddrVal(String val) {
        super(val);
    }

    public IpAddrVal(InetAddress addr) {
        super(addr != null ? addr.getHostAddress() : "");
    }

    @Override
    public String typeStr() {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.expr.IpAddrVal.ipAddress");
    }

    @Override
    public boolean matches(VarValue right) throws ValueError {
        if (right instanceof IpSubnetVal) {
            return ((IpSubnetVal) right).subnet.isInRange(this.val);
        }
        return super.matches(right);
    }

    @Override
    public int compareTo(VarValue value) throws ValueError {
        throw new ValueError("Comparison is not supported for values of type " + typeStr());
    }

}
