/*
 * Identifies an agent class by name within a content-pack namespace. The ordering sorts classes in
 * a TreeMap, and that sorted order is the order in which matching classes are merged.
 */
package com.vmware.loginsight.agents;

public class AgentClassId implements Comparable<AgentClassId> {

    public final String name;
    public final String cpNamespace;

    public AgentClassId(String name, String cpNamespace) {
        // An empty namespace is allowed and means the class has no content-pack namespace.
        if (name == null || cpNamespace == null) {
            throw new IllegalArgumentException("null argument is not allowed");
        }
        this.name = name;
        this.cpNamespace = cpNamespace;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AgentClassId)) {
            return false;
        }

        AgentClassId that = (AgentClassId) o;

        return name.equals(that.name) && cpNamespace.equals(that.cpNamespace);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + cpNamespace.hashCode();
    }

    @Override
    public int compareTo(AgentClassId o) {
        int c;
        // Sorting uses the namespace first, then the name. An empty namespace sorts before any
        // non-empty one, so ("z","") comes before ("a","cp").
        c = cpNamespace.compareTo(o.cpNamespace);
        if (c != 0) {
            return c;
        }

        c = name.compareTo(o.name);
        if (c != 0) {
            return c;
        }

        return c;
    }

    public String toPrintable() {
        String str = "";
        if (!cpNamespace.isEmpty()) {
            // Example: namespace "cp" and name "web" give "cp.web"; an empty namespace gives just
            // "web".
            str = cpNamespace + ".";
        }
        str = str + name;

        return str;
    }

	public String getName() {
		return name;
	}

	public String getFullName() {
		return toPrintable();
	}

}
