package com.meldator.gis.applet;

import com.meldator.gis.common.Box;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class Tools
{
	/**
	 * Fonction qui corrige une zone selon les dimensions pour ne pas être
	 * défavorisé. Retourne la Box problème corrigé.
	 */
	public static Box setBoxArea( String box, int width, int height )
	{
		try
		{
			// Expects "xMin,yMin,xMax,yMax". Fewer tokens give an empty Box, extra tokens are
			// ignored, and a non-numeric token throws NumberFormatException.
			StringTokenizer st = new StringTokenizer(box, ",");

			double xMin = Double.parseDouble(st.nextToken());
			double yMin = Double.parseDouble(st.nextToken());
			double xMax = Double.parseDouble(st.nextToken());
			double yMax = Double.parseDouble(st.nextToken());
			return Tools.setBoxArea(xMin, yMin, xMax, yMax, width, height);
		}
		catch( NoSuchElementException e )
		{
			return new Box();
		}
	}

	/**
	 * Fonction qui corrige une zone selon les dimensions pour ne pas être
	 * défavorisé. Retourne la Box problème corrigé.
	 */
	public static Box setBoxArea( double xMin, double yMin, double xMax, double yMax,
			int largeur, int hauteur )
	{
		Box b = new Box(xMin, yMin, xMax, yMax);
		double new_dx = 0, new_dy = 0;

		// Grows one side to the width/height ratio around the same centre and never shrinks.
		// Example: box 0,0,100,100 with 200x100 gives -50,0,150,100.
		if( (largeur / b.getWidth()) > (hauteur / b.getHeight()) )
		{
			new_dx = b.getHeight() * ((double) largeur / hauteur);
			new_dy = b.getHeight();
		}
		else
		{
			new_dx = b.getWidth();
			new_dy = b.getWidth() * ((double) hauteur / largeur);
		}

		b.setBox((b.getCenterX() - (new_dx / 2)), (b.getCenterY() - (new_dy / 2)), 
				(b.getCenterX() + (new_dx / 2)), (b.getCenterY() + (new_dy / 2)));

		return b;
	}

	/**
	 * Fonction qui corrige une zone selon les dimensions pour ne pas être
	 * défavorisé. Retourne la Box problème corrigé.
	 */
	public static Box setBoxArea( Box zone, int largeur, int hauteur )
	{
		return Tools.setBoxArea(zone.m_xMin, 
				zone.m_yMin, zone.m_xMax, zone.m_yMax, largeur, hauteur);
	}
}
