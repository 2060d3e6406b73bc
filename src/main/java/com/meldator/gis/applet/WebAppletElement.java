package com.meldator.gis.applet;

import javax.swing.JApplet;

/**
 * Applet Base Class
 *<P>Traite les éléments de base des applets: la gestion des events souris/clavier, les messages pour l'utilisateur.
 */

public abstract class WebAppletElement
	extends JApplet
{
	protected String formatServlet( String servlet )
	{
		int port = this.getCodeBase().getPort();

		if( servlet == null )
			servlet = "/servlet/ImageEngineServlet";

		// A relative path is prefixed with the code base host and port.
		if( !servlet.startsWith("http://") && !servlet.startsWith("https://") )
		{
			// -1 means the code base URL has no explicit port, so none is added.
			if( port == -1 )
				servlet = "http://" + this.getCodeBase().getHost() + servlet;
			else
				servlet = "http://" + this.getCodeBase().getHost() + ":" + port + servlet;
		}

		return servlet;
	}

	/**
	 * Fonction a redefinir. Mise a jour de l'applet.
	 */
	public abstract void update();

}
