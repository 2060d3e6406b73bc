/*
 * Describes a map layer by numeric id and name. A new layer is visible but not selectable.
 * toString returns only the id as decimal text.
 */
package com.meldator.gis.applet;

public class Layer 
{
	private int m_identifier;
	public String m_name;
	public boolean m_bSelectable;
	private boolean m_bVisible;
	
	public Layer( int identifier, String name ) 
	{
	    this.m_bSelectable = false;
	    this.m_bVisible = true;
		m_identifier = identifier;
		m_name = name;
	}
	
	public int getId()
	{
		return this.m_identifier;
	}
	
	public void setSelectable( boolean selectable )
	{
		m_bSelectable = selectable;
	}
	
	public void setVisible( boolean visible )
	{
		m_bVisible = visible;
	}
	
	public boolean isVisible()
	{
		return m_bVisible;
	}
	
	public String toString() 
	{
		return Integer.toString( this.m_identifier );
	}
	
}
