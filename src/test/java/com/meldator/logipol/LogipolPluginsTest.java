/*
 * Runs the Logipol connector and theme classes against one in-memory H2 database, loaded once from
 * a SQL script, in the order a host uses: init, then read. The helpers build the init Properties
 * (H2 driver, URL and credentials, plus extra pairs), create a connector by reflection from its
 * simple class name, and drain a VectorImageResultSet into a list. A theme is run through a fresh
 * connector over MAP at 400 by 400 pixels. Every test shares that database. The session test
 * renames tables and restores them in a finally block, so the tests that follow still find them.
 */
package com.meldator.logipol;

import static org.junit.jupiter.api.Assertions.*;

import com.meldator.gis.common.BasisElement;
import com.meldator.gis.common.Box;
import com.meldator.gis.common.CircleElement;
import com.meldator.gis.common.ComplexElement;
import com.meldator.gis.common.SymbolElement;
import com.meldator.gis.common.TextElement;
import com.meldator.gis.webServer.Connector;
import com.meldator.gis.webServer.VectorImageResultSet;
import com.meldator.gis.webServer.theme.Theme;
import com.meldator.gis.webServer.theme.ThemeParameterValue;

import java.awt.Color;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The Logipol connectors and themes called as the map server calls them: init, then read, on
 * the sample Logipol database.
 */
class LogipolPluginsTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the tables loaded once in database() stay there for every test and for the connections the
	 * connectors open themselves.
	 */
	static final String URL = "jdbc:h2:mem:logipol;DB_CLOSE_DELAY=-1";
	/**
	 * A box 3000 by 3000 map units wide, read by the theme helper and by most connector tests;
	 * some connector tests read a smaller box inside it to get a subset of rows.
	 */
	static final Box MAP = new Box(599000, 2427000, 602000, 2430000);

	/**
	 * Runs once before any test; the script path is relative to the working directory, so the
	 * tests must run from the project root.
	 */
	@BeforeAll
	static void database() throws Exception
	{
		try( Connection c = DriverManager.getConnection(URL, "sa", "");
				FileReader script = new FileReader("stubs/mapserver/logipol.sql") )
		{
			// Executes every statement of the script on c, creating and filling the tables that
			// all the tests read.
			RunScript.execute(c, script);
		}
	}

	/**
	 * keyValues are read as key, value pairs and must have an even count, since keyValues[i + 1]
	 * is read for each key. setProperty replaces, so a pair whose key is driver, connectString,
	 * user or password overrides the default set above it.
	 */
	static Properties properties( String... keyValues )
	{
		Properties p = new Properties();
		p.setProperty("driver", "org.h2.Driver");
		p.setProperty("connectString", URL);
		p.setProperty("user", "sa");
		p.setProperty("password", "");
		for( int i = 0; i < keyValues.length; i += 2 )
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return p;
	}

	/**
	 * name is the simple name of a class in com.meldator.logipol with a no-argument constructor;
	 * init runs before the connector is returned, so every caller gets a connector that is ready
	 * to read.
	 */
	static Connector connector( String name, String... keyValues ) throws Exception
	{
		Connector c = (Connector) Class.forName("com.meldator.logipol." + name).getDeclaredConstructor().newInstance();
		c.init("EPSG:27572", properties(keyValues));
		return c;
	}

	static List<BasisElement> elements( VectorImageResultSet rs )
	{
		// Stops when more() is false and leaves rs past its last element; the rewind test relies
		// on this position.
		List<BasisElement> list = new ArrayList<>();
		while( rs.more() )
			list.add(rs.next());
		return list;
	}

	/** The theme read over the connector with parameter values given as name, value pairs. */
	static List<BasisElement> theme( Theme theme, String connector, Properties init, String... values ) throws Exception
	{
		// init must come before read; the connector is a new instance for each call, and the
		// layer-name Vector given to read is empty.
		theme.init(init);
		Vector parameters = new Vector();
		for( int i = 0; i < values.length; i += 2 )
			parameters.add(new ThemeParameterValue(values[i], values[i + 1]));
		return elements(theme.read(MAP, connector(connector), new Vector(), parameters, 400, 400));
	}

	/** A theme's element: a circle of that colour at (x, y) with that letter. */
	static void assertMark( BasisElement e, int x, int y, Color color, String letter )
	{
		// A mark must be a ComplexElement whose part 0 is the circle and part 1 the text; the
		// text's x is checked against the circle's, but its y is not.
		Vector parts = ((ComplexElement) e).getElements();
		CircleElement circle = (CircleElement) parts.get(0);
		TextElement text = (TextElement) parts.get(1);
		assertEquals(x, circle.getCenter().x);
		assertEquals(y, circle.getCenter().y);
		assertEquals(color, circle.getFill());
		assertEquals(color, circle.getBorder());
		assertEquals(12, circle.getRadius());
		assertEquals(letter, text.getText());
		assertEquals(x, text.getNode().x);
	}

	// === connectors ===

	@Test
	void eventLogipolDrawsTheRowsOfItsRequestInsideTheBoxInItsColour() throws Exception
	{
		// EventLogipol takes its layer name, database, SQL request and colour from init; the
		// colour "0,0,255" is expected back as Color.blue.
		Connector c = connector("EventLogipol", "layer", "Evenements", "database", "events",
				"request", "select x, y from GEO_MAINCOURANTE", "color", "0,0,255");
		// A box 250 by 250 units from (600000, 2428000); only two rows of GEO_MAINCOURANTE fall
		// inside it, and the second is drawn at x 600200.
		List<BasisElement> list = elements(c.read(new Box(600000, 2428000, 600250, 2428250), new Vector(), false, 400, 400));
		assertEquals(2, list.size());
		CircleElement circle = (CircleElement) ((ComplexElement) list.get(1)).getElements().get(0);
		assertEquals(600200, circle.getCenter().x);
		assertEquals(Color.blue, circle.getFill());
		assertEquals(List.of("Evenements"), c.getLayersNames());
	}

	@Test
	void eventLogipolAnimauxReadsBothDeclarationTables() throws Exception
	{
		Connector c = connector("EventLogipolAnimaux");
		// With attributes true, each element carries its row's columns. Read again with false, the
		// same first element has no categorie attribute.
		List<BasisElement> list = elements(c.read(MAP, new Vector(), true, 400, 400));
		assertEquals(4, list.size());
		assertEquals(1, list.get(0).getAttribute("categorie").intValue());
		assertEquals("05/03/2024", list.get(0).getAttribute("Datesaisie").stringValue());
		assertEquals(2, list.get(3).getAttribute("categorie").intValue());
		assertNull(elements(c.read(MAP, new Vector(), false, 400, 400)).get(0).getAttribute("categorie"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "EventLogipolCambriolages", "EventLogipolDestructions", "EventLogipolStupefiants", "EventLogipolVols" })
	void dayBookConnectorsReturnTheRowsInsideTheBoxWithTheirAttributes( String name ) throws Exception
	{
		// The four day-book connectors must give the same six rows for this 650 by 650 box. The
		// first is a symbol at x 600100 with codefait 27, and its date is given as dd/MM/yyyy.
		List<BasisElement> list = elements(connector(name).read(new Box(600000, 2428000, 600650, 2428650), new Vector(), true, 400, 400));
		assertEquals(6, list.size());
		SymbolElement first = (SymbolElement) list.get(0);
		assertEquals(600100, first.getNode().x);
		assertEquals(27, first.getAttribute("codefait").intValue());
		assertEquals("01/02/2024", first.getAttribute("DateSaisie").stringValue());
	}

	@ParameterizedTest
	@ValueSource(strings = { "EventLogipolFourriere", "EventLogipolInfractions" })
	void offenceConnectorsReturnTheRowsInsideTheBoxWithTheirAttributes( String name ) throws Exception
	{
		// Both offence connectors must give ten elements over MAP; the first has natinf 7507 and
		// element type 7.
		List<BasisElement> list = elements(connector(name).read(MAP, new Vector(), true, 400, 400));
		assertEquals(10, list.size());
		assertEquals(7507, list.get(0).getAttribute("natinf").intValue());
		assertEquals("10/01/2024", list.get(0).getAttribute("DateEnregistrement").stringValue());
		assertEquals(7, list.get(0).getType());
	}

	@Test
	void eventLogipolVoisinageReturnsNothing() throws Exception
	{
		assertTrue(elements(connector("EventLogipolVoisinage").read(MAP, new Vector(), true, 400, 400)).isEmpty());
	}

	@ParameterizedTest
	@ValueSource(strings = { "EventLogipol", "EventLogipolAnimaux", "EventLogipolCambriolages", "EventLogipolDestructions",
			"EventLogipolFourriere", "EventLogipolInfractions", "EventLogipolStupefiants", "EventLogipolVols", "EventLogipolVoisinage" })
	void rewindReadsTheLayerAgainFromItsFirstElement( String name ) throws Exception
	{
		// Only EventLogipol needs layer, request and colour properties; the other connectors are
		// created with the connection properties alone.
		Connector c = name.equals("EventLogipol") ? connector(name, "layer", "Evenements", "database", "events",
				"request", "select x, y from GEO_MAINCOURANTE", "color", "0,0,255") : connector(name);
		VectorImageResultSet rs = c.read(MAP, new Vector(), false, 400, 400);
		int all = elements(rs).size();
		// Every connector but EventLogipolVoisinage must find at least one element;
		// EventLogipolVoisinage finds none.
		assertEquals(name.equals("EventLogipolVoisinage"), all == 0);
		// after the last element, then after the first
		rs.rewind();
		rs.more();
		rs.rewind();
		// The second rewind must undo the more() call, so the full count is read again; for
		// EventLogipolVoisinage both counts are 0.
		assertEquals(all, elements(rs).size());
	}

	/** Connections open on the sample database, but the one that counts them. */
	static long sessions() throws Exception
	{
		try( Connection c = DriverManager.getConnection(URL, "sa", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS") )
		{
			rs.next();
			// Subtracts 1 for the connection that runs this count.
			return rs.getLong(1) - 1;
		}
	}

	@Test
	void readsThatFailOrFindNothingCloseTheirConnection() throws Exception
	{
		// Baseline taken before any read, so that the final check only compares the connections
		// these reads leave open.
		long open = sessions();
		// The request names a table that does not exist, so the query fails; read must still give
		// an empty result rather than throw.
		assertTrue(elements(connector("EventLogipol", "layer", "Evenements", "database", "events",
				"request", "select x, y from NO_SUCH_TABLE", "color", "0,0,255").read(MAP, new Vector(), false, 400, 400)).isEmpty());
		assertTrue(elements(connector("EventLogipolVoisinage").read(MAP, new Vector(), true, 400, 400)).isEmpty());
		String[] tables = { "REGISTREPV", "MAINCOURANTE", "Table_declaration2" };
		try( Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement() )
		{
			for( String t : tables )
				s.execute("ALTER TABLE " + t + " RENAME TO " + t + "_OFF");
			try
			{
				for( String name : List.of("EventLogipolInfractions", "EventLogipolStupefiants", "EventLogipolAnimaux") )
					assertTrue(elements(connector(name).read(MAP, new Vector(), true, 400, 400)).isEmpty());
			}
			finally
			{
				// Runs even if an assertion fails, so the tables get their names back for the
				// tests that follow.
				for( String t : tables )
					s.execute("ALTER TABLE " + t + "_OFF RENAME TO " + t);
			}
		}
		// Each failed or empty read above must have closed every connection it opened.
		assertEquals(open, sessions());
	}

	// === themes ===

	@Test
	void animauxThemeMarksTheRequestedCategoriesInTheDateRange() throws Exception
	{
		// The init properties give the letter drawn for each category. The dates are ddMMyyyy and
		// the ids a comma list. Category 1 is expected in (192, 0, 0) with C, category 2 in (0,
		// 192, 0) with D.
		List<BasisElement> list = theme(new ThemeEventLogipolAnimaux(), "EventLogipolAnimaux",
				properties("CaractAniCat1", "C", "CaractAniCat2", "D"),
				"dateDeb", "01032024", "dateFin", "31032024", "aniid", "1,2");
		assertEquals(2, list.size());
		assertMark(list.get(0), 600500, 2428500, new Color(192, 0, 0), "C");
		assertMark(list.get(1), 600800, 2428200, new Color(0, 192, 0), "D");
	}

	@Test
	void cambriolagesThemeTakesItsColourPropertyOverTheDefault() throws Exception
	{
		// ColorCambPrincipal "0,0,128" replaces the principal colour, while the second requested
		// category keeps its (0, 192, 0).
		List<BasisElement> list = theme(new ThemeEventLogipolCambriolages(), "EventLogipolCambriolages",
				properties("ColorCambPrincipal", "0,0,128", "CaractCambPrincipal", "P", "CaractCambResSec", "S"),
				"dateDeb", "01022024", "dateFin", "29022024", "cambid", "1,3");
		assertEquals(2, list.size());
		assertMark(list.get(0), 600100, 2428100, new Color(0, 0, 128), "P");
		assertMark(list.get(1), 600200, 2428200, new Color(0, 192, 0), "S");
	}

	@Test
	void destructionsThemeKeepsDatesOnEitherBoundOnly() throws Exception
	{
		// 02/02, 03/02 and 29/02 (on the end bound) are kept, 31/01 is not
		List<BasisElement> list = theme(new ThemeEventLogipolDestructions(), "EventLogipolDestructions",
				properties("CaractDesPrive", "D", "CaractIncPrive", "I", "CaractDesAutres", "A", "CaractIncVehicule", "V"),
				"dateDeb", "02022024", "dateFin", "29022024", "desid", "1,2,5,6");
		// Four ids are asked for; the three marks left are ordered by position, each with its own
		// colour and letter.
		assertEquals(3, list.size());
		assertMark(list.get(0), 600500, 2428500, new Color(192, 0, 0), "D");
		assertMark(list.get(1), 600600, 2428600, new Color(192, 192, 0), "I");
		assertMark(list.get(2), 601100, 2429100, new Color(0, 0, 255), "A");
	}

	@Test
	void fourriereThemeMarksWrecksAndAbusiveParking() throws Exception
	{
		// the abusive parking of 01/02 is past the range
		List<BasisElement> list = theme(new ThemeEventLogipolFourriere(), "EventLogipolFourriere",
				properties("CaractFourEpaves", "E", "CaractFourAbusif", "A"),
				"dateDeb", "01012024", "dateFin", "31012024", "fourid", "1,2");
		// The wreck and the abusive parking each give one mark, the abusive parking first.
		assertEquals(2, list.size());
		assertMark(list.get(0), 600450, 2428450, new Color(0, 192, 0), "A");
		assertMark(list.get(1), 600750, 2428750, new Color(192, 0, 0), "E");
	}

	@Test
	void infractionsThemeKeepsEveryCategoryOfItsIdList() throws Exception
	{
		// the parking fine of 01/02 is past the range
		List<BasisElement> list = theme(new ThemeEventLogipolInfractions(), "EventLogipolInfractions",
				properties("CaractInfPayantes", "P", "CaractInfDanger", "D"),
				"dateDeb", "01012024", "dateFin", "31012024", "infid", "1,5");
		// Ids 1 and 5 each give one mark: P in (192, 0, 0) and D in (0, 0, 255).
		assertEquals(2, list.size());
		assertMark(list.get(0), 600150, 2428150, new Color(192, 0, 0), "P");
		assertMark(list.get(1), 600550, 2428550, new Color(0, 0, 255), "D");
	}

	@Test
	void stupefiantsThemeMarksDrugUse() throws Exception
	{
		// the drug use of 31/01 is before the range
		List<BasisElement> list = theme(new ThemeEventLogipolStupefiants(), "EventLogipolStupefiants",
				properties("CaractStupUsage", "U"), "dateDeb", "01022024", "dateFin", "29022024", "stupid", "2");
		// Only id 2 is asked for, and the single row of its category in February gives one mark.
		assertEquals(1, list.size());
		assertMark(list.get(0), 600900, 2428900, new Color(0, 192, 0), "U");
	}
}
