package com.meldator.gis.applet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Theme
{
	/**
	 * A layer number with its own visibility flag. The list may hold duplicate numbers.
	 */
	private class ThemeLayer
	{
		public int numero;

		public boolean isVisible;

		public ThemeLayer(int num, boolean isVisible)
		{
			this.numero = num;
			this.isVisible = isVisible;
		}
	}

	private String m_name = "";

	private Vector m_layerList;

	private Properties m_properties;

	private boolean m_bIsVisible = true;

	public Theme()
	{
		m_layerList = new Vector();
		m_properties = new Properties();
	}
	
	public String getName()
	{
		return(m_name);
	}

	/**
	 * @return un tableau d'entiers correspondant aux numeros des produits du
	 *         thème
	 */
	public int[] getLayer()
	{
		int[] layerTab = new int[m_layerList.size()];
		for( int i = 0; i < m_layerList.size(); i++ )
			layerTab[i] = ((ThemeLayer) m_layerList.elementAt(i)).numero;
		return layerTab;
	}

	/**
	 * @return un tableau d'entiers correspondant aux numeros des produits du
	 *         thème et qui sont visibles ( isVisble = true )
	 */
	public int[] getVisibleLayer()
	{
		// The array is sized by a first counting pass and filled in list order.
		int size = this.sizeVisibleLayer();
		ThemeLayer currentLayer;
		int[] layerTab = new int[size];
		int j = 0;
		for( int i = 0; i < m_layerList.size(); i++ )
		{
			currentLayer = (ThemeLayer) m_layerList.elementAt(i);
			if( currentLayer.isVisible )
			{
				layerTab[j] = currentLayer.numero;
				j++;
			}
		}
		return layerTab;
	}

	public Properties getProperties()
	{
		return m_properties;
	}

	public int size()
	{
		return m_layerList.size();
	}

	/**
	 * @return le nombre de produit dont isVisible est à true
	 */
	public int sizeVisibleLayer()
	{
		int size = 0;
		for( int i = 0; i < m_layerList.size(); i++ )
		{
			ThemeLayer currentLayer = (ThemeLayer) m_layerList.elementAt(i);
			if( currentLayer.isVisible )
				size++;
		}
		return size;
	}

	public void setName( String name )
	{
		if( name == null )
			name = "";
		m_name = name;
	}

	/**
	 * A partir d'une chaine de caractère composé des numéros des produits
	 * séparés d'une ',' on ajoute ceux-ci au thème, non visibles
	 */
	public void setLayerOrder( String layerStrList )
	{// numero1,numero2,...
		// Tokens are appended to the existing list. Tokens that are not integers, including ones
		// with spaces such as " 2", are skipped silently.
		StringTokenizer st = new StringTokenizer(layerStrList, ",");
		for( ; st.hasMoreTokens(); )
		{
			try
			{
				int numero = Integer.parseInt(st.nextToken());
				ThemeLayer tl = new ThemeLayer(numero, false);
				m_layerList.addElement(tl);
			}
			catch( NumberFormatException e )
			{
			}
		}
	}

	public void setVisibility( boolean bVisibility )
	{
		// Theme-level flag, independent of each layer's isVisible.
		m_bIsVisible = bVisibility;
	}

	public boolean isShow()
	{
		return m_bIsVisible;
	}

	public void setAllLayerVisibility( boolean bVisibility )
	{
		for( int i = 0; i < m_layerList.size(); i++ )
			((ThemeLayer) m_layerList.elementAt(i)).isVisible = bVisibility;
	}

	/**
	 * appelle la méthode setVisibleLayerList( int numLayer, boolean
	 * visible) pour chacun des numéros; se termine une fois que
	 * tous les numéros ont été parcourus
	 */
	public void setVisibleLayerList( String layerStrList, boolean visible )
	{// numero1,numero2,...
		StringTokenizer st = new StringTokenizer(layerStrList, ",");
		for( ; st.hasMoreTokens(); )
		{
			try
			{
				int numero = Integer.parseInt(st.nextToken());
				this.setVisibleLayerList(numero, visible);
			}
			catch( NumberFormatException e )
			{
			}
		}
	}

	public void setVisibleLayerList( int numLayer, boolean visible )
	{
		for( int i = 0; i < m_layerList.size(); i++ )
		{
			ThemeLayer tl = (ThemeLayer) m_layerList.elementAt(i);
			if( tl.numero == numLayer )
			{
				tl.isVisible = visible;
				// Ends the loop, so only the first layer with this number changes.
				i = m_layerList.size();
			}
		}
	}

	public void setProperties( Properties p )
	{
		// null clears the properties, so that write always has a list to write
		m_properties = (p == null ? new Properties() : p);
	}

	public void setParam( String key, String val )
	{
		// Never null since the constructor and setProperties; kept as a guard.
		if( m_properties == null )
			m_properties = new Properties();
		m_properties.put(key, val);
	}

	/**
	 * écrit dans le flux out_stream l'état de l'ensemble du thème : le nom du
	 * thème, la liste des couches ; une couche a comme propriété sont numéro et
	 * ça visibilité : true = visible; pour finir, on écrit la liste des propriété
	 * du thème
	 */
	public void write( ObjectOutputStream out_stream ) throws IOException
	{
		// Field order must match read() exactly: name, layer count, then number and visibility per
		// layer, then property count and key/value pairs.
		out_stream.writeUTF(m_name);
		out_stream.writeInt(m_layerList.size());
		for( int i = 0; i < m_layerList.size(); i++ )
		{
			ThemeLayer currentTL = (ThemeLayer) m_layerList.elementAt(i);
			out_stream.writeInt(currentTL.numero);
			out_stream.writeBoolean(currentTL.isVisible);
		}
		out_stream.writeInt(m_properties.size());
		// Hashtable order is not stable. read() rebuilds a Properties, so order does not matter.
		for( Enumeration e = m_properties.keys(); e.hasMoreElements(); )
		{
			String k = (String) e.nextElement();
			String v = m_properties.getProperty(k);
			out_stream.writeUTF(k);
			out_stream.writeUTF(v);
		}
	}

	/**
	 * cette methode et la methode write() permet dans un premier temps d'ecrire
	 * dans un flux la configuration du theme; puis ensuite de
	 * reconstruire le theme avec toutes ses preferences
	 * 
	 */
	public void read( ObjectInputStream in_stream ) throws IOException
	{
		// The list and properties are replaced outright. m_bIsVisible is not stored and keeps its
		// current value.
		m_name = in_stream.readUTF();
		m_layerList = new Vector();
		int size = in_stream.readInt();
		for( int i = 0; i < size; i++ )
		{
			ThemeLayer tl = new ThemeLayer(in_stream.readInt(), 
					in_stream.readBoolean());
			m_layerList.addElement(tl);
		}
		m_properties = new Properties();
		int size_params = in_stream.readInt();
		for( int i = 0; i < size_params; i++ )
			m_properties.setProperty(in_stream.readUTF(), 
					in_stream.readUTF());
	}

	public String toString()
	{
		return m_name;
	}

}
