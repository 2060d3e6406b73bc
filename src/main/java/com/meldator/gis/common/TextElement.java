package com.meldator.gis.common;

import java.awt.Color;

/**
 * Text anchored at a point in map coordinates; angle in degrees, size a scale of the font.
 */
public class TextElement extends NodeElement
{
	public static final int TYPE = 3;

	private String m_text;
	private Color m_color;
	private double m_angle;
	private double m_size;
	private String m_font;

	public TextElement( String text, Color color, float x, float y, double angle, double size )
	{
		super(x, y);
		m_text = text;
		m_color = color;
		m_angle = angle;
		m_size = size;
	}

	public int getType()
	{
		return TYPE;
	}

	public void setFont( String font )
	{
		m_font = font;
	}

	public String getText()
	{
		return m_text;
	}

	public Color getColor()
	{
		return m_color;
	}

	public double getAngle()
	{
		return m_angle;
	}

	public double getSize()
	{
		return m_size;
	}

	public String getFont()
	{
		return m_font;
	}
}
