package com.vmware.loginsight.commons;

import java.io.PrintStream;

/**
 * <code>Printable</code> interface is an abstraction for any object that
 * can print itself to a <code>PrintStream</code>.
 */
public interface Printable {
	/**
	 * Implementations write their own representation to the given stream.
	 */
	public void print(PrintStream pline);
}
