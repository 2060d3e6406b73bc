package com.meldator.gis.common;

/**
 * Point symbol; the themes keep the elements of this type.
 */
public class SymbolElement extends NodeElement
{
	public static final int TYPE = 7;

	public SymbolElement( float x, float y )
	{
		super(x, y);
	}

	public int getType()
	{
		return TYPE;
	}
}
