/*
 * Runs WebApplet and WebAppletMap through AppletHost with page parameters against the map server
 * fixture. The tests check the initial map, how layer lists and themes are read, the image request
 * built from script calls, navigation, and the page that an info click opens. applet advances the
 * shared context counter and parameters reuses its current value, so a WebAppletMap built after an
 * applet joins that applet's context. Loading runs in the background, so each reload is awaited on
 * m_loading.
 */
package com.meldator.gis.applet;

import static com.meldator.gis.applet.IDsigCartoTest.assertBox;
import static com.meldator.gis.applet.IDsigCartoTest.mouse;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import applethost.AppletHost;

/**
 * WebApplet and WebAppletMap run by the applet host stand-in, as a page's script uses them,
 * against the map server stand-in.
 */
class WebAppletTest extends MapServerFixture
{
	/**
	 * Current context number; only applet advances it.
	 */
	static int contexts = 0;

	static Properties parameters( String... keyValues )
	{
		Properties p = new Properties();
		p.setProperty("servlet", url);
		// Reads the counter without advancing it, so a map component built with these parameters
		// shares the last applet's context.
		p.setProperty("context", "page" + contexts);
		for( int i = 0; i < keyValues.length; i += 2 )
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return p;
	}

	/** A 500x400 WebApplet in its own context, loaded; extra holds key, value pairs. */
	static WebApplet applet( String... extra ) throws Exception
	{
		contexts++;
		Properties p = parameters("width", "500", "height", "400", "startLayer", "1,2,3", "orderLayer", "3,2,1",
				"selectionServlet", "http://localhost:8380/selection", "selectionLayer", "3", "target", "info", "splash", "default");
		for( int i = 0; i < extra.length; i += 2 )
			p.setProperty(extra[i], extra[i + 1]);
		// AppletHost runs the applet with these parameters, and loading goes on in the background.
		WebApplet applet = (WebApplet) AppletHost.run(new WebApplet(), p);
		await(() -> applet.m_loading);
		return applet;
	}

	@Test
	void initLoadsTheMapOfTheFirstLocalisation() throws Exception
	{
		WebApplet applet = applet();
		assertEquals(1, applet.getMapId());
		// Layers 1 to 3 start visible in the order 3,2,1. The first localisation, 1000 x 1000, is
		// widened to 500:400 around x 600500, giving 1250 wide, from 599875 to 601125.
		assertEquals("3,2,1", applet.getLayersAsString());
		// localisation "Centre", reshaped to 500x400
		assertBox(599875, 2428000, 601125, 2429000, applet.getExtends());
		assertEquals(500, applet.m_image.getWidth());
	}

	@Test
	void initTakesStarForAllLayersAnOrderWithAbsentIdsAndAThemeWithoutVisibleLayers() throws Exception
	{
		WebApplet applet = applet("startLayer", "*", "orderLayer", "11,12,13,14,15,16,17,18,19,2",
				"theme", "Cambriolages", "orderThemeLayer", "3");
		// * makes all nine layers visible. Ids missing from the map are skipped in orderLayer, so
		// 2 comes first and the other layers follow in id order.
		assertEquals("2,1,3,4,5,6,7,8,9", applet.getLayersAsString());
		assertEquals("Cambriolages", applet.getThemeListAsString());
		// Without startThemeLayer the theme is listed but has no visible layer.
		assertEquals("", applet.getThemeLayersAsString("Cambriolages"));
	}

	@Test
	void servletAddressesKeepTheirSecureScheme() throws Exception
	{
		String https = "https://maps.example:8443/servlet/ImageEngineServlet";
		// formatServlet leaves an https address unchanged, in both applets.
		assertEquals(https, applet().formatServlet(https));
		WebAppletMap map = (WebAppletMap) AppletHost.run(new WebAppletMap(),
				parameters("width", "200", "height", "200", "logo", "nologo"));
		await(() -> map.m_loading);
		assertEquals(https, map.formatServlet(https));
	}

