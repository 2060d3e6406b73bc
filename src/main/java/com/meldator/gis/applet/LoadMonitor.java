/*
 * Holds a single progress value, starting at 0 and reset to 0. setProgress stores any double
 * without checking its range.
 */
package com.meldator.gis.applet;

public class LoadMonitor
{
    private double m_progress;
    
    public LoadMonitor()
    {
        this.m_progress = 0.0;
    }
    
    public void reset()
    {
        this.m_progress = 0.0;
    }
    
    public void setProgress( double progress )
    {
        this.m_progress = progress;
    }
    
    public double getProgress()
    {
        return this.m_progress;
    }
    
}
