/*
 * Keeps one static registry, keyed by a context string, pairing an IDsigCarto main component with
 * its IDsigCartoMap overview. IDsigCartoMap registers itself through addMap and then finds its
 * main through getMain from its mouse listeners and paint code, so both must use the same context.
 * Entries are created lazily by either add method, and removing one side keeps the entry. The
 * getters return null for an unknown context or an unset slot.
 */
package com.meldator.gis.applet;

import java.util.Hashtable;

public class ComponentManager 
{
    /**
     * Maps each context String to its ComponentDefinition; because it is a Hashtable, a null
     * context key throws NullPointerException.
     */
    static Hashtable    m_hApplets = new Hashtable();
    
    /**
     * Needed only as the enclosing instance for creating the inner, non-static
     * ComponentDefinition.
     */
    static ComponentManager    me = new ComponentManager();
    
    class ComponentDefinition
    {
        IDsigCarto       m_main;
        
        IDsigCartoMap    m_map;
        
        void setMain( IDsigCarto wa )
        {
            m_main = wa;
        }
        
        void setMap( IDsigCartoMap wa )
        {
            m_map = wa;
        }
        
        IDsigCarto getMain( )
        {
            return m_main;
        }
        
        IDsigCartoMap getMap( )
        {
            return m_map;
        }
    }
    
    ComponentDefinition    getComponentDefinition()
    {
        return new ComponentDefinition();
    }
    
    /**
     * Reuses an existing entry, so a map registered earlier under the same context stays paired; a
     * later call overwrites the previous main.
     */
    static void addMain( IDsigCarto mw, String context )
    {
        if ( !m_hApplets.containsKey( context ) )
        {
            m_hApplets.put( context, me.getComponentDefinition() );
        }
        ComponentDefinition ad = (ComponentDefinition)m_hApplets.get( context );
        ad.setMain( mw );
    }
    
    static void addMap( IDsigCartoMap mw, String context )
    {
        if ( !m_hApplets.containsKey( context ) )
        {
            m_hApplets.put( context, me.getComponentDefinition() );
        }
        ComponentDefinition ad = (ComponentDefinition)m_hApplets.get( context );
        ad.setMap( mw );
    }
    
    /**
     * Clears just the main slot; until a new main is added, getMain returns null, and
     * IDsigCartoMap then ignores mouse input and draws no rectangle.
     */
    static void removeMain( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            ComponentDefinition ad = (ComponentDefinition)m_hApplets.get( context );
            ad.setMain( null );
        }
    }
    
    static void removeMap( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            ComponentDefinition ad = (ComponentDefinition)m_hApplets.get( context );
            ad.setMap( null );
        }
    }
    
    static void removeContext( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            m_hApplets.remove( context );
        }
    }
    
    /**
     * Returns null in two cases, an unknown context or a context whose main was never set or was
     * removed.
     */
    public static IDsigCarto getMain( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            ComponentDefinition ad = (ComponentDefinition)m_hApplets.get( context );
            return ad.getMain();
        }
        else
        {
            return null;
        }
    }
    
    public static IDsigCartoMap getMap( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            ComponentDefinition ad = (ComponentDefinition)m_hApplets.get( context );
            return ad.getMap();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Includes entries whose two slots are both null.
     */
    static int count()
    {
        return m_hApplets.size();
    }
}