	@Test
	void pageScriptNavigatesAndSetsLayersAndThemes() throws Exception
	{
		WebApplet applet = applet("startArea", "600000,2428000,601000,2429000");
		applet.setLayerVisibility("2", false);
		applet.addTheme("Cambriolages", "3", "3");
		applet.setThemeAddPropertie("Cambriolages", "dateDeb", "01022024");
		applet.setThemeAddPropertie("Cambriolages", "dateFin", "29022024");
		applet.setThemeAddPropertie("Cambriolages", "cambid", "1,2");
		String request = applet.getUrl();
		// The value 1,2 is URL-encoded, so the comma becomes %2C; the hidden layer 2 drops out of
		// the layer list.
		assertTrue(request.contains("&layer=3,1&theme=Cambriolages&") && request.contains("&_cambid=1%2C2"), request);
		assertTrue(request.endsWith("&_layer_Cambriolages=3"), request);
		applet.reload();
		await(() -> applet.m_loading);
		assertNotNull(applet.m_image);

		applet.moveEast(0.5);
		// Moving east by half of the 1250 width shifts x by 625: 599875 + 625 = 600500.
		assertBox(600500, 2428000, 601750, 2429000, applet.getExtends());
		await(() -> applet.m_loading);
		applet.zoomIn(2);
		mouse(applet, MouseEvent.MOUSE_CLICKED, 250, 200);
		// Zooming in by 2 at the centre pixel 250,200 halves the view around its centre 601125,
		// 2428500, giving 625 x 500.
		assertBox(600812.5, 2428250, 601437.5, 2428750, applet.getExtends());
		await(() -> applet.m_loading);
		applet.goHome();
		// goHome returns to the reshaped start extent, whatever moves came before.
		assertBox(599875, 2428000, 601125, 2429000, applet.getExtends());
	}

	@Test
	void infoClickSendsTheSelectedIdentsToTheSelectionPage() throws Exception
	{
		WebApplet applet = applet("startArea", "600000,2428000,601000,2429000");
		applet.showInfo();
		// At 2.5 units a pixel, pixel 90,360 is 599875 + 225 = 600100 and 2429000 - 900 = 2428100;
		// the selected ident 1 and layer 3 go to the page joined by an encoded |.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The host prints each showDocument call to System.out, so the output is captured and the
		// calls counted.
		System.setOut(new PrintStream(printed));
		try
		{
			// Cambriolages' event at 600100, 2428100
			mouse(applet, MouseEvent.MOUSE_CLICKED, 90, 360);
			// a path on the page's server
			applet.m_selectionServlet = "/selection";
			mouse(applet, MouseEvent.MOUSE_CLICKED, 90, 360);
		}
		finally
		{
			// Restored in finally, so a failing click does not leave the output captured for the
			// tests that follow.
			System.setOut(out);
		}
		// both the full address and the path give the same page
		assertEquals(2, printed.toString().lines()
				.filter(l -> l.equals("showDocument http://localhost:8380/selection?index=1%7C3 info")).count(),
				printed.toString());
	}

	@Test
	void mapAppletDrawsTheMainExtentAndRecentresItOnClick() throws Exception
	{
		WebApplet applet = applet("startArea", "600000,2428000,601000,2429000");
		WebAppletMap map = (WebAppletMap) AppletHost.run(new WebAppletMap(),
				parameters("width", "200", "height", "200", "logo", "default"));
		await(() -> map.m_loading);

		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		// The 200 x 200 map shows the server's 3000-unit extent at 15 units a pixel; the main
		// extent's top edge, y 2429000, falls on row 66, and x 80 lies inside 599875 to 601125.
		map.paint(image.createGraphics());
		// the main extent 599875..601125, 2428000..2429000 in red
		assertEquals(0xFF0000, image.getRGB(80, 66) & 0xFFFFFF);

		mouse(map, MouseEvent.MOUSE_PRESSED, 50, 50);
		mouse(map, MouseEvent.MOUSE_RELEASED, 50, 50);
		// Pixel 50,50 is 599750, 2429250; the main view is recentred there and keeps its 1250 x
		// 1000 size.
		assertBox(599125, 2428750, 600375, 2429750, applet.getExtends());
	}
}
