/*
 * Stand-in for the applet host (the browser's Java plug-in), which no package registry serves
 * for this Java: it does the host's part and no more. A window holds WebApplet and WebAppletMap
 * side by side; each gets its parameters (read from a properties file, as a page's <param>
 * tags), an AppletStub and an AppletContext whose showDocument prints the URL and target it is
 * given; each applet is sized, then init and start are called. Buttons below make the calls
 * that a page's script makes on WebApplet: Zoom +, Zoom -, Zoom box, Info and Home.
 *
 *   java applethost.AppletHost [webapplet.properties] [webappletmap.properties]
 */
package applethost;

import com.meldator.gis.applet.WebApplet;
import com.meldator.gis.applet.WebAppletMap;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class AppletHost implements AppletStub, AppletContext
{
	private Applet m_applet;
	private Properties m_parameters;
	private URL m_base;

	private AppletHost( Applet applet, Properties parameters ) throws Exception
	{
		m_applet = applet;
		m_parameters = parameters;
		m_base = new URL(parameters.getProperty("documentBase", "http://localhost:8380/"));
	}

	/**
	 * Does the host's part for one applet: its stub and context, its size ("width" and "height"
	 * parameters), then init and start.
	 */
	public static Applet run( Applet applet, Properties parameters ) throws Exception
	{
		applet.setStub(new AppletHost(applet, parameters));
		Dimension size = new Dimension(Integer.parseInt(parameters.getProperty("width")),
				Integer.parseInt(parameters.getProperty("height")));
		applet.setPreferredSize(size);
		applet.setSize(size);
		applet.init();
		applet.start();
		return applet;
	}

	public static void main( String[] args ) throws Exception
	{
		JFrame frame = new JFrame("IDsig applets");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(new FlowLayout());
		// the overview first, as a page places it, so that it is registered when the main applet
		// starts loading
		frame.add(run(new WebAppletMap(), load(args.length > 1 ? args[1] : "stubs/applethost/webappletmap.properties")));
		WebApplet applet = (WebApplet) run(new WebApplet(), load(args.length > 0 ? args[0] : "stubs/applethost/webapplet.properties"));
		frame.add(applet, 0);
		// the calls a page's script makes, as buttons
		JPanel buttons = new JPanel();
		addButton(buttons, "Zoom +", () -> applet.zoomIn(2));
		addButton(buttons, "Zoom -", () -> applet.zoomOut(2));
		addButton(buttons, "Zoom box", applet::zoomBox);
		addButton(buttons, "Info", applet::showInfo);
		addButton(buttons, "Home", applet::goHome);
		frame.add(buttons);
		frame.pack();
		frame.setVisible(true);
	}

	private static void addButton( JPanel panel, String label, Runnable action )
	{
		JButton b = new JButton(label);
		b.addActionListener(e -> action.run());
		panel.add(b);
	}

	private static Properties load( String file ) throws Exception
	{
		Properties p = new Properties();
		try( InputStream in = new FileInputStream(file) )
		{
			p.load(in);
		}
		return p;
	}

	// === AppletStub ===

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return m_base;
	}

	public URL getCodeBase()
	{
		return m_base;
	}

	public String getParameter( String name )
	{
		return m_parameters.getProperty(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize( int width, int height )
	{
		m_applet.setSize(width, height);
	}

	// === AppletContext ===

	public void showDocument( URL url )
	{
		showDocument(url, "_self");
	}

	public void showDocument( URL url, String target )
	{
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus( String status )
	{
		System.out.println(status);
	}

	public AudioClip getAudioClip( URL url )
	{
		return null;
	}

	public Image getImage( URL url )
	{
		return null;
	}

	public Applet getApplet( String name )
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.singletonList(m_applet));
	}

	public void setStream( String key, InputStream stream )
	{
	}

	public InputStream getStream( String key )
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.emptyIterator();
	}
}
