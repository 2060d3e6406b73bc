/*
 * Checks DatabaseWrapper's registry of named databases against in-memory H2 databases. A
 * Properties declaration registers a name with its driver, URL, credentials and counter entries,
 * and connections and per-table counters are then asked for by that name. Each test uses its own
 * database name because the registrations live in static state shared by every test. It also
 * checks SqlTypeString's type names and the Messages bundle lookup.
 */
package com.meldator.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DatabaseWrapperTest
{
	/** Creates an H2 database holding table T(ID) with the given ids; returns its URL. */
	static String database( String name, int... ids ) throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this setup connection closes,
		// so the wrapper's later connections see the same table and rows.
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		try( Connection c = DriverManager.getConnection(url, "sa", "");
				Statement st = c.createStatement() )
		{
			st.execute("create table T (ID int)");
			for( int id : ids )
				st.execute("insert into T values (" + id + ")");
		}
		return url;
	}

	static Properties declaration( String name, String url )
	{
		Properties p = new Properties();
		p.setProperty("database", name);
		p.setProperty("driver", "org.h2.Driver");
		p.setProperty("connectString", url);
		p.setProperty("user", "sa");
		p.setProperty("password", "");
		// Declares a counter for table T over its column ID; the tests expect it to start one past
		// the highest ID.
		p.setProperty("counter_t", "T, ID");
		return p;
	}

	@Test
	void declaredDatabaseHandsOutConnectionsAndCounters() throws Exception
	{
		DatabaseWrapper.addDatabase(declaration("filled", database("filled", 3, 41)));

		try( Connection c = DatabaseWrapper.getConnection("filled");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from T") )
		{
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
		// With ids 3 and 41 the counter starts at 41 + 1 = 42. getCurrentValue reads it without
		// advancing it, and getCounter returns it and then advances it, so after two getCounter
		// calls the current value is 44.
		assertEquals(42, DatabaseWrapper.getCurrentValue("filled", "T"));
		assertEquals(42, DatabaseWrapper.getCounter("filled", "T"));
		assertEquals(43, DatabaseWrapper.getCounter("filled", "T"));
		assertEquals(44, DatabaseWrapper.getCurrentValue("filled", "T"));

		// setCounter creates a counter for a name that was never declared, and the next getCounter
		// returns the value it was set to.
		new DatabaseWrapper().setCounter("filled", "other", 7);
		assertEquals(7, DatabaseWrapper.getCounter("filled", "other"));
	}

	@Test
	void counterOfAnEmptyTableStartsAtOne() throws Exception
	{
		DatabaseWrapper.addDatabase(declaration("empty", database("empty")));
		// With no rows there is no highest ID, so the counter starts at 1.
		assertEquals(1, DatabaseWrapper.getCounter("empty", "T"));
	}

	@Test
	void firstDefinitionOfADatabaseWins() throws Exception
	{
		DatabaseWrapper.addDatabase(declaration("twice", database("twice", 9)));
		// Registering the name again with another URL is ignored: the counter still follows the
		// first database, where the highest ID 9 gives 10.
		DatabaseWrapper.addDatabase(declaration("twice", database("twiceOther", 99)));
		assertEquals(10, DatabaseWrapper.getCurrentValue("twice", "T"));
	}

	@Test
	void undeclaredDatabaseIsReadFromItsPropertiesFile() throws Exception
	{
		String url = database("fromFile", 5);
		// The file name is the database name followed by Database.properties, in the working
		// directory; the finally block deletes it whatever the outcome.
		File file = new File("fromFileDatabase.properties");
		try
		{
			try( FileWriter w = new FileWriter(file) )
			{
				declaration("fromFile", url).store(w, null);
			}
			assertEquals(6, DatabaseWrapper.getCounter("fromFile", "T"));
			try( Connection c = DatabaseWrapper.getConnection("fromFile") )
			{
				assertFalse(c.isClosed());
			}
		}
		finally
		{
			file.delete();
		}
	}

	@Test
	void sqlTypeStringNamesTheType()
	{
		assertEquals("VARCHAR", SqlTypeString.getInstance().doSwitch(Types.VARCHAR));
		assertEquals("TIMESTAMP", SqlTypeString.getInstance().doSwitch(Types.TIMESTAMP));
		// A type that has no name in the table yields null.
		assertNull(SqlTypeString.getInstance().doSwitch(Types.NCHAR));
	}

	@Test
	void messagesReadTheBundleAndMarkAMissingKey()
	{
		assertEquals("Init DatabaseWrapper.", Messages.getString("DatabaseWrapper.init"));
		// A missing key comes back between exclamation marks instead of raising an error.
		assertEquals("!nothing!", Messages.getString("nothing"));
	}
}
