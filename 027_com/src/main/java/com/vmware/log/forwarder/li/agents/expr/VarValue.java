/*
 * Base for runtime values: by default comparison and raw conversion throw ValueError, matches
 * falls back to equals, and matchesString returns false, so subclasses opt in by overriding.
 */
package com.vmware.log.forwarder.li.agents.expr;

public abstract class VarValue {

	public abstract String typeStr();

	public boolean equals(VarValue value) throws ValueError {
		throw new ValueError("Comparison is not supported for values of type " + typeStr());
	}

	public int compareTo(VarValue value) throws ValueError {
		throw new ValueError("Comparison is not supported for values of type " + typeStr());
	}

	public boolean matches(VarValue right) throws ValueError {
		return equals(right);
	}

	protected boolean matchesString(String left) {
		return false;
	}

	@Override
	abstract public String toString();

	public String toRawString() throws ValueError {
		throw new ValueError("Cannot convert value to string");
	}
}
