/*
 * Keeps one static registry, keyed by a context string, that pairs a WebApplet with a WebAppletMap
 * so each can look up the other. addMain and addMap create the context's entry on first use and
 * fill one slot. removeMain and removeMap clear only that slot and keep the entry. removeContext
 * drops the whole entry. The getters return null both for an unknown context and for an empty
 * slot, so callers must handle null either way.
 */
package com.meldator.gis.applet;

import java.util.Hashtable;

public class AppletManager 
{
    /**
     * Maps each context String to its AppletDefinition; because it is a Hashtable, a null context
     * throws NullPointerException in every method here.
     */
    static Hashtable    m_hApplets = new Hashtable();
    
    /**
     * AppletDefinition is a non-static inner class, so creating one needs an enclosing instance;
     * this static instance supplies it through getAppletDefinition.
     */
    static AppletManager    me = new AppletManager();
    
    /**
     * Holds one main applet and one map applet for a single context; either slot may be null until
     * it is set, or after it is removed.
     */
    class AppletDefinition
    {
        WebApplet       m_main;
        
        WebAppletMap    m_map;
        
        void setMain( WebApplet wa )
        {
            m_main = wa;
        }
        
        void setMap( WebAppletMap wa )
        {
            m_map = wa;
        }
        
        WebApplet getMain( )
        {
            return m_main;
        }
        
        WebAppletMap getMap( )
        {
            return m_map;
        }
    }
    
    AppletDefinition    getAppletDefinition()
    {
        return new AppletDefinition();
    }
    
    /**
     * Creates the entry only when it is absent, so adding a main keeps any map already registered
     * under the same context; a second call replaces the earlier main.
     */
    static void addMain( WebApplet mw, String context )
    {
        if ( !m_hApplets.containsKey( context ) )
        {
            m_hApplets.put( context, me.getAppletDefinition() );
        }
        AppletDefinition ad = (AppletDefinition)m_hApplets.get( context );
        ad.setMain( mw );
    }
    
    static void addMap( WebAppletMap mw, String context )
    {
        if ( !m_hApplets.containsKey( context ) )
        {
            m_hApplets.put( context, me.getAppletDefinition() );
        }
        AppletDefinition ad = (AppletDefinition)m_hApplets.get( context );
        ad.setMap( mw );
    }
    
    /**
     * Only empties the main slot; the entry stays, so count() does not drop and getMap still finds
     * the map.
     */
    static void removeMain( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            AppletDefinition ad = (AppletDefinition)m_hApplets.get( context );
            ad.setMain( null );
        }
    }
    
    static void removeMap( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            AppletDefinition ad = (AppletDefinition)m_hApplets.get( context );
            ad.setMap( null );
        }
    }
    
    /**
     * Drops both slots at once; an unknown context is ignored.
     */
    static void removeContext( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            m_hApplets.remove( context );
        }
    }
    
    public static WebApplet getMain( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            AppletDefinition ad = (AppletDefinition)m_hApplets.get( context );
            return ad.getMain();
        }
        else
        {
            return null;
        }
    }
    
    public static WebAppletMap getMap( String context )
    {
        if ( m_hApplets.containsKey( context ) )
        {
            AppletDefinition ad = (AppletDefinition)m_hApplets.get( context );
            return ad.getMap();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Counts contexts, including entries whose two slots have both been cleared by removeMain and
     * removeMap.
     */
    static int count()
    {
        return m_hApplets.size();
    }
}
