/*
 * Selection event raised by an IDsigCarto. It adds the source component to the base type code and
 * the old and new values; the constants name three codes, but the constructor accepts any int.
 */
package com.meldator.gis.applet;

public class IDsigCartoSelectionEvent extends BaseEvent
{
	public static final int SELECT_VALUES = 0;
	public static final int SELECT_POINT = 1;
	public static final int SELECT_CANCEL = 2;

	protected IDsigCarto m_idsigCarto;

	public IDsigCartoSelectionEvent( int eventType, IDsigCarto source, Object oldObj, Object newObj )
	{
		super( eventType, oldObj, newObj );
		m_idsigCarto = source;
	}

	public IDsigCarto getIDsigCarto( )
	{
		return m_idsigCarto;
	}
}
