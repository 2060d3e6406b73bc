/*
 * Swing panel that shows an overview image of a single layer and outlines in red the current
 * extent of the main IDsigCarto registered under the same context in ComponentManager. initCarto
 * must be called first: it reads the size and servlet, creates the view box and loader, registers
 * the panel, adds the listeners, and calls loadData. loadData fetches the layer id and extent,
 * then a background thread loads the logo and the map image. Pressing or dragging recentres the
 * main view on the pointer, and releasing also asks the main to reload. m_loading, together with
 * the main's own flag, blocks mouse input while loading.
 */
package com.meldator.gis.applet;

import com.meldator.gis.common.Box;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPanel;

public class IDsigCartoMap extends JPanel
{
    private static final long serialVersionUID = 1L;
    
	String m_strServlet;
    /**
     * Panel size in pixels, taken from the width and height properties; used for both image
     * loading and coordinate conversion.
     */
    int m_w, m_h;
    BufferedImage m_map = null;
    private String m_strMessage = "";
    ResourceBundle messages = null;
    private Box m_visuBox = null;
    LoaderV2 m_loader;
    String m_themeName;
    /**
     * Written by the loader thread and read by the mouse listeners on the event thread, so it is
     * volatile.
     */
    volatile boolean m_loading = false;
    String m_strLogo = null;
    BufferedImage m_logo = null;
    /**
     * Full layer extent, widened by the loader thread to the panel's aspect ratio; it is the
     * reference for converting between world and pixel coordinates.
     */
    Box m_extends = null;
    private String m_contextComponent = "IDsig";
    
    /**
     * Width and height of the main's extent, captured on mouse press; while they are 0, release
     * and drag do nothing.
     */
    private double w = 0;
    private double h = 0;
   
	private static class ClicListener extends MouseAdapter
	{
		private final IDsigCartoMap map;

		private ClicListener(IDsigCartoMap map)
		{
			this.map = map;
		}

		/**
		 * Records the main's current extent size, then moves that box so it is centred on the
		 * pointer, hands it to the main, and repaints the outline.
		 */
		public void mousePressed( MouseEvent e )
		{
			IDsigCarto m = ComponentManager.getMain( map.m_contextComponent );
			if ( m == null )
			{
				return;
			}
			if ( map.m_map == null )
			{
				return;
			}
			if ( m.m_loading || map.m_loading )
			{
				return;
			}
			int x, y;

			x = e.getX();
			y = e.getY();

			Box b = m.getExtends();
			if ( b != null )
			{
				map.w = b.getWidth();
				map.h = b.getHeight();

				map.setVisuBox( x, y );
				m.setExtends( map.m_visuBox );
				map.repaint();
			}
		}

		/**
		 * Release can only act after a press has set w and h, and press already required a loaded
		 * image. Release is the one event that also calls reloadArea.
		 */
		public void mouseReleased( MouseEvent e )
		{
			IDsigCarto m = ComponentManager.getMain( map.m_contextComponent );
			if ( m == null )
			{
				return;
			}
			if ( m.m_loading || map.m_loading )
			{
				return;
			}
			int x, y;

			x = e.getX();
			y = e.getY();

			if ( map.w == 0 || map.h == 0 )
			{
			}
			else
			{
				map.setVisuBox( x, y );
				m.setExtends( map.m_visuBox );
				m.reloadArea();
				map.repaint();
			}
		}
	}
	
	private static class DragListener extends MouseMotionAdapter
	{
		private final IDsigCartoMap map;

		private DragListener(IDsigCartoMap map)
		{
			this.map = map;
		}

		/**
		 * Moves the box with the pointer and repaints, but leaves reloading to mouseReleased.
		 */
		public void mouseDragged( MouseEvent e )
		{
			IDsigCarto m = ComponentManager.getMain( map.m_contextComponent );
			if ( m == null )
			{
				return;
			}
			if ( map.m_map == null )
			{
				return;
			}
			if ( m.m_loading || map.m_loading )
			{
				return;
			}
			int x, y;
			x = e.getX();
			y = e.getY();

			if ( map.w == 0 || map.h == 0 )
			{
			}
			else
			{
				map.setVisuBox( x, y );
				m.setExtends( map.m_visuBox );
				map.repaint();
			}
		}
	} 

