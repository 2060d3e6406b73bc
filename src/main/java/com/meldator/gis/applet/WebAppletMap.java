package com.meldator.gis.applet;

import com.meldator.gis.common.Box;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Applet Map principal.
 *<P>Fait un zoom sur la carte. Affiche la zone géographique affichée sur la première applet.
 */

public class WebAppletMap
	extends WebAppletElement
{

	// Valeurs
	String m_strServlet = null; //http://serveur:port/servlet...

	BufferedImage m_map = null; //image de la carte au départ
	private String m_strMessage = ""; // message pour l'utilisateur
	Box m_extends = null; //box image en départ
	int m_w, m_h; //taille de la zone graphique

	private Box m_visuBox = null;
	private double w = 0, h = 0;

	// Informations
	volatile boolean m_loading = false; //pour bloquer le chargement
	String m_strLogo = null;
	BufferedImage m_logo = null;

	//ajout des messages
	ResourceBundle messages = null;

	//theme
	String m_themeName;

	//Multi-documents
	private String m_contextApplet = "IDsig";

	//Loader
	LoaderV2 m_loader;

	//*************************** Constructeur & initialisation ************************

	public void init()
	{
		//Multi-document
		String contextParam = super.getParameter("context");
		// The context key links this applet to its main applet in AppletManager. destroy() removes
		// the entry under the same key.
		if( contextParam != null )
			m_contextApplet = contextParam;

		//initialisation de la reference à l'applet
		AppletManager.addMap(this, m_contextApplet);
		//initialisation des parametres
		m_w = (int) this.getBounds().getWidth(); //taille de la zone graphique applet
		m_h = (int) this.getBounds().getHeight();
		m_visuBox = new Box();

		this.addMouseListener(new ClicListener(this));
		this.addMouseMotionListener(new DragListener(this));

		//chargement des messages
		try
		{
			messages = ResourceBundle.getBundle("com/meldator/gis/applet/resources/IdWeb");
		}
		catch( MissingResourceException e )
		{
			System.err.println("Resource bundle not found");
		}

		// Récupération des paramètres
		this.m_strServlet = this.formatServlet(this.getParameter("servlet"));
		m_loader = new LoaderV2(this.m_strServlet);

		//1° message
		if( messages != null )
			setMessage(messages.getString("mapInit"));
		else
			setMessage("");

		this.m_strLogo = this.getParameter("logo");

		this.m_themeName = this.getParameter("theme");
		this.loadData();
	}

	/** Appelé lorsque l'applet est déchargée de la mémoire */
	public void destroy()
	{
		AppletManager.removeMap(m_contextApplet);
	}

	/** Chargement des Box images & logo */
	private void loadData()
	{
		try
		{
			//id carte
			final int loadMapId = LoaderV2.loadMapId(this.m_strServlet);

			//si ok
			if( loadMapId != -1 )
			{
				//box de cet id
				m_extends = LoaderV2.loadLayerExtends(this.m_strServlet, 
						loadMapId);

				//si ok
				if( m_extends != null )
				{
					// Set before the thread starts so mouse handlers in both applets ignore input
					// until loading ends.
					m_loading = true;

					//thread
					new Thread()
					{

						/** Executer par le Thread */
						public void run()
						{ //1 chargement du logo

							if( m_strLogo != null 
									&& !m_strLogo.equals("nologo") )
							{
								try
								{
									if( messages != null )
										setMessage(messages
												.getString("loadLogo"));
									else
										setMessage("");
									repaint();
									m_logo = LoaderV2.loadImage(m_strServlet, 
											"LOGO", // C'est un logo
											m_strLogo);
									//redimension (garde le ratio L/H);
									if( m_logo.getWidth() > m_w
											|| m_logo.getHeight() > m_h )
									{

										// Scales to fit the applet while keeping the ratio.
										// Example: logo 400x100 in 200x200 gives ratios 0.5 and 2,
										// so 200x50.
										double ratioW = ((double) m_w)
												/ ((double) m_logo.getWidth());
										double ratioH = ((double) m_h)
												/ ((double) m_logo.getHeight());

										double ratioMin = Math.min(ratioW, 
												ratioH);

										int newW = (int) (m_logo.getWidth() * ratioMin);
										int newH = (int) (m_logo.getHeight() * ratioMin);
										// Truncation can give 0 for extreme ratios, and a
										// zero-size BufferedImage cannot be built. The unscaled
										// logo is kept then.
										if( newW != 0 && newH != 0 )
										{
											Image tmpImg = m_logo
													.getScaledInstance(newW, 
															newH, 
															Image.SCALE_SMOOTH);
											BufferedImage bimg;
											bimg = new BufferedImage(newW, 
													newH, 
													BufferedImage.TYPE_INT_RGB);
											Graphics g = bimg.createGraphics();
											g.drawImage(tmpImg, 0, 0, null);
											m_logo = bimg;
										}
									}//fin de la redim.

								}
								catch( Exception e )
								{
									e.printStackTrace();
									System.err
											.println("Logo will not be displayed.");
								}
							} //fin logo

							//Chargement de la carte
							if( messages != null )
								setMessage(messages.getString("loadMap"));
							else setMessage("");
							repaint();

							//retailler la zone m_extends pour etre dans le ratio
							//W et H applets
							double dx = 0, dy = 0;

							// Same centred widening as Tools.setBoxArea. m_extends is changed in
							// place, so paint and setVisuBox use the widened box.
							if( m_w / m_extends.getWidth() > m_h / m_extends.getHeight() )
							{
								dx = m_extends.getHeight()
										* ((double) m_w / (double) m_h);
								dy = m_extends.getHeight();
							}
							else
							{
								dx = m_extends.getWidth();
								dy = m_extends.getWidth()
										* ((double) m_h / (double) m_w);
							}

							m_extends.setBox(
									(m_extends.getCenterX() - dx / 2), 
									(m_extends.getCenterY() - dy / 2), 
									(m_extends.getCenterX() + dx / 2), 
									(m_extends.getCenterY() + dy / 2));

							//chargement de l'image
							Vector singleLayer = new Vector();
							singleLayer.add(new Layer(loadMapId, "bidon for map"));

							//theme
							Vector vectTheme = null;
							// The theme is sent only for a non-empty parameter, and it holds just
							// the map layer, made visible.
							if( m_themeName != null && m_themeName.equals("") != true )
							{
								vectTheme = new Vector();
								Theme th = new Theme();
								th.setName(m_themeName);
								th.setLayerOrder(String.valueOf(loadMapId));
								th.setVisibleLayerList(loadMapId, true);
								vectTheme.addElement(th);
							}

							// On failure m_map stays null and paint draws nothing. m_loading is
							// still reset below.
							try
							{
								m_map = m_loader.loadImageIDsig(m_extends, 
										singleLayer, 
										m_w, 
										m_h, 
										null, 
										null, 
										vectTheme, 
										false);
							}
							catch( Exception e )
							{
								//chargement error
								if( messages != null )
									setMessage(messages.getString("loadError"));
								else setMessage("");
							}

							//plus de loading
							m_loading = false;
							//update visu
							repaint();

						} //fin run
					}.start();
				}
			}
			else
			{
				//message erreur
				if( messages != null )
					setMessage(messages.getString("wrongMap"));
				else setMessage("");
				this.repaint();
			}
		}
		catch( LoaderException e )
		{
			System.out.println("WebAppletMap.loadData() : " + e);
			e.printStackTrace();
		}
	}

	public void update()
	{
		// message erreur
		if( messages != null )
			setMessage(messages.getString("wrongMap"));
		else setMessage("");
		// repaint
		this.repaint();
	}

	//**************************** Paint ****************************************

	public void paint( Graphics g )
	{
		if( m_map != null )
		{
			synchronized( m_map )
			{
				//carte
				g.drawImage(m_map, 0, 0, m_w, m_h, null);
				//carré rouge carto
				WebApplet wapp = AppletManager.getMain(m_contextApplet);
				if( wapp != null )
				{
					Box boxM = wapp.getExtends();
					if( boxM != null )
					{
						Graphics2D g2 = (Graphics2D) g;
						g2.setColor(Color.red);
						// Converts the main applet's extent to pixels, with y flipped because yMax
						// is the top row. Example: extent 1000 wide at m_w 200 gives 0.2, so xMin
						// 500 maps to x 100.
						double ratexM = m_w / m_extends.getWidth();
						double rateyM = m_h / m_extends.getHeight();
						g2.drawRect(
								(int) ((boxM.m_xMin - m_extends.m_xMin) 
										* ratexM), 
								(int) ((m_extends.m_yMax - boxM.m_yMax) 
										* rateyM), 
								(int) (boxM.getWidth() * ratexM), 
								(int) (boxM.getHeight() * rateyM));
					}
				}
			}
		}
	}

	/** Changement du message */
	synchronized public void setMessage( String strMessage )
	{
		this.m_strMessage = strMessage;
	}

	/** Return message */
	synchronized public String getMessage()
	{
		return m_strMessage;
	}

	//****************************** Event *****************************************

	private static class ClicListener
		extends MouseAdapter
	{
		private final WebAppletMap map;

		private ClicListener( WebAppletMap map )
		{
			this.map = map;
		}

		public void mousePressed( MouseEvent evt )
		{
			WebApplet wapp = AppletManager.getMain(this.map.m_contextApplet);
			if( wapp != null )
			{
				// no extent when the map could not be loaded: nothing to place
				if( wapp.m_loading || this.map.m_loading || this.map.m_extends == null )
					return;
				int x = evt.getX();
				int y = evt.getY();
				Box tmp = wapp.getExtends();
				if( tmp != null )
				{
					// The press stores the main view's current size, so dragging keeps that size
					// and only moves the centre.
					this.map.w = tmp.getWidth();
					this.map.h = tmp.getHeight();
					this.map.setVisuBox(x, y);
					wapp.setExtends(this.map.m_visuBox);
					this.map.repaint();
				}
			}
		}

		public void mouseReleased( MouseEvent evt )
		{
			WebApplet wapp = AppletManager.getMain(this.map.m_contextApplet);
			if( wapp != null )
			{
				if( wapp.m_loading || this.map.m_loading )
					return;
				int x = evt.getX();
				int y = evt.getY();
				// A zero size means no press stored one yet, so the box cannot be placed.
				if( (this.map.w == 0) || (this.map.h == 0) )
					return;
				this.map.setVisuBox(x, y);
				wapp.setExtends(this.map.m_visuBox);
				// The main applet reloads only on release. Dragging only moves the rectangle.
				wapp.reloadArea();
				this.map.repaint();
			}
		}
	}

	private static class DragListener
		extends MouseMotionAdapter
	{
		private final WebAppletMap map;

		private DragListener( WebAppletMap map )
		{
			this.map = map;
		}

		public void mouseDragged( MouseEvent evt )
		{
			WebApplet wapp = AppletManager.getMain(this.map.m_contextApplet);
			if( wapp != null )
			{
				if( wapp.m_loading || this.map.m_loading )
					return;
				int x = evt.getX();
				int y = evt.getY();
				if( (this.map.w == 0) || (this.map.h == 0) )
					return;
				this.map.setVisuBox(x, y);
				wapp.setExtends(this.map.m_visuBox);
				this.map.repaint();
			}
		}

	}

	/**
	 * Fonction qui positionne un rectangle dans la visu carte suite à un zoom dans
	 * l'autre applet.
	 * <P>Modification de m_visuBox.
	 */
	private void setVisuBox( int x, int y )
	{
		double ratex = m_w / m_extends.getWidth();
		double ratey = m_h / m_extends.getHeight();

		// Pixel to map coordinate, with y measured down from yMax. Example: extent x 0..1000 at
		// m_w 200, click x 50 gives xC 250; w 100 gives 200..300.
		double xC = m_extends.m_xMin + (x / ratex);
		double yC = m_extends.m_yMax - (y / ratey);

		double xMin = xC - (w / 2);
		double xMax = xC + (w / 2);

		double yMin = yC - (h / 2);
		double yMax = yC + (h / 2);

		m_visuBox.setBox(xMin, yMin, xMax, yMax);
	}

	//*************************** FIN Class ****************************************

}
