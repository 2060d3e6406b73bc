/*
 * Calls LoaderV2's static loaders and its instance requests against the map server fixture, with
 * Theme objects built by hand. It also parses a selection reply through SelectResponseParser and
 * writes a Theme out and reads it back through object streams. The sample map has id 1 and nine
 * layers, and its Cambriolages theme over layer 3 needs its parameters before the server will draw
 * it.
 */
package com.meldator.gis.applet;

import static org.junit.jupiter.api.Assertions.*;

import com.meldator.gis.common.Box;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The client API against the map server stand-in.
 */
class LoaderV2Test extends MapServerFixture
{

	/**
	 * Builds a Cambriolages theme over layer 3; its parameter names carry the leading underscore
	 * they have in the request.
	 */
	static Theme cambriolages( String cambid )
	{
		Theme t = new Theme();
		t.setName("Cambriolages");
		t.setLayerOrder("3");
		t.setVisibleLayerList(3, true);
		t.setParam("_dateDeb", "01022024");
		t.setParam("_dateFin", "29022024");
		t.setParam("_cambid", cambid);
		return t;
	}

	@Test
	void loadsTheMapLayersLocalisationsExtentsAndImages() throws Exception
	{
		assertEquals(1, LoaderV2.loadMapId(url));

		Vector layers = LoaderV2.loadLayers(url);
		assertEquals(9, layers.size());
		Layer voisinage = (Layer) layers.get(7);
		assertEquals(8, voisinage.getId());
		assertEquals("Voisinage", voisinage.m_name);
		// The eighth layer in the list has id 8 and cannot be selected.
		assertFalse(voisinage.m_bSelectable);

		Properties centre = (Properties) LoaderV2.loadLocalisations(url).get(0);
		assertEquals("Centre", centre.getProperty("name"));
		assertEquals("600000,2428000,601000,2429000", centre.getProperty("area"));

		Box extent = LoaderV2.loadLayerExtends(url, 1);
		assertEquals(599000, extent.m_xMin);
		assertEquals(2430000, extent.m_yMax);
		// The box returned here starts at the xMin that was passed in, 600000.
		assertEquals(600000, LoaderV2.loadExtends(url, new Box(600000, 1, 2, 3), "1", "").m_xMin);

		assertEquals(200, LoaderV2.loadImage(url, "LOGO", "default").getWidth());
		// A server that can't be reached, on port 1, comes back as LoaderException.
		assertThrows(LoaderException.class, () -> LoaderV2.loadMapId("http://localhost:1/none"));
	}

	@Test
	void imageOfTheVisibleLayersAndShownThemes() throws Exception
	{
		LoaderV2 loader = new LoaderV2(url);
		Vector layers = new Vector(List.of(new Layer(1, "Evenements"), new Layer(3, "Cambriolages")));
		((Layer) layers.get(1)).setVisible(false);
		Theme shown = cambriolages("1");
		Theme hidden = cambriolages("2");
		hidden.setName("Animaux");
		hidden.setVisibility(false);

		// Only visible layers and shown themes reach the request: layer 3 is hidden and Animaux is
		// not shown, so the request names only layer 1 and theme Cambriolages.
		String request = loader.getUrlImageIDsig(new Box(0, 1, 2, 3), layers, 40, 30, null, "EPSG:27572",
				new Vector(List.of(shown, hidden)), false);
		assertTrue(request.startsWith(url + "?action=image&size=40,30&box=0.0,1.0,2.0,3.0&output=jpg&output_quality=100"
				+ "&visibilityRange=off&sysCoord=EPSG:27572&layer=1&theme=Cambriolages&"), request);
		assertTrue(request.contains("&_cambid=1&") && request.endsWith("&_layer_Cambriolages=3"), request);
		assertFalse(request.contains("Animaux"));

		// A load over the server's own extent returns an image of the requested width.
		assertEquals(40, loader.loadImageIDsig(new Box(599000, 2427000, 602000, 2430000), layers, 40, 30, null,
				null, new Vector(List.of(shown)), true).getWidth());
		// the server answers a theme without its parameters with a message: no image
		Theme unset = new Theme();
		unset.setName("Cambriolages");
		unset.setLayerOrder("3");
		unset.setVisibleLayerList(3, true);
		// When a theme has no parameters, the server answers with a message, and loadImageIDsig
		// returns null.
		assertNull(loader.loadImageIDsig(new Box(599000, 2427000, 602000, 2430000), layers, 40, 30, null, null,
				new Vector(List.of(unset)), true));
	}

	@Test
	void selectsTheElementsOfLayersAndThemesAroundAPointOrInABox() throws Exception
	{
		LoaderV2 loader = new LoaderV2(url);
		// Asks for the elements within 10 units of the point on layers 3 and 9; two come back, the
		// first from layer 3 with its attributes, its WKT geometry and its envelope.
		Vector found = loader.select(new Point2D.Float(600100, 2428100), new Vector(List.of(3, 9)), 10);
		assertEquals(2, found.size());
		IDsigCartoElement e = (IDsigCartoElement) found.get(0);
		assertEquals("1", e.getIdent());
		assertEquals("3", e.getLayer());
		assertEquals("7", e.getType());
		assertEquals("27", e.getAttribute("codefait"));
		assertEquals("POINT (600100.0 2428100.0)", e.getGeometryWKT());
		assertEquals(600100, e.getBox().m_xMin);

		Vector themed = loader.selectBox(new Box(600000, 2428000, 600250, 2428250), new Vector(),
				new Vector(List.of(cambriolages("1,3"))));
		assertEquals(2, themed.size());
		assertEquals("1", ((IDsigCartoElement) themed.get(0)).getType());
		// A box away from every element gives an empty result, not null.
		assertTrue(loader.selectBox(new Box(0, 0, 1, 1), new Vector(List.of(3))).isEmpty());
	}

	@Test
	void parsesTheSelectionFromTheServersXml() throws Exception
	{
		String xml = "<elements>\n <element ident=\"12\" type=\"7\" layer=\"3\">\n"
				+ "  <envelope xmin=\"1\" ymin=\"2\" xmax=\"3\" ymax=\"4\"/>\n"
				+ "  <attributes><attribute key=\"codefait\" value=\"27\"/></attributes>\n"
				+ "  <geometry> point (2 3) </geometry>\n </element>\n</elements>";
		SelectResponseHandlerImpl handler = new SelectResponseHandlerImpl();
		// The handler collects one IDsigCartoElement for each element tag; here the parser gets
		// null as its second argument.
		new SelectResponseParser(handler, null).parse(new InputSource(new StringReader(xml)));

		IDsigCartoElement e = (IDsigCartoElement) handler.getResult().get(0);
		assertEquals("12", e.getIdent());
		assertEquals(4, e.getBox().m_yMax);
		assertEquals("27", e.getAttribute("codefait"));
		// The geometry text is trimmed and upper-cased.
		assertEquals("POINT (2 3)", e.getGeometryWKT());
	}

	@Test
	void themeIsWrittenAndReadBack() throws Exception
	{
		Theme t = cambriolages("1");
		t.setLayerOrder("5");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( ObjectOutputStream out = new ObjectOutputStream(bytes) )
		{
			// After setLayerOrder with 3 and then 5, the theme lists both layers with only 3
			// visible; read must give back the same layers, visibility and properties.
			t.write(out);
		}
		Theme read = new Theme();
		read.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals("Cambriolages", read.getName());
		assertArrayEquals(new int[] { 3, 5 }, read.getLayer());
		assertArrayEquals(new int[] { 3 }, read.getVisibleLayer());
		assertEquals(t.getProperties(), read.getProperties());
	}
}
