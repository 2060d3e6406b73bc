/*
 * Stand-in for the JPEG codec the JDK no longer ships: decoding is handed to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.InputStream;

public class JPEGCodec
{
	public static JPEGImageDecoder createJPEGDecoder( InputStream in )
	{
		return new JPEGImageDecoder(in);
	}
}
