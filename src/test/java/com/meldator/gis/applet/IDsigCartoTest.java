/*
 * Drives IDsigCarto and its overview IDsigCartoMap the way an embedding program does, through
 * initCarto, mouse events and method calls. The tests check the extent shown, the image request
 * and the selection events. Each main component gets its own context from the static counter, and
 * the overview test reuses the last one, so dragging the overview moves that component's extent.
 * Images load in the background, so every change that triggers a reload is followed by await on
 * m_loading before the next step.
 */
package com.meldator.gis.applet;

import static org.junit.jupiter.api.Assertions.*;

import com.meldator.gis.common.Box;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * IDsigCarto and IDsigCartoMap driven as an embedding program drives them, against the map server
 * stand-in.
 */
class IDsigCartoTest extends MapServerFixture
{
	/**
	 * Static counter that gives each component a distinct context name; it keeps counting across
	 * all tests of the class.
	 */
	static int contexts = 0;

	/** A 400x200 component in its own context, loaded; extra holds key, value pairs. */
	static IDsigCarto carto( String... extra ) throws Exception
	{
		Properties p = new Properties();
		p.setProperty("servlet", url);
		p.setProperty("context", "test" + (++contexts));
		p.setProperty("width", "400");
		p.setProperty("height", "200");
		p.setProperty("startLayer", "1,3");
		p.setProperty("orderLayer", "3,1");
		p.setProperty("selectionLayer", "3");
		p.setProperty("splash", "nosplash");
		p.setProperty("startArea", "600000,2428000,601000,2429000");
		// A null value removes a default entry, as the first test does to drop startArea and get
		// the map's own extent.
		for( int i = 0; i < extra.length; i += 2 )
			if( extra[i + 1] == null )
				p.remove(extra[i]);
			else
				p.setProperty(extra[i], extra[i + 1]);
		IDsigCarto carto = new IDsigCarto();
		carto.initCarto(p);
		// initCarto starts loading in the background; waiting here lets the tests read the image
		// and the extent once loading is over.
		await(() -> carto.m_loading);
		return carto;
	}

