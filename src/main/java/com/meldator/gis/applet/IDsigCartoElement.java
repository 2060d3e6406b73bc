/*
 * Holds one map element: its identifier, layer, type, bounding Box, WKT geometry text, and a set
 * of named string attributes. The attribute map is created lazily on the first addAttribute. Until
 * then, reads return null, removals do nothing, and getAttributeKeys returns null rather than an
 * empty iterator.
 */
package com.meldator.gis.applet;

import com.meldator.gis.common.Box;

import java.util.HashMap;
import java.util.Iterator;

public class IDsigCartoElement
{
    private String m_strIdent;
    private String m_strLayer;
    private String m_strType;
    private Box m_box;
    /**
     * Stays null until the first addAttribute; every attribute method checks for that.
     */
    private HashMap m_hAttributes;
    private String m_strGeometryWKT;
    
    public String getGeometryWKT()
    {
        return this.m_strGeometryWKT;
    }
    
    public void setGeometryWKT( String geometry )
    {
        this.m_strGeometryWKT = geometry;
    }

    public String getIdent()
    {
        return this.m_strIdent;
    }
    
    public void setIdent( String ident )
    {
        this.m_strIdent = ident;
    }

    public String getLayer()
    {
        return this.m_strLayer;
    }
    
    public void setLayer( String sLayer )
    {
        this.m_strLayer = sLayer;
    }
    
    public String getType()
    {
        return this.m_strType;
    }
    
    public void setType( String type )
    {
        this.m_strType = type;
    }
    
    public Box getBox()
    {
        return m_box;
    }
    
    public void setBox( Box box )
    {
        this.m_box = box;
    }
    
    /**
     * Adding a name that already exists replaces its value, so each name holds at most one value.
     */
    public void addAttribute( String name, String value )
    {
        if ( this.m_hAttributes == null )
        {
            m_hAttributes = new HashMap();
        }
        if ( this.m_hAttributes.containsKey( name ) )
        {
            this.m_hAttributes.remove( name );
        }
        this.m_hAttributes.put( name, value );
    }
    
    public void removeAttribute( String name )
    {
        if ( this.m_hAttributes != null )
        {
            this.m_hAttributes.remove( name );
        }
    }
    
    /**
     * Returns null both when no attribute was ever added and when the name is absent. The cast
     * holds because addAttribute stores only Strings.
     */
    public String getAttribute( String name )
    {
        String value = null;
        if ( this.m_hAttributes != null )
        {
            value = (String)this.m_hAttributes.get( name );
        }
        return value;
    }
    
    /**
     * Callers must check for null, because no iterator exists before the first addAttribute. The
     * iterator is over the live key set, so changing attributes while iterating is not supported
     * by HashMap.
     */
    public Iterator getAttributeKeys()
    {
        if ( this.m_hAttributes != null )
        {
            return this.m_hAttributes.keySet().iterator();
        }
        else
        {
            return null;
        }
    }
}
