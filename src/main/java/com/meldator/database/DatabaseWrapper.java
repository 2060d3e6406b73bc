package com.meldator.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class DatabaseWrapper {

	// for inner use
	private static DatabaseWrapper m_Wrapper = null;

	// map to contain Database
	private static Hashtable m_vDatabase = new Hashtable();
	
	
	// initialize the wrapper
	static {
		// The static block builds the one instance the static methods reach through m_Wrapper, so
		// callers never need to construct a wrapper.
		new DatabaseWrapper();
	}

	/**
	 * constructor for wrapper
	 * a database "database name" not declared by addDatabase is initialized using a properties file
	 * named "database name"Database.properties, which must give :
	 * 		driver = driver class name to load
	 * 		connectString = connection string 
	 * 		user =
	 * 		password = 
	 * 		counter_"table name" = "table name",  "column name"  
	 */
	public DatabaseWrapper() {

		System.out.println("Init DatabaseWrapper.");
		
		// Each new instance replaces this reference, and the static methods then go through the
		// last one built. The database map is static, so it is shared by all instances.
		m_Wrapper = this;
		System.out.println("Init DatabaseWrapper ended.");
	}

	
	/**
	 * Get an element of Database using his strDbName
	 * 
	 * @param strDbName 
	 * @return the element, created from its properties file if the database isn't declared yet
	 */
	private synchronized DatabaseWrapperElement getDatabase(String strDbName ) {

		DatabaseWrapperElement dwe = (DatabaseWrapperElement) m_vDatabase.get(strDbName);
		if (dwe != null) return dwe;

		dwe = new DatabaseWrapperElement(strDbName);
		// Lookups use equals, so the copied key still matches the caller's name.
		m_vDatabase.put(new String(strDbName), dwe);

		return dwe;
	}
	
	/**
	 * Intilize the Database using properties
	 * 
	 * @param dbProp where's set
	 * database name , driver, connection string
	 * 
	 *
	 */
	public static void addDatabase(Properties dbProp) {
		// A missing "database" property gives null, and Hashtable rejects a null key with a
		// NullPointerException.
		String strDbName = dbProp.getProperty("database");
		
		DatabaseWrapperElement dwe = (DatabaseWrapperElement) m_vDatabase.get(strDbName);
		// The first definition of a name wins, and later properties for that name are ignored.
		if (dwe != null) {
			System.out.println("Database strDb still declare.");
			return;
		}
		
		dwe = new DatabaseWrapperElement(dbProp);
		m_vDatabase.put(new String(strDbName), dwe);
	}

	
	/**
	 * initilize the counter on the strDbName Database
	 * you will be able to make counter key increment
	 * 
	 * @param strDbName
	 * @param counterName
	 * @param iInitialValue
	 */
	public void setCounter(String strDbName,String counterName, int iInitialValue) {
		DatabaseWrapperElement dwe = getDatabase(strDbName);
		dwe.setCounter(counterName,iInitialValue);
	}
		
	
	/**
	 * increment the counter name for the Database name in argument
	 * exemple for creating unique key identifier
	 * 
	 * @param counterName
	 * @return the counter value equivalent to
	 * exec SQL Increment
	 * 
	 */
	synchronized public static int getCounter(String strDbName,String counterName) {
		// An undefined counter name ends in a NullPointerException from the element.
		return m_Wrapper.getDatabase(strDbName).getCounter(counterName);	
	}

	
	/**
	 * get the current counter value
	 * equivalent to exec SQL getVALUE;
	 * 
	 * @param counterName
	 * @return the counter value
	 * 
	 */
	public static int getCurrentValue(String strDbName,String counterName) {
		return m_Wrapper.getDatabase(strDbName).getCurrentValue(counterName);
	}
	
	
	/**
	 * 	
	 * @return the current connection to the Database
	 * @exception SQLException
	 */
	synchronized public static Connection getConnection(String strDbName) throws SQLException{
		// Returns null when the driver class cannot be loaded or instantiated.
		return m_Wrapper.getDatabase(strDbName).getConnection();
	}

}
