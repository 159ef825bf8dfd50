/*
 * Checks that a composite result set built from one part reports that part's column definitions
 * even before any row is read.
 */
package com.vmware.loginsight.cassandra;

import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;

import java.util.Collections;

import org.junit.Test;

public class CompositeAsyncResultSetTest {

	@Test
	public void columnDefinitionsBeforeReadingRows() {
		AsyncResultSet part = mock(AsyncResultSet.class);
		ColumnDefinitions definitions = mock(ColumnDefinitions.class);
		when(part.getColumnDefinitions()).thenReturn(definitions);
		// An empty current page gives the part no rows. The definitions can only come from the
		// part itself, not from a row.
		when(part.currentPage()).thenReturn(Collections.emptyList());
		CompositeAsyncResultSet composite = new CompositeAsyncResultSet();
		composite.add(part);

		// assertSame requires the very same mocked instance, not an equal copy.
		assertSame(definitions, composite.getColumnDefinitions());
	}
}
