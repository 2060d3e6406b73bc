package com.meldator.database;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds the driver, the URL, the connection properties and the counters for one named database.
 */
class DatabaseWrapperElement {
	
	private boolean m_bCounterInit = false;
	
	private String m_driverName;
	private String m_connectionURL;
	private String m_strDatabase;
    
	private Properties m_props;

    // map to contain the counters values	
    private Hashtable m_vCounter = new Hashtable();
	
	
	/**
	 * value is the next number getCounter hands out.
	 */
	class Counter {
				
		int value;
		String name;
		
		Counter(String name, int value) {
			System.out.println("  Define Counter "+name+" at "+value);
			this.value = value;
			this.name = name;
		}
	}
	
	
	/**
	 * @param strDbName
	 * database name, its properties are read from the file "strDbName"Database.properties
	 */
	DatabaseWrapperElement(String strDbName) {
		
		this.m_strDatabase = strDbName;
		
		Properties sampleProps = null;
		try {
			// The relative file name resolves against the process working directory.
			String fileProperties = this.m_strDatabase + "Database.properties";
			FileInputStream propFile = new FileInputStream(fileProperties);
			sampleProps = new Properties();
	        sampleProps.load(propFile);
	        propFile.close();
			
		} catch (IOException e) {
			// Without its file the database can't be declared: the error names the file.
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
		init(sampleProps);
	}
	
	/**
	 * @param dbProp
	 * database name , driver, connection string
	 */
	DatabaseWrapperElement(Properties dbProp) {
		
		this.m_strDatabase = dbProp.getProperty("database");
		init(dbProp);
	}
	
	/**
	 * initialize 
	 * @param dbProp
	 */
	void init(Properties dbProp){
		
		this.m_driverName = dbProp.getProperty("driver");
		this.m_connectionURL = dbProp.getProperty("connectString");
		
		System.out.println("------ "+this.m_strDatabase+" ------");
		System.out.println("  driver ........= " + this.m_driverName);
		System.out.println("  connectString .= " + this.m_connectionURL);
		System.out.println("  user ..........= " + dbProp.getProperty("user"));
		System.out.println("  password ......= " + "*************");
	
		m_props = new Properties();
		
		// Every key except driver, connectString, database and the counter_ entries is passed to
		// DriverManager, so user and password reach the driver this way.
		Enumeration enuProps = dbProp.propertyNames();
		while (enuProps.hasMoreElements()) {
			String strName = enuProps.nextElement().toString();
			// skip properties database specific
			if ( strName.compareTo("driver") == 0 || 
				 strName.compareTo("connectString") == 0 || 
				 strName.compareTo("database") == 0 || 
				 strName.startsWith("counter_")) {
				continue;
			}
			m_props.setProperty(strName, dbProp.getProperty(strName));
		}
		try {
			// This must run after the driver, the URL and m_props are set, because each counter
			// opens a connection through getConnection.
			initCounter(dbProp);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		System.out.println("Init DatabaseWrapper ended.");		
	}
	
	/**
	 * 	
	 * @return the current connection to the Database
	 * @exception SQLException
	 */
	Connection getConnection() throws SQLException {
		
		Connection conn = null;
		
		try {
			// Loading the driver class lets it register with DriverManager before the connect call
			// below.
			Class.forName(m_driverName).newInstance();
			conn = DriverManager.getConnection(m_connectionURL, m_props);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Null here means the driver could not be loaded. Connection failures still throw
		// SQLException.
		return conn;	
	}



	/**
	 * initilize the counter on the Database
	 * you will be able to make counter key increment
	 * 
	 * @param counterName
	 * @param iInitialValue
	 */
	void setCounter(String counterName, int iInitialValue) {
		
		// The first initial value wins, and a second call for the same name changes nothing.
		if (m_vCounter.containsKey(counterName))
			return;
		
		m_vCounter.put(new String(counterName), 
				new Counter(counterName, iInitialValue));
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
	synchronized int getCounter(String counterName) {
		// Post-increment returns the current value and then advances it. For example, at 42 it
		// returns 42 and the next call returns 43. An unknown name throws a NullPointerException.
		return ((Counter) m_vCounter.get(new String(counterName))).value++;
	}
    /**
     * get the current counter value
     * equivalent to exec SQL getVALUE;
     * 
     * @param counterName
     * @return the counter value
     * 
     */
	int getCurrentValue(String counterName) {
		return ((Counter) m_vCounter.get(new String(counterName))).value;
	}
	
	boolean isCounterInit() {
		return this.m_bCounterInit;
	}
	
	/**
	 * Takes counter definition from properties
	 * @throws SQLException 
	 */
	synchronized void initCounter(Properties props) throws SQLException {

		Enumeration enm = props.propertyNames();
		while (enm.hasMoreElements()) {
			String key = (String) enm.nextElement();
			if (key.startsWith("counter_")) {
				String counter = props.getProperty(key);
				try {
					StringTokenizer st = new StringTokenizer(counter, ",");
					// Expects "table, column". The counter is keyed by the table name, not the
					// property key, and tokens after the second are ignored.
					initCounter(st.nextToken().trim(), st.nextToken().trim());
				} catch (NoSuchElementException e) {
					System.err.println("Invalid format in " + key + " definition.");
				} // End Catch
			}
		} // End While
	}
	
    // Initialize counters
    private void initCounter(String sTable, String sField) {
 
    	Connection conn = null;
    	Statement state = null;
    	ResultSet rSet = null;
    	try {
			conn = getConnection();
			state = conn.createStatement();
			
			rSet = state.executeQuery("select max(" + sField + ") from " + sTable);
			int next = 1;
			// On an empty table, max gives SQL NULL, getInt reads that as 0, and next becomes 1.
			// With a max of 41, next is 42.
			if (rSet.next())
				next = rSet.getInt(1) + 1;
			
			setCounter(sTable, next);
			
    	} catch (SQLException e) {
    		e.printStackTrace();
		}finally {
			// Closes in reverse order of opening, and errors on close are swallowed.
			try {
				if (rSet != null) {rSet.close();}
				if (state != null) {state.close();}
				if (conn != null) {conn.close();}
			} catch (Exception ignore) {}
		}
    
	} // initCounter
}