	static void mouse( Component c, int id, int x, int y )
	{
		// Dispatched synchronously on the component with button 1 and a click count of one, so its
		// listeners have run when this returns.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void assertBox( double xMin, double yMin, double xMax, double yMax, Box b )
	{
		assertArrayEquals(new double[] { xMin, yMin, xMax, yMax },
				new double[] { b.m_xMin, b.m_yMin, b.m_xMax, b.m_yMax }, 1e-6);
	}

	static List<IDsigCartoSelectionEvent> listen( IDsigCarto carto )
	{
		List<IDsigCartoSelectionEvent> events = new ArrayList<>();
		carto.addListenerSelection(events::add);
		return events;
	}

	@Test
	void initCartoLoadsTheServersMapAndShowsIt() throws Exception
	{
		IDsigCarto carto = carto("startArea", null);
		// without startArea: the map's extent, as the server gives it
		assertBox(599000, 2427000, 602000, 2430000, carto.getHome());
		// startLayer makes layers 1 and 3 visible, and orderLayer lists them as 3, then 1.
		assertEquals("3,1", carto.getLayersAsString());
		// All nine layers of the map are listed, not only the visible ones.
		assertEquals(9, carto.getListLayer().size());
		BufferedImage image = carto.getImage();
		assertEquals(400, image.getWidth());
		// the orange circle of layer 1's event at 600100, 2428100
		assertTrue(near(image, 147, 127, 255, 128, 0));
	}

	@Test
	void startAreaAndSetAreaAreReshapedToTheComponentsRatio() throws Exception
	{
		IDsigCarto carto = carto();
		// The 1000 x 1000 startArea is widened to the component's 2:1 ratio around its centre x
		// 600500: 2000 wide, from 599500 to 601500.
		assertBox(599500, 2428000, 601500, 2429000, carto.getHome());
		carto.setArea("0,0,100,100");
		// A 100 x 100 area becomes 200 wide, centred on x 50: from -50 to 150.
		assertBox(-50, 0, 150, 100, carto.getExtends());
	}

	@Test
	void zoomsInAndOutAroundTheClickedPoint() throws Exception
	{
		IDsigCarto carto = carto();
		carto.zoomIn(2);
		mouse(carto, MouseEvent.MOUSE_CLICKED, 100, 50);
		// At 2000 / 400 = 5 units a pixel, pixel 100,50 is x 599500 + 500 = 600000 and y 2429000 -
		// 250 = 2428750; the halved 1000 x 500 view is centred there.
		assertBox(599500, 2428500, 600500, 2429000, carto.getExtends());
		await(() -> carto.m_loading);
		// In the zoomed view, at 2.5 units a pixel, the centre pixel 200,100 is still 600000,
		// 2428750, and zooming out by 2 doubles the view to 2000 x 1000 around it.
		carto.zoomOut(2);
		mouse(carto, MouseEvent.MOUSE_CLICKED, 200, 100);
		assertBox(599000, 2428250, 601000, 2429250, carto.getExtends());
	}

	@Test
	void zoomBoxTakesTheDraggedBoxReshaped() throws Exception
	{
		IDsigCarto carto = carto();
		carto.zoomBox();
		mouse(carto, MouseEvent.MOUSE_PRESSED, 100, 50);
		// Pixels 100,50 to 300,100 are x 600000 to 601000 and y 2428750 down to 2428500; that 1000
		// x 250 box is 4:1, so its height grows to 500 around y 2428625.
		mouse(carto, MouseEvent.MOUSE_RELEASED, 300, 100);
		// a box wider than the component keeps its width and grows in height
		assertBox(600000, 2428375, 601000, 2428875, carto.getExtends());
		await(() -> carto.m_loading);
		mouse(carto, MouseEvent.MOUSE_PRESSED, 100, 50);
		mouse(carto, MouseEvent.MOUSE_DRAGGED, 200, 150);
		// In the 2.5-unit view, pixels 100,50 to 200,150 give a 250 x 250 box around 600375,
		// 2428625, which is widened to 500 to fit the 2:1 ratio.
		mouse(carto, MouseEvent.MOUSE_RELEASED, 200, 150);
		// a taller one keeps its height and grows in width, so all of it stays in view
		assertBox(600125, 2428500, 600625, 2428750, carto.getExtends());
	}

	@Test
	void movesAndGoesHome() throws Exception
	{
		IDsigCarto carto = carto();
		carto.moveNorthEast(0.5);
		// A factor of 0.5 shifts the 2000 x 1000 view by 1000 east and 500 north.
		assertBox(600500, 2428500, 602500, 2429500, carto.getExtends());
		await(() -> carto.m_loading);
		// With factor 0 the view returns to 599500, 2428000, the extent it had before the previous
		// move.
		carto.moveSouthWest(0);
		assertBox(599500, 2428000, 601500, 2429000, carto.getExtends());
		await(() -> carto.m_loading);
		carto.moveWest(0.25);
		await(() -> carto.m_loading);
		carto.goHome();
		assertBox(599500, 2428000, 601500, 2429000, carto.getExtends());
		await(() -> carto.m_loading);
		carto.reload();
		await(() -> carto.m_loading);
		assertNotNull(carto.getImage());
	}

	@Test
	void imageRequestCarriesTheVisibleLayersAndShownThemesWithTheirParameters() throws Exception
	{
		IDsigCarto carto = carto("theme", "Cambriolages", "orderThemeLayer", "3", "startThemeLayer", "3",
				"themeParam", "Cambriolages,dateDeb,01022024;Cambriolages,dateFin,29022024;Cambriolages,cambid,1");
		// themeParam holds theme, name, value triples separated by semicolons; each one reaches
		// the request as &_name=value, and the theme's visible layers as &_layer_Cambriolages=3.
		String request = carto.getUrl();
		assertTrue(request.contains("&layer=3,1&theme=Cambriolages&"), request);
		assertTrue(request.contains("&_cambid=1") && request.contains("&_dateDeb=01022024"), request);
		assertTrue(request.endsWith("&_layer_Cambriolages=3"), request);
		// the theme's red circle at 600100, 2428100, left of its letter
		assertTrue(near(carto.getImage(), 111, 180, 192, 0, 0));

		// Hiding layer 3 and showing layer 2 leaves layers 1 and 2 visible; the new order then
		// puts 1 before 2.
		carto.setLayerVisibility(3, false);
		carto.setLayerVisibility("2", true);
		// ids absent from the map take no slot
		carto.setLayerOrder("11,12,13,14,15,16,17,18,19,1,2");
		carto.setThemeAddPropertie("Cambriolages", "cambid", "2");
		// With no visible layer left in the theme, the _layer_ parameter is dropped, while the
		// theme stays in the request until setThemeVisibility hides it.
		carto.setThemeLayerVisibility("Cambriolages", 3, false);
		request = carto.getUrl();
		assertTrue(request.contains("&layer=1,2&theme=Cambriolages&") && request.contains("&_cambid=2"), request);
		assertFalse(request.contains("_layer_"), request);
		carto.setThemeVisibility("Cambriolages", false);
		assertFalse(carto.getUrl().contains("theme="));
	}

	@Test
	void aFailedLoadShowsItsMessage() throws Exception
	{
		// the theme without its parameters: the server answers a message, not an image
		IDsigCarto carto = carto("theme", "Cambriolages", "orderThemeLayer", "3", "startThemeLayer", "3");
		// The server's message instead of an image leaves getImage null and sets the component's
		// message to the loadError text.
		assertNull(carto.getImage());
		assertEquals(carto.messages.getString("loadError"), carto.getMessage());
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		// Painting into an offscreen image lets the test read the pixels of the message box, whose
		// left edge is 8 pixels before the centred text.
		carto.paintComponent(image.createGraphics());
		// the message box, white at its left end
		assertTrue(near(image, (400 - image.createGraphics().getFontMetrics().stringWidth(carto.getMessage())) / 2 - 8, 150, 255, 255, 255));
	}

	@Test
	void selectsByClickByBoxAndAPointAndEscapeCancels() throws Exception
	{
		IDsigCarto carto = carto();
		List<IDsigCartoSelectionEvent> events = listen(carto);

		carto.showInfo();
		// Pixel 120,180 is 599500 + 600 = 600100 and 2429000 - 900 = 2428100, where the layer 3
		// element lies; a single SELECT_VALUES event carries the elements found.
		mouse(carto, MouseEvent.MOUSE_CLICKED, 120, 180);
		Vector clicked = (Vector) events.get(0).getNewObject();
		assertEquals(IDsigCartoSelectionEvent.SELECT_VALUES, events.get(0).getEventType());
		assertEquals(1, clicked.size());
		assertEquals("27", ((IDsigCartoElement) clicked.get(0)).getAttribute("codefait"));

		carto.showInfoBox();
		mouse(carto, MouseEvent.MOUSE_PRESSED, 110, 190);
		// The box from 110,190 to 150,150 covers x 600050 to 600250 and y 2428050 to 2428250, and
		// it finds two elements.
		mouse(carto, MouseEvent.MOUSE_RELEASED, 150, 150);
		assertEquals(2, ((Vector) events.get(1).getNewObject()).size());

		carto.selectPoint();
		mouse(carto, MouseEvent.MOUSE_CLICKED, 100, 50);
		assertEquals(IDsigCartoSelectionEvent.SELECT_POINT, events.get(2).getEventType());
		// selectPoint reports the clicked map coordinates instead of elements: pixel 100,50 gives
		// 600000, 2428750.
		assertEquals(new Point2D.Float(600000, 2428750), events.get(2).getNewObject());
		assertSame(carto, events.get(2).getIDsigCarto());

		carto.zoomIn(2);
		// what the Toolkit hands to its key listener when Escape is pressed
		carto.m_awtEventListener.eventDispatched(new KeyEvent(carto, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		// Escape sends SELECT_CANCEL and drops the pending zoom, so the next click leaves the
		// extent at home.
		assertEquals(IDsigCartoSelectionEvent.SELECT_CANCEL, events.get(3).getEventType());
		mouse(carto, MouseEvent.MOUSE_CLICKED, 100, 50);
		assertBox(599500, 2428000, 601500, 2429000, carto.getExtends());
	}

	@Test
	void overviewDrawsTheMainExtentAndRecentresItOnClick() throws Exception
	{
		IDsigCarto carto = carto();
		Properties p = new Properties();
		p.setProperty("servlet", url);
		p.setProperty("context", "test" + contexts);
		p.setProperty("width", "200");
		p.setProperty("height", "200");
		p.setProperty("logo", "default");
		IDsigCartoMap overview = new IDsigCartoMap();
		overview.initCarto(p);
		// The overview takes the context of the main component just built, together with the
		// server's logo.
		await(() -> overview.m_loading);

		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		// The overview fits the server's 3000 x 3000 extent into 200 pixels, at 15 units each: x
		// 599500 is pixel 33 and y 2429000 is row 66, where the red frame is read.
		overview.paintComponent(image.createGraphics());
		// the main extent 599500..601500, 2428000..2429000 in red
		assertEquals(0xFF0000, image.getRGB(60, 66) & 0xFFFFFF);
		assertEquals(0xFF0000, image.getRGB(33, 90) & 0xFFFFFF);

		mouse(overview, MouseEvent.MOUSE_PRESSED, 50, 50);
		mouse(overview, MouseEvent.MOUSE_DRAGGED, 60, 50);
		mouse(overview, MouseEvent.MOUSE_RELEASED, 50, 50);
		// Pixel 50,50 is 599000 + 750 = 599750 and 2430000 - 750 = 2429250; the main view is
		// recentred there and keeps its 2000 x 1000 size.
		assertBox(598750, 2428750, 600750, 2429750, carto.getExtends());
	}
}
