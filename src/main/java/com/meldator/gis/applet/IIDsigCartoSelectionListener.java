package com.meldator.gis.applet;

/**
 * Implemented by code that wants to be told about selections made in an IDsigCarto.
 */
public interface IIDsigCartoSelectionListener {

	/**
	 * Method detect user choice.
	 */
	public abstract void selection(IDsigCartoSelectionEvent event);
}
