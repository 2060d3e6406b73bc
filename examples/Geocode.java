/*
 * Example: geocodes an address given on the command line with one of the geocoders of
 * com.meldator.geocodage, its connection coming from DatabaseWrapper through the file
 * "<database>Database.properties".
 *
 *   Geocode <Adresse class> <database> <street> [number] [key=value ...]
 *
 * The key=value pairs go to init (sysCoordSource, sysCoordResultat) and to search (cp, ville,
 * code_insee).
 */
import com.meldator.database.DatabaseWrapper;
import com.meldator.geocodage.Adresse;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.util.Properties;

public class Geocode
{
	public static void main( String[] args ) throws Exception
	{
		if( args.length < 3 )
		{
			System.err.println("usage: Geocode <Adresse class> <database> <street> [number] [key=value ...]");
			System.exit(2);
		}
		String className = args[0].indexOf('.') < 0 ? "com.meldator.geocodage." + args[0] : args[0];
		Adresse adresse = (Adresse) Class.forName(className).getDeclaredConstructor().newInstance();

		Properties init = new Properties();
		init.put(Connection.class, DatabaseWrapper.getConnection(args[1]));
		Properties search = new Properties();
		search.setProperty("street", args[2]);
		// a fourth argument holding '=' is a key=value pair: the number is left out
		boolean number = args.length > 3 && args[3].indexOf('=') < 0;
		search.setProperty("number", number ? args[3] : "0");
		for( int i = number ? 4 : 3; i < args.length; i++ )
		{
			String[] keyValue = args[i].split("=", 2);
			init.setProperty(keyValue[0], keyValue[1]);
			search.setProperty(keyValue[0], keyValue[1]);
		}
		adresse.init(init);

		Point2D p = adresse.search(search);
		if( p == null )
			System.out.println("Not found");
		else
			System.out.println(adresse.streetName() + " [" + adresse.getNumStreet() + "]: " + p.getX() + ", " + p.getY());
	}
}
