/*
 * Turns each java.sql.Types code that the inherited doSwitch handles into that type's name as a
 * String, through one shared instance created lazily. A caller passes a type code to doSwitch,
 * which calls the matching case method below. Codes outside that switch still yield null.
 */
package com.meldator.database;

public class SqlTypeString extends SqlTypeSwitch
{
	static SqlTypeString INSTANCE;
	
	/**
	 * Synchronized so that two threads racing on the first call cannot each create an instance;
	 * later calls return the cached one.
	 */
	public static synchronized SqlTypeString getInstance()
	{
		if ( INSTANCE == null )
			INSTANCE = new SqlTypeString();
		
		return INSTANCE;
	}


		
	/**
	 * Each override returns its constant's own name: doSwitch(java.sql.Types.VARCHAR) reaches
	 * caseVARCHAR and yields VARCHAR.
	 */
	public Object caseARRAY() { return "ARRAY"; }
	public Object caseBIGINT() { return "BIGINT"; }
	public Object caseBINARY() { return "BINARY"; }
	public Object caseBIT() { return "BIT"; }
	public Object caseBLOB() { return "BLOB"; }
	public Object caseBOOLEAN() { return "BOOLEAN"; }
	public Object caseCHAR() { return "CHAR"; }
	public Object caseCLOB() { return "CLOB"; }
	public Object caseDATALINK() { return "DATALINK"; }
	public Object caseDATE() { return "DATE"; }
	public Object caseDECIMAL() { return "DECIMAL"; }
	public Object caseDISTINCT() { return "DISTINCT"; }
	public Object caseDOUBLE() { return "DOUBLE"; }
	public Object caseFLOAT() { return "FLOAT"; }
	public Object caseINTEGER() { return "INTEGER"; }
	public Object caseJAVA_OBJECT() { return "JAVA_OBJECT"; }
	public Object caseLONGVARBINARY() { return "LONGVARBINARY"; }
	public Object caseLONGVARCHAR() { return "LONGVARCHAR"; }
	public Object caseNULL() { return "NULL"; }
	public Object caseNUMERIC() { return "NUMERIC"; }
	public Object caseOTHER() { return "OTHER"; }
	public Object caseREAL() { return "REAL"; }
	public Object caseREF() { return "REF"; }
	public Object caseSMALLINT() { return "SMALLINT"; }
	public Object caseSTRUCT() { return "STRUCT"; }
	public Object caseTIME() { return "TIME"; }
	public Object caseTIMESTAMP() { return "TIMESTAMP"; }
	public Object caseTINYINT() { return "TINYINT"; }
	public Object caseVARBINARY() { return "VARBINARY"; }
	public Object caseVARCHAR() { return "VARCHAR"; }
}
