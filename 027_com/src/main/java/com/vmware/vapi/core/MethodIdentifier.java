package com.vmware.vapi.core;

/**
 * Identifier of a method provided by a provider. A fully qualified method
 * identifier consists of an interface id and an method name.
 */

public class MethodIdentifier {

    private InterfaceIdentifier iface;
    private String method;

    /**
     * Constructs a new method identifier instance using a method's fully
     * qualified name (FQN). The FQN is constructed by concatenating the id of
     * the parent interface, followed by a dot and the method name. For example:
     * com.acme.rec.MathOperator.sum
     *
     * @param path Fully qualified name as described above
     */
    public MethodIdentifier(String path) {
        // Splits at the last dot. "com.acme.rec.MathOperator.sum" gives interface
        // "com.acme.rec.MathOperator" and method "sum". With no dot, or a dot only at position 0
        // as in ".sum", the interface id is empty and the whole path is the method name. A
        // trailing dot gives an empty method name, and a null path throws NullPointerException.
        int index = path.lastIndexOf(".");
        if (index > 0) {
            this.iface = new InterfaceIdentifier(path.substring(0, index));
            this.method = path.substring(index + 1);
        } else {
            this.iface = new InterfaceIdentifier("");
            this.method = path;
        }
    }

    /**
     * Constructs a new method identifier instance given the interface and
     * method name.
     *
     * @param iface Interface identifier
     * @param method Method name
     * @throws NullPointerException
     */
    public MethodIdentifier(InterfaceIdentifier iface, String method) {
        if (iface == null || method == null) {
            throw new NullPointerException("iface and method must be not null");
        }
        this.iface = iface;
        this.method = method;
    }

    /**
     * Fetch the name of the method.
     *
     * @return Name of the method
     */
    public String getName() {
        return method;
    }

    /**
     * Fetch the interface id of the parent interface.
     *
     * @return Identifier of the associated interface
     */
    public InterfaceIdentifier getInterfaceIdentifier() {
        return iface;
    }

    /**
     * Checks if this identifier has the same name and same interface with the
     * argument identifier obj.
     *
     * @param obj Object to be compared
     * @return True if both the interface and operation names are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MethodIdentifier) {
            MethodIdentifier tmp = (MethodIdentifier) obj;
            return this.method.equals(tmp.method) && this.iface.equals(tmp.iface);
        }
        return false;
    }

    /**
     * Returns the hashcode of this identifier determined by the hashcodes of
     * the interface identifier and the method name.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        // The sum of both part hashes is consistent with equals, which compares the same two
        // parts.
        return this.iface.hashCode() + this.method.hashCode();
    }

    /**
     * Returns a string representation of this identifier.
     *
     * @return identifier
     */
    @Override
    public String toString() {
        return this.iface + "." + this.method;
    }
}
