/*
 * Stand-in for the database toolkit of the map server's maker, which can't be had: only
 * getSqlFunction, which FrAdresseLogipol and FrAdresseGeoMedia call.
 */
package com.agelid.util;

import java.sql.Connection;
import java.sql.SQLException;

public class DbToolkit
{
	/**
	 * SQL spelling for the connection's database product. function 0: the single-character LIKE
	 * joker; 1: the upper-case function.
	 */
	public static String getSqlFunction( Connection con, int function ) throws SQLException
	{
		boolean access = con.getMetaData().getDatabaseProductName().toUpperCase().contains("ACCESS");
		switch( function )
		{
			case 0:
				return access ? "?" : "_";
			case 1:
				return access ? "UCASE" : "UPPER";
			default:
				throw new IllegalArgumentException("Unknown SQL function " + function);
		}
	}
}
