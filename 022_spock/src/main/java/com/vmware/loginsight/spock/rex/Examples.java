package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.spock.util.AnnotatedString;

import java.util.Iterator;

/*
 * A collection of example strings.
 *
 * Parameterized by a context object, returned by getContext().
 */
public interface Examples<C> {

	/**
	 * The context object chosen by the implementation; CLI returns null.
	 */
	public C getContext();

	public long getTime();

	public Iterator<AnnotatedString> getPositives();
	public Iterator<AnnotatedString> getNegatives();

	/**
	 * CLI implements both restart methods as no-ops.
	 */
	public void restartPositives();
	public void restartNegatives();

	public int positivesSize();
	public int negativesSize();

	public int getMinMessages();
	public int getMaxMessages();

}
