/*
 * Pairs a line number with an interval; ordering uses the line number alone, so two entries on one
 * line compare equal whatever their intervals.
 */
package com.vmware.loginsight.commons;

public class LineInfo implements Comparable<LineInfo> {

	private int line;
	private int interval;
	
	public LineInfo(int line, int interval) {
		this.line = line;
		this.interval = interval;
	}
	
	public int getInterval() {
		return interval;
	}
	
	public int getLine() {
		return line;
	}
	
	@Override
	public int compareTo(LineInfo o) {
		return Integer.compare(getLine(), o.getLine());
	}

}
