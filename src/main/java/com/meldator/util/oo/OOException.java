package com.meldator.util.oo;

/**
 * This class represents an exception that is raised during OpenOffice maniupulation.
 *
 */
public class OOException extends Exception {

	/**
	 * Creates a new instance of <code>OOException</code> without detail message.
	 */
	public OOException() {
	}

	/**
	 * Constructs an instance of <code>OOException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public OOException(String msg) {
		// msg is passed to Exception, which returns it from getMessage().
		super(msg);
	}

}