	private void loadData() throws LoaderException 
	{
	    final int m_id;
	    // -1 means no map was found; the panel then shows the wrongMap message and stops loading.
	    m_id = LoaderV2.loadMapId( m_strServlet );
	    if ( m_id == -1 ) {
	    	if ( messages != null )
    		{
    			setMessage( messages.getString( "wrongMap" ) );
    		}
    		else
    		{
    			setMessage( "" );
    		}
    		repaint();
	    	return;
	    }
	    m_extends = LoaderV2.loadLayerExtends( m_strServlet, m_id );
	    // With a null extent, no thread starts, m_loading stays false, and m_map stays null, so
	    // the panel ignores mouse input.
	    if ( m_extends != null )
	    {
		    m_loading = true;
		    new Thread()
		    {
		        public void run()
		        {
		        	// A null logo property or the value "nologo" skips the logo.
		        	if (m_strLogo != null && !m_strLogo.equals("nologo") ) {
		        		try {
		        			if ( messages != null )
		        				setMessage( messages.getString( "loadLogo" ) );
		        			else
		        				setMessage( "" );
		        			repaint();
		        			m_logo = LoaderV2.loadImage(m_strServlet, "LOGO", m_strLogo);
		        			// Shrinks the logo to fit the panel while keeping its proportions: a
		        			// 400x100 logo in a 200x100 panel gives ratios 0.5 and 1.0, uses 0.5,
		        			// and becomes 200x50. The zero check skips logos so thin they would
		        			// round to zero size, which BufferedImage rejects.
		        			if (m_logo.getWidth() > m_w || m_logo.getHeight() > m_h) {
		        				double ratio = Math.min((double)m_w / (double)m_logo.getWidth(),
		        						(double)m_h / (double)m_logo.getHeight());
		        				int nw = (int)(m_logo.getWidth() * ratio);
		        				int nh = (int)(m_logo.getHeight() * ratio);
		        				if (nw != 0 && nh != 0 ) {
			        				Image scaled = m_logo.getScaledInstance(nw, 
			        						nh, Image.SCALE_SMOOTH);
			        				BufferedImage buf = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
			        				Graphics g = buf.createGraphics();
			        				g.drawImage( scaled, 0,0, null );
			        				m_logo = buf;
		        				}
		        			}
		        		}
		        		catch (Exception e) {
		        			e.printStackTrace();
		        			System.err.println("Logo will not be displayed.");
		        		}
		        	} 
		        	if ( messages != null )
		        		setMessage( messages.getString( "loadMap" ) );
		        	else
		        		setMessage( "" );
		        	repaint();
		            double w,h;
		            // Compares pixels per world unit on each axis and enlarges the extent on the
		            // other axis so both scales match. Example: a 200x100 panel with a 1000x1000
		            // extent gives 0.2 against 0.1, so the extent becomes 2000x1000 about the same
		            // centre, at 0.1 pixel per unit.
		            if (m_w/m_extends.getWidth() > m_h/m_extends.getHeight()) {
		            	// image large, ajust extends to height
		            	w = m_extends.getHeight() * ((double)m_w/(double)m_h);
		            	h = m_extends.getHeight();            	
		            }
		            else {
		                w = m_extends.getWidth();
		                h = m_extends.getWidth() * ((double)m_h/(double)m_w);
		            }
		            
		            m_extends.setBox( m_extends.getCenterX() - w/2, 
		            		m_extends.getCenterY() - h/2, 
		            		m_extends.getCenterX() + w/2, 
		            		m_extends.getCenterY() + h/2);
		            
		       
		            Vector layers = new Vector();
		            Layer basicLayer = new Layer( m_id, "bidon for map" );
		            layers.add( basicLayer );	
		
		            // Load map theme if any
		            Vector themes = null;
		            if (m_themeName != null && !m_themeName.equals("")) {
		            	themes = new Vector();
		            	Theme theme = new Theme();
		            	theme.setName(m_themeName);
		            	theme.setLayerOrder(String.valueOf(m_id));
		            	theme.setVisibleLayerList(m_id, true);
		            	themes.addElement(theme);
		            }
		            
		            // On failure, m_map keeps its previous value (null on first load), but
		            // m_loading is still cleared below.
		            try {
						m_map = m_loader.loadImageIDsig( m_extends, layers, m_w, m_h, null, null,
						        themes, false );
					}
		            catch (Exception e) {
		            	if ( messages != null )
		            		setMessage( messages.getString( "loadError" ) );
		            	else
		            		setMessage( "" );
					}
					    
		            m_loading = false;
		            repaint();
		        }
		    }.start();
	    }
	}

