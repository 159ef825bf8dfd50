/*
 * Integer flag constants NONE, XREF and HIGHLIGHT, numbered 0 to 2.
 */
package com.vmware.loginsight.commons;

public class HighlightFlag {
	
	public static final int NONE 		= 0;
	public static final int XREF 		= 1;
	public static final int HIGHLIGHT 	= 2;
}
