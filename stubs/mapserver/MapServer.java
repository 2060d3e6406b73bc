/*
 * Stand-in for the IDsig map server, the host program that loads the Logipol plug-ins and serves
 * the client components of gis/applet. It is not that server: it reads what it serves from a
 * configuration file (stubs/mapserver/server.properties) and a sample Logipol database, calls
 * Connector.init and Theme.init at start, and answers the requests LoaderV2 makes, drawing what
 * the plug-ins return. Its splash and logo are blank placeholders.
 *
 *   java mapserver.MapServer [configuration file]
 */
package mapserver;

import com.meldator.gis.common.Attribute;
import com.meldator.gis.common.BasisElement;
import com.meldator.gis.common.Box;
import com.meldator.gis.common.CircleElement;
import com.meldator.gis.common.ComplexElement;
import com.meldator.gis.common.NodeElement;
import com.meldator.gis.common.TextElement;
import com.meldator.gis.webServer.Connector;
import com.meldator.gis.webServer.VectorImageResultSet;
import com.meldator.gis.webServer.theme.Theme;
import com.meldator.gis.webServer.theme.ThemeParameter;
import com.meldator.gis.webServer.theme.ThemeParameterValue;
import com.meldator.util.Tools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.h2.tools.RunScript;

/**
 * The constructor fills the layer connectors, keyed by layer number in configuration order, and
 * the themes, keyed by name; start must then be called before any request is served, and stop only
 * after start, since the server field is set there. Every request goes through handle. A POST is
 * read as an object stream whose first string names the command. A GET is routed on its action
 * parameter either to image, which paints layers and then themes onto a white JPEG, or to select,
 * which lists the found elements as XML. Any failure is printed and answered with the exception
 * text under status 200.
 */
public class MapServer
{
	private Properties m_config;
	private int m_mapId;
	private Box m_mapExtent;
	private Map<Integer, Connector> m_connectors = new LinkedHashMap<>();
	private Map<String, Theme> m_themes = new HashMap<>();
	private HttpServer m_server;

	/** Loads the sample database, then initialises every layer's connector and every theme. */
	public MapServer( Properties config ) throws Exception
	{
		m_config = config;
		m_mapId = Integer.parseInt(config.getProperty("map", "-1"));
		m_mapExtent = box(config.getProperty("map.extent"));

		String script = config.getProperty("database.script");
		if( script != null )
			try( Connection c = DriverManager.getConnection(config.getProperty("database.url"), "sa", "");
					Reader in = new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8) )
			{
				RunScript.execute(c, in);
			}