	/**
	 * Draws the image stretched to the panel size, then converts the main's box to pixels. The y
	 * axis is flipped, because world y grows upward and screen y grows downward.
	 */
	public void paintComponent( Graphics g )
	{
		if ( m_map != null )
		{
		    
			synchronized ( m_map )
			{
				g.drawImage( m_map, 0, 0, m_w, m_h, null );
				IDsigCarto m = ComponentManager.getMain( this.m_contextComponent );
				if ( m != null )
				{
					Box b = m.getExtends();
					if ( b != null )
					{
						Graphics2D d2;
						d2 = (Graphics2D)g;
						d2.setColor( Color.red );
						double px = m_w / m_extends.getWidth();
						double py = m_h / m_extends.getHeight();
						d2.drawRect(
						        (int)((b.m_xMin - m_extends.m_xMin) * px),
						        (int)((m_extends.m_yMax - b.m_yMax) * py), 
						        (int)(b.getWidth() * px),
						        (int)(b.getHeight() * py)
						 );
					}
				}
			}
		}
	}

	/**
	 * Only shows the wrongMap message and repaints; no data is reloaded.
	 */
	public void update()
	{
		if ( messages != null )
		{
			setMessage( messages.getString( "wrongMap" ) );
		}
		else
		{
			setMessage( "" );
		}
		repaint();
	}

	/**
	 * Inverse of the paint transform. Example: extent x 0..2000 and y 0..1000 in a 200x100 panel
	 * gives rx = ry = 0.1. A click at (50,20) maps to centre (500,800), so with w=400 and h=200
	 * the box becomes 300..700 by 700..900. Does nothing before an extent exists, and relies on
	 * initCarto having created m_visuBox.
	 */
	private void setVisuBox( int x, int y )
	{
		double rx, ry;
		if ( m_extends != null )
		{
			rx = m_w / m_extends.getWidth();
			ry = m_h / m_extends.getHeight();
		}
		else
		{
			return;
		}
		
		double cx, cy;
		cx = m_extends.m_xMin + ( x / rx );
		cy = m_extends.m_yMax - ( y / ry );
		double minx, miny, maxx, maxy;
		minx = cx - w / 2.0;
		maxx = cx + w / 2.0;
		miny = cy - h / 2.0;
		maxy = cy + h / 2.0;
		m_visuBox.setBox( minx, miny, maxx, maxy );
	}

	public synchronized void setMessage( String mess )
	{
		m_strMessage = mess;
	}

	public synchronized String getMessage( )
	{
		return m_strMessage;
	}

	/** Creates new form IDsigCartoMap */
	public IDsigCartoMap()
	{
		try
		{
			// If the bundle is missing, messages stays null and every status message becomes the
			// empty string.
			messages = ResourceBundle.getBundle( "com/meldator/gis/applet/resources/IdWeb" );
		}
		catch ( MissingResourceException rs )
		{
			System.err.println( "Resource bundle not found" );
			messages = null;
		}
		this.initComponents();
		setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
	}

	public void initCarto(Properties props) throws LoaderException
	{
	    // Without a context property, the panel registers under the default "IDsig". Missing or
	    // non-numeric width or height makes Integer.parseInt throw NumberFormatException before
	    // any loading starts.
	    String context = props.getProperty( "context" );
	    if ( context != null )
	    {
	        m_contextComponent = context;
	    }
	    ComponentManager.addMap( this, m_contextComponent );
	    m_strServlet = props.getProperty( "servlet" );
	    m_w = Integer.parseInt( props.getProperty( "width" ) );
	    m_h = Integer.parseInt( props.getProperty( "height" ) );
	    m_visuBox = new Box();
	    m_loader = new LoaderV2(m_strServlet);
	    
	    if ( messages != null )
	    {
	    	 setMessage( messages.getString( "mapInit" ) );
	    }
	    else
	    {
	    	setMessage( "" );
	    }
	    this.m_strLogo = props.getProperty( "logo" );
	    this.m_themeName = props.getProperty("theme");
	    addMouseListener( new ClicListener( this ) );
	    addMouseMotionListener( new DragListener( this ) );
	
	    loadData();
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{
		setLayout( new BorderLayout() );
		setBackground( new Color( 153, 244, 51 ) );
	}
}
