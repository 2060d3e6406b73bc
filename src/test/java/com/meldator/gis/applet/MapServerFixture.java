package com.meldator.gis.applet;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import mapserver.MapServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * The tests' map server stand-in, on a free port of this machine with its sample configuration,
 * started before the tests of the class and stopped after them.
 */
abstract class MapServerFixture
{
	static MapServer server;
	static String url;

	@BeforeAll
	static void start() throws Exception
	{
		Properties config = new Properties();
		try( InputStream in = new FileInputStream("stubs/mapserver/server.properties") )
		{
			config.load(in);
		}
		config.setProperty("port", "0");
		server = new MapServer(config);
		url = server.start();
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/** Waits, 10 s at most, until loading is over. */
	static void await( BooleanSupplier loading ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while( loading.getAsBoolean() && System.currentTimeMillis() < end )
			Thread.sleep(20);
		if( loading.getAsBoolean() )
			throw new AssertionError("still loading");
	}

	/** True when the pixel is near that colour (the images are JPEG). */
	static boolean near( BufferedImage image, int x, int y, int r, int g, int b )
	{
		int rgb = image.getRGB(x, y);
		return Math.abs(((rgb >> 16) & 0xFF) - r) < 40 && Math.abs(((rgb >> 8) & 0xFF) - g) < 40
				&& Math.abs((rgb & 0xFF) - b) < 40;
	}
}