		for( String id : list(config.getProperty("layers", ""), ",") )
		{
			Properties p = properties("connector.");
			p.putAll(properties("layer." + id + "."));
			Connector connector = (Connector) Class.forName(p.getProperty("connector"))
					.getDeclaredConstructor().newInstance();
			connector.init(config.getProperty("sysCoord"), p);
			m_connectors.put(Integer.valueOf(id), connector);
		}
		for( String name : list(config.getProperty("themes", ""), ",") )
		{
			Properties p = properties("theme." + name + ".");
			Theme theme = (Theme) Class.forName(p.getProperty("class")).getDeclaredConstructor().newInstance();
			theme.init(p);
			m_themes.put(name, theme);
		}
	}

	public static void main( String[] args ) throws Exception
	{
		Properties config = new Properties();
		try( InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/mapserver/server.properties") )
		{
			config.load(in);
		}
		MapServer server = new MapServer(config);
		System.out.println("Map server: " + server.start());
	}

	/** Starts listening on this machine; returns the URL the clients call. */
	public String start() throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("localhost",
				Integer.parseInt(m_config.getProperty("port", "0"))), 0);
		String path = m_config.getProperty("path", "/servlet/ImageEngineServlet");
		m_server.createContext(path, this::handle);
		m_server.start();
		return "http://localhost:" + m_server.getAddress().getPort() + path;
	}

	public void stop()
	{
		m_server.stop(0);
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		try
		{
			if( "POST".equals(exchange.getRequestMethod()) )
				command(exchange);
			else
			{
				Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
				if( "image".equals(q.get("action")) )
					image(exchange, q);
				else if( "select".equals(q.get("action")) )
					select(exchange, q);
				else
					reply(exchange, "text/plain", ("Unknown action " + q.get("action")).getBytes(StandardCharsets.UTF_8));
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			reply(exchange, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// === object-stream requests ===

	private void command( HttpExchange exchange ) throws Exception
	{
		ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
		String command = in.readUTF();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		if( command.equals("MAP") )
			out.writeInt(m_mapId);
		else if( command.equals("LAYERS") )
		{
			out.writeInt(m_connectors.size());
			for( Integer id : m_connectors.keySet() )
			{
				out.writeInt(id);
				out.writeUTF(m_config.getProperty("layer." + id + ".name"));
				out.writeBoolean(Boolean.parseBoolean(m_config.getProperty("layer." + id + ".selectable")));
			}
		}
		else if( command.equals("LOCA") )
		{
			String[] names = list(m_config.getProperty("localisations", ""), ";");
			out.writeInt(names.length);
			for( String name : names )
			{
				out.writeUTF(name);
				out.writeUTF(m_config.getProperty("localisation." + name));
			}
		}
		else if( command.equals("EXT") )
		{
			int id = in.readInt();
			(id == m_mapId ? m_mapExtent : connector(id).getExtends()).writeObject(out);
		}
		else if( command.equals("EXTMODIF") )
		{
			// the extent asked for is kept as it is
			Box b = new Box();
			b.readObject(in);
			in.readUTF();
			in.readUTF();
			b.writeObject(out);
		}
		else if( command.equals("SPLASH") || command.equals("LOGO") )
		{
			in.readUTF();
			BufferedImage blank = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = blank.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, 200, 100);
			out.write(jpeg(blank));
		}
		else
			throw new IllegalArgumentException("Unknown command " + command);
		out.close();
		reply(exchange, "application/octet-stream", bytes.toByteArray());
	}

	// === GET requests ===

	private void image( HttpExchange exchange, Map<String, String> q ) throws Exception
	{
		String[] size = q.get("size").split(",");
		int w = Integer.parseInt(size[0]);
		int h = Integer.parseInt(size[1]);
		Box b = box(q.get("box"));

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		for( String id : list(q.get("layer"), ",") )
			draw(g, read(Integer.parseInt(id), b, false, w, h), b, w, h);
		for( String name : list(q.get("theme"), ",") )
			for( VectorImageResultSet rs : readTheme(name, q, b, w, h).values() )
				draw(g, rs, b, w, h);
		reply(exchange, "image/jpeg", jpeg(image));
	}

	private void select( HttpExchange exchange, Map<String, String> q ) throws Exception
	{
		// the box of the polygon: "POLYGON ((x y,x y,...))"
		String geometry = q.get("geometry");
		Box b = null;
		for( String xy : geometry.substring(geometry.indexOf("((") + 2, geometry.indexOf("))")).split(",") )
		{
			String[] c = xy.trim().split("\\s+");
			double x = Double.parseDouble(c[0]);
			double y = Double.parseDouble(c[1]);
			if( b == null )
				b = new Box(x, y, x, y);
			b.setBox(Math.min(b.m_xMin, x), Math.min(b.m_yMin, y), Math.max(b.m_xMax, x), Math.max(b.m_yMax, y));
		}

		Map<Integer, VectorImageResultSet> results = new LinkedHashMap<>();
		for( String id : list(q.get("layer"), ",") )
			results.put(Integer.valueOf(id), read(Integer.parseInt(id), b, true, 0, 0));
		if( q.get("theme") != null )
		{
			// "name#key:value...#_layer_name:ids"
			String[] parts = q.get("theme").split("#");
			Map<String, String> values = new HashMap<>();
			for( int i = 1; i < parts.length; i++ )
			{
				int colon = parts[i].indexOf(':');
				values.put(parts[i].substring(0, colon), parts[i].substring(colon + 1));
			}
			results.putAll(readTheme(parts[0], values, b, 0, 0));
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements>\n");
		for( Map.Entry<Integer, VectorImageResultSet> result : results.entrySet() )
		{
			int ident = 0;
			VectorImageResultSet rs = result.getValue();
			while( rs.more() )
			{
				BasisElement e = rs.next();
				Point2D p = position(e);
				xml.append("<element ident=\"").append(++ident).append("\" type=\"").append(e.getType())
						.append("\" layer=\"").append(result.getKey()).append("\">")
						.append("<envelope xmin=\"").append(p.getX()).append("\" ymin=\"").append(p.getY())
						.append("\" xmax=\"").append(p.getX()).append("\" ymax=\"").append(p.getY()).append("\"/>")
						.append("<attributes>");
				for( Object o : e.getAttributes() )
				{
					Attribute a = (Attribute) o;
					xml.append("<attribute key=\"").append(Tools.stringToXML(a.getName())).append("\" value=\"")
							.append(Tools.stringToXML(a.stringValue())).append("\"/>");
				}
				xml.append("</attributes><geometry>POINT (").append(p.getX()).append(' ').append(p.getY())
						.append(")</geometry></element>\n");
			}
		}
		xml.append("</elements>\n");
		reply(exchange, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	// === plug-ins ===

	private Connector connector( int id )
	{
		Connector c = m_connectors.get(id);
		if( c == null )
			throw new IllegalArgumentException("Unknown layer " + id);
		return c;
	}

	private VectorImageResultSet read( int id, Box b, boolean attributes, int w, int h ) throws Exception
	{
		Connector c = connector(id);
		return c.read(b, new Vector(c.getLayersNames()), attributes, w, h);
	}

	/**
	 * The theme read on each layer of "_layer_&lt;name&gt;" (by default the layer the configuration
	 * gives it), with a value for each of its
	 * parameters found in values under "_&lt;parameter&gt;".
	 */
	private Map<Integer, VectorImageResultSet> readTheme( String name, Map<String, String> values, Box b, int w, int h )
			throws Exception
	{
		Theme theme = m_themes.get(name);
		if( theme == null )
			throw new IllegalArgumentException("Unknown theme " + name);
		Vector parameters = new Vector();
		for( Object o : theme.getParameters() )
		{
			String parameter = ((ThemeParameter) o).getName();
			if( values.get("_" + parameter) != null )
				parameters.add(new ThemeParameterValue(parameter, values.get("_" + parameter)));
		}
		Map<Integer, VectorImageResultSet> results = new LinkedHashMap<>();
		String ids = values.get("_layer_" + name);
		for( String id : list(ids != null ? ids : m_config.getProperty("theme." + name + ".layer"), ",") )
		{
			Connector c = connector(Integer.parseInt(id));
			results.put(Integer.valueOf(id), theme.read(b, c, new Vector(c.getLayersNames()), parameters, w, h));
		}
		return results;
	}

	// === drawing: x -> (x - xmin) * w / width, y -> (ymax - y) * h / height ===

	private void draw( Graphics2D g, VectorImageResultSet rs, Box b, int w, int h )
	{
		while( rs.more() )
			draw(g, rs.next(), b, w, h);
	}

	private void draw( Graphics2D g, BasisElement e, Box b, int w, int h )
	{
		if( e instanceof ComplexElement )
		{
			for( Object child : ((ComplexElement) e).getElements() )
				draw(g, (BasisElement) child, b, w, h);
			return;
		}
		Point2D p = position(e);
		double x = (p.getX() - b.m_xMin) * w / b.getWidth();
		double y = (b.m_yMax - p.getY()) * h / b.getHeight();
		if( e instanceof CircleElement )
		{
			CircleElement c = (CircleElement) e;
			int r = (int) Math.round(c.getRadius());
			g.setColor(c.getFill());
			g.fillOval((int) x - r, (int) y - r, 2 * r, 2 * r);
			g.setColor(c.getBorder());
			g.drawOval((int) x - r, (int) y - r, 2 * r, 2 * r);
		}
		else if( e instanceof TextElement )
		{
			TextElement t = (TextElement) e;
			if( t.getText() == null )
				return;
			AffineTransform saved = g.getTransform();
			g.rotate(-Math.toRadians(t.getAngle()), x, y);
			g.setFont(new Font(t.getFont() == null ? Font.DIALOG : t.getFont(), Font.BOLD, (int) (12 * t.getSize())));
			g.setColor(t.getColor());
			g.drawString(t.getText(), (float) x - g.getFontMetrics().stringWidth(t.getText()) / 2f,
					(float) y + g.getFontMetrics().getAscent() / 2f - 1);
			g.setTransform(saved);
		}
		else
		{
			// a symbol: a dark cross
			g.setColor(Color.darkGray);
			g.setStroke(new BasicStroke(2));
			g.drawLine((int) x - 4, (int) y - 4, (int) x + 4, (int) y + 4);
			g.drawLine((int) x - 4, (int) y + 4, (int) x + 4, (int) y - 4);
		}
	}

	/** Where an element lies, in map coordinates. */
	private static Point2D position( BasisElement e )
	{
		if( e instanceof ComplexElement )
			return position((BasisElement) ((ComplexElement) e).getElements().firstElement());
		if( e instanceof CircleElement )
			return ((CircleElement) e).getCenter();
		return ((NodeElement) e).getNode();
	}

	// === helpers ===

	private Properties properties( String prefix )
	{
		Properties p = new Properties();
		for( String key : m_config.stringPropertyNames() )
			if( key.startsWith(prefix) )
				p.setProperty(key.substring(prefix.length()), m_config.getProperty(key));
		return p;
	}

	private static String[] list( String value, String separator )
	{
		return (value == null || value.isEmpty()) ? new String[0] : value.split(separator);
	}

	private static Box box( String value )
	{
		String[] v = value.split(",");
		return new Box(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]),
				Double.parseDouble(v[3]));
	}

	private static Map<String, String> query( String raw )
	{
		Map<String, String> q = new HashMap<>();
		for( String pair : list(raw, "&") )
		{
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static byte[] jpeg( BufferedImage image ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static void reply( HttpExchange exchange, String type, byte[] body ) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write(body);
		}
	}
}
