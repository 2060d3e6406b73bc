/*
 * Sends a JDBC type code from java.sql.Types to one overridable method per type, so a subclass can
 * compute a result for each type by overriding only the cases it needs. Every case method here
 * returns null, so a subclass gets null for any type it leaves alone. doSwitch is final: the
 * mapping from code to method stays fixed, and only the result for each type varies.
 */
package com.meldator.database;

/**
 * A class derived from this one allows one to make different choice for different
 * SQL types.  Derive from it here and override the methods to suit your case. 
 *
 */
public class SqlTypeSwitch
{
	/**
	 * This is the default result for every type; overriding one case changes what doSwitch returns
	 * for that one code only.
	 */
	public Object caseARRAY() { return null; }
	public Object caseBIGINT() { return null; }
	public Object caseBINARY() { return null; }
	public Object caseBIT() { return null; }
	public Object caseBLOB() { return null; }
	public Object caseBOOLEAN() { return null; }
	public Object caseCHAR() { return null; }
	public Object caseCLOB() { return null; }
	public Object caseDATALINK() { return null; }
	public Object caseDATE() { return null; }
	public Object caseDECIMAL() { return null; }
	public Object caseDISTINCT() { return null; }
	public Object caseDOUBLE() { return null; }
	public Object caseFLOAT() { return null; }
	public Object caseINTEGER() { return null; }
	public Object caseJAVA_OBJECT() { return null; }
	public Object caseLONGVARBINARY() { return null; }
	public Object caseLONGVARCHAR() { return null; }
	public Object caseNULL() { return null; }
	public Object caseNUMERIC() { return null; }
	public Object caseOTHER() { return null; }
	public Object caseREAL() { return null; }
	public Object caseREF() { return null; }
	public Object caseSMALLINT() { return null; }
	public Object caseSTRUCT() { return null; }
	public Object caseTIME() { return null; }
	public Object caseTIMESTAMP() { return null; }
	public Object caseTINYINT() { return null; }
	public Object caseVARBINARY() { return null; }
	public Object caseVARCHAR() { return null; }
	
	
	/**
	 * i is compared against the java.sql.Types constants. For example, i equal to
	 * java.sql.Types.INTEGER calls caseINTEGER and returns whatever the subclass builds there.
	 */
	public final Object doSwitch(int i)
	{
		switch ( i )
		{
		case java.sql.Types.ARRAY: return caseARRAY();
		case java.sql.Types.BIGINT: return caseBIGINT();
		case java.sql.Types.BINARY: return caseBINARY();
		case java.sql.Types.BIT: return caseBIT();
		case java.sql.Types.BLOB: return caseBLOB();
		case java.sql.Types.BOOLEAN: return caseBOOLEAN();
		case java.sql.Types.CHAR: return caseCHAR();
		case java.sql.Types.CLOB: return caseCLOB();
		case java.sql.Types.DATALINK: return caseDATALINK();
		case java.sql.Types.DATE: return caseDATE();
		case java.sql.Types.DECIMAL: return caseDECIMAL();
		case java.sql.Types.DISTINCT: return caseDISTINCT();
		case java.sql.Types.DOUBLE: return caseDOUBLE();
		case java.sql.Types.FLOAT: return caseFLOAT();
		case java.sql.Types.INTEGER: return caseINTEGER();
		case java.sql.Types.JAVA_OBJECT: return caseJAVA_OBJECT();
		case java.sql.Types.LONGVARBINARY: return caseLONGVARBINARY();
		case java.sql.Types.LONGVARCHAR: return caseLONGVARCHAR();
		// java.sql.Types.NULL is a type code of its own, so this case is chosen by that code and
		// not by a null argument, which an int cannot be.
		case java.sql.Types.NULL: return caseNULL();
		case java.sql.Types.NUMERIC: return caseNUMERIC();
		case java.sql.Types.OTHER: return caseOTHER();
		case java.sql.Types.REAL: return caseREAL();
		case java.sql.Types.REF: return caseREF();
		case java.sql.Types.SMALLINT: return caseSMALLINT();
		case java.sql.Types.STRUCT: return caseSTRUCT();
		case java.sql.Types.TIME: return caseTIME();
		case java.sql.Types.TIMESTAMP: return caseTIMESTAMP();
		case java.sql.Types.TINYINT: return caseTINYINT();
		case java.sql.Types.VARBINARY: return caseVARBINARY();
		case java.sql.Types.VARCHAR: return caseVARCHAR();
		}
		
		// Codes with no case above, such as java.sql.Types.NCHAR or vendor-specific values, fall
		// through to null. That is the same result an unoverridden case gives, so callers cannot
		// tell the two apart.
		return null;
	}

}
