/*
 * Base for events that carry an integer type code and the old and new values of what changed.
 * Subclasses define the codes and add the event source; the values are stored exactly as given and
 * may be null.
 */
package com.meldator.gis.applet;

public abstract class BaseEvent
{
    protected Object      m_oldObject;
    protected Object      m_newObject;
    protected int           m_eventType;

    public BaseEvent( int eventType, Object oldObj, Object newObj )
    {
        m_eventType = eventType;
        m_oldObject  = oldObj;
        m_newObject  = newObj;
    }

    public int getEventType( )
    {
        return m_eventType;
    }

    public Object getNewObject( )
    {
        return m_newObject;
    }

    public Object getOldObject( )
    {
        return m_oldObject;
    }

}
