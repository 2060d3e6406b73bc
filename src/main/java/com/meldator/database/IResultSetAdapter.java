package com.meldator.database;

import java.sql.ResultSet;

/**
 * An adapter works using a result set to build a value corresponding to the given column.
 *
 */
public interface IResultSetAdapter
{
	/**
	 * columnName names the column of rset that the returned value is built for.
	 */
	Object adapt(String columnName, ResultSet rset);
}
