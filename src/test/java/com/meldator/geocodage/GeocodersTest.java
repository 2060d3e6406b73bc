package com.meldator.geocodage;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The geocoders on the sample databases of examples/geocodage, as a caller uses them: init with
 * the connection, then search.
 */
class GeocodersTest
{
	private Connection connection;

	@AfterEach
	void close() throws Exception
	{
		connection.close();
	}

	/** The geocoder initialised on the sample script; extra holds key, value pairs for init. */
	private Adresse geocoder( Adresse adresse, String script, String... extra ) throws Exception
	{
		connection = DriverManager.getConnection(
				"jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'examples/geocodage/" + script + "'");
		Properties p = properties(extra);
		p.put(Connection.class, connection);
		adresse.init(p);
		return adresse;
	}

	private static Properties properties( String... keyValues )
	{
		Properties p = new Properties();
		for( int i = 0; i < keyValues.length; i += 2 )
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return p;
	}

	private static Point2D search( Adresse a, String street, String number, String... extra ) throws Exception
	{
		Properties p = properties(extra);
		p.setProperty("street", street);
		p.setProperty("number", number);
		return a.search(p);
	}

	/** The connection, with each statement it creates added to the list. */
	private static Connection recording( Connection c, List<Statement> statements )
	{
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
				( proxy, method, args ) -> {
					Object result = method.invoke(c, args);
					if( result instanceof Statement )
						statements.add((Statement) result);
					return result;
				});
	}

	private static void assertPoint( double x, double y, Point2D p )
	{
		assertNotNull(p);
		assertEquals(x, p.getX(), 1e-6);
		assertEquals(y, p.getY(), 1e-6);
	}

	// === FrAdresse ===

	@Test
	void frAdressePlacesTheNumberAlongItsSegment() throws Exception
	{
		Adresse a = geocoder(new FrAdresse(), "fradresse.sql");
		assertPoint(600040, 2428000, search(a, "Rue de la Paix", "5", "cp", "75002"));
		assertEquals("1", a.getNumStreet());
		assertEquals("Rue de la Paix", a.streetName());
	}

	@Test
	void frAdresseNarrowsTheLabelByCpVilleOrInsee() throws Exception
	{
		Adresse a = geocoder(new FrAdresse(), "fradresse.sql");
		assertPoint(794040, 2087000, search(a, "rue de la paix", "5", "cp", "69002"));
		assertPoint(794040, 2087000, search(a, "rue de la paix", "5", "ville", "2"));
		assertPoint(794040, 2087000, search(a, "rue de la paix", "5", "code_insee", "69382"));
		assertEquals("3", a.getNumStreet());
	}

	@Test
	void frAdresseTakesTheSideOfTheNumberParity() throws Exception
	{
		Adresse a = geocoder(new FrAdresse(), "fradresse.sql");
		// even: right side, numbered 10 down to 2 from the segment's start
		assertPoint(600060, 2428000, search(a, "rue de la paix", "4"));
		// a number written at the head of the street
		assertPoint(600140, 2428000, search(a, "16 rue de la paix", "0"));
	}

	@Test
	void frAdresseChainsTheSubSegmentsFromTheSegmentStart() throws Exception
	{
		Adresse a = geocoder(new FrAdresse(), "fradresse.sql");
		// 80 % along a segment whose second sub-segment is stored backwards
		assertPoint(600080, 2428000, search(a, "rue de la paix", "9"));
		// 40 % along a segment whose only sub-segment is stored backwards
		assertPoint(600140, 2428000, search(a, "rue de la paix", "15"));
		// the middle of a street whose first sub-segment is stored backwards
		assertPoint(700100, 2000000, search(a, "rue neuve", "0"));
	}

	@Test
	void frAdresseFallsBackToTheMiddleOfTheStreet() throws Exception
	{
		Adresse a = geocoder(new FrAdresse(), "fradresse.sql");
		assertPoint(600100, 2428000, search(a, "rue de la paix", "0", "cp", "75002"));
		assertPoint(600100, 2428000, search(a, "rue de la paix", "99", "cp", "75002"));
	}

	@Test
	void frAdresseFindsAMisspeltLabelBySoundexAboveItsThreshold() throws Exception
	{
		Adresse a = geocoder(new FrAdresse(), "fradresse.sql");
		List<Statement> statements = new ArrayList<>();
		Properties p = new Properties();
		p.put(Connection.class, recording(connection, statements));
		a.init(p);
		assertPoint(600140, 2428000, search(a, "rue de la pais", "15", "cp", "75002"));
		assertEquals("Rue de la Paix", a.streetName());
		assertNull(search(a, "boulevard inconnu", "15", "cp", "75002"));
		// the soundex scans closed their statements too
		for( Statement st : statements )
			assertTrue(st.isClosed());
	}

	// === FrAdresseLogipol ===

	@Test
	void frAdresseLogipolMatchesTheLabelWithOrWithoutAccents() throws Exception
	{
		Adresse a = geocoder(new FrAdresseLogipol(), "logipol.sql");
		assertPoint(600000, 2429018, search(a, "rue de l'église", "3", "ville", "1"));
		assertEquals("Rue de l'Église", a.streetName());
		assertEquals("1", a.getNumStreet());
		assertPoint(794000, 2087018, search(a, "RUE DE L'EGLISE", "3", "ville", "2"));
		assertEquals("3", a.getNumStreet());
	}

	@Test
	void frAdresseLogipolScoresAPartialSoundexMatch() throws Exception
	{
		Adresse a = geocoder(new FrAdresseLogipol(), "logipol.sql");
		// "fochs" shares four of the five soundex characters of "foch": the street's middle
		assertPoint(601200, 2429000, search(a, "fochs", "0"));
		assertEquals("Avenue Foch", a.streetName());
		assertNull(search(a, "boulevard inconnu", "0"));
	}

	// === FrAdresseGeoMedia ===

	@Test
	void frAdresseGeoMediaFindsTheNumberWithItsRepetitionIndex() throws Exception
	{
		Adresse a = geocoder(new FrAdresseGeoMedia(), "geomedia.sql");
		assertPoint(600110, 2428010, search(a, "rue de la paix", "12"));
		assertPoint(600130, 2428010, search(a, "rue de la paix", "14"));
		assertPoint(600115, 2428010, search(a, "rue de la paix", "12 bis"));
		assertEquals("12 bis", a.getNumStreet());
	}

	@Test
	void frAdresseGeoMediaFallsBackToTheMiddleOfTheStreetLine() throws Exception
	{
		Adresse a = geocoder(new FrAdresseGeoMedia(), "geomedia.sql");
		assertPoint(600100, 2428050, search(a, "rue de la paix", "99"));
		assertPoint(600000, 2428150, search(a, "avenue de l'opéra", "1"));
		assertNull(search(a, "boulevard inconnu", "1"));
	}

	@Test
	void frAdresseGeoMediaConvertsTheResultBetweenTwoEpsgSystems() throws Exception
	{
		Adresse a = geocoder(new FrAdresseGeoMedia(), "geomedia.sql",
				"sysCoordSource", "EPSG:27572", "sysCoordResultat", "EPSG:4326");
		Point2D p = search(a, "rue de la paix", "12");
		// Lambert II etendu: x 600000 lies on the Paris meridian, 2.337 degrees east (the datum
		// shift to WGS84 moves it by less than 100 m)
		assertEquals(2.33722917 + 110 / 73000.0, p.getX(), 0.0015);
		assertEquals(48.85, p.getY(), 0.01);

		// a system that can't be had: no point rather than one left in Lambert II
		Properties unknown = properties("sysCoordSource", "EPSG:27572", "sysCoordResultat", "EPSG:0");
		unknown.put(Connection.class, connection);
		a.init(unknown);
		assertNull(search(a, "rue de la paix", "12"));
	}
}
