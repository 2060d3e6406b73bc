/*
 * Example of the component library: a window with IDsigCarto and its overview IDsigCartoMap
 * sharing a context, each set up by initCarto from a properties file, buttons for the
 * component's modes and home, and a selection listener that prints what it receives.
 *
 *   CartoExample [carto.properties] [overview.properties]
 */
import com.meldator.gis.applet.IDsigCarto;
import com.meldator.gis.applet.IDsigCartoElement;
import com.meldator.gis.applet.IDsigCartoMap;
import com.meldator.gis.applet.IDsigCartoSelectionEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class CartoExample
{
	public static void main( String[] args ) throws Exception
	{
		Properties cartoProps = load(args.length > 0 ? args[0] : "examples/carto/carto.properties");
		Properties mapProps = load(args.length > 1 ? args[1] : "examples/carto/overview.properties");

		IDsigCarto carto = new IDsigCarto();
		carto.setPreferredSize(new Dimension(Integer.parseInt(cartoProps.getProperty("width")),
				Integer.parseInt(cartoProps.getProperty("height"))));
		IDsigCartoMap overview = new IDsigCartoMap();
		overview.setPreferredSize(new Dimension(Integer.parseInt(mapProps.getProperty("width")),
				Integer.parseInt(mapProps.getProperty("height"))));

		carto.addListenerSelection(event -> {
			switch( event.getEventType() )
			{
				case IDsigCartoSelectionEvent.SELECT_VALUES:
					System.out.println("Selection:");
					for( Object o : (Vector) event.getNewObject() )
					{
						IDsigCartoElement element = (IDsigCartoElement) o;
						StringBuilder line = new StringBuilder("  layer " + element.getLayer() + ", ident " + element.getIdent());
						// no iterator when the element has no attribute
						for( Iterator keys = element.getAttributeKeys(); keys != null && keys.hasNext(); )
						{
							String key = (String) keys.next();
							line.append(", ").append(key).append('=').append(element.getAttribute(key));
						}
						System.out.println(line);
					}
					break;
				case IDsigCartoSelectionEvent.SELECT_POINT:
					System.out.println("Point: " + event.getNewObject());
					break;
				default:
					System.out.println("Selection cancelled");
			}
		});

		JPanel buttons = new JPanel();
		addButton(buttons, "Zoom +", () -> carto.zoomIn(2));
		addButton(buttons, "Zoom -", () -> carto.zoomOut(2));
		addButton(buttons, "Zoom box", carto::zoomBox);
		addButton(buttons, "Info", carto::showInfo);
		addButton(buttons, "Info box", carto::showInfoBox);
		addButton(buttons, "Point", carto::selectPoint);
		addButton(buttons, "Home", carto::goHome);

		JFrame frame = new JFrame("IDsigCarto");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(carto, BorderLayout.CENTER);
		frame.add(overview, BorderLayout.EAST);
		frame.add(buttons, BorderLayout.SOUTH);
		frame.pack();
		frame.setVisible(true);

		// the overview first, so that the main component finds it registered in the context
		overview.initCarto(mapProps);
		carto.initCarto(cartoProps);
	}

	private static void addButton( JPanel panel, String label, Runnable action )
	{
		JButton b = new JButton(label);
		b.addActionListener(e -> action.run());
		panel.add(b);
	}

	private static Properties load( String file ) throws Exception
	{
		Properties p = new Properties();
		try( InputStream in = new FileInputStream(file) )
		{
			p.load(in);
		}
		return p;
	}
}
