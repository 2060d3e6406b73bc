/*
 * Stand-in for the JPEG codec the JDK no longer ships: decoding is handed to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class JPEGImageDecoder
{
	private InputStream m_in;

	JPEGImageDecoder( InputStream in )
	{
		m_in = in;
	}

	/** Throws IOException when the stream holds no readable image. */
	public BufferedImage decodeAsBufferedImage() throws IOException
	{
		BufferedImage image = ImageIO.read(m_in);
		if( image == null )
			throw new IOException("Not a JPEG image");
		return image;
	}
}
